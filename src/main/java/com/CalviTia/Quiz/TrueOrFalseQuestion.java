package com.CalviTia.Quiz;

import java.util.ArrayList;

/**
 * A true/false question: two answers, "True" then "False", one of them correct. userAnswer holds
 * the chosen text, "" while unanswered.
 */
public class TrueOrFalseQuestion extends QuestionBase {

	private String userAnswer = "";
	private ArrayList<TrueOrFalseAnswer> answers;

	public TrueOrFalseQuestion() {
		this.answers = new ArrayList<TrueOrFalseAnswer>();
	}

	/**
	 * Inner, not static: an instance is created as question.new TrueOrFalseAnswer().
	 */
	public class TrueOrFalseAnswer {
		private String text = "";
		private boolean correct = false;

		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}
		public boolean isCorrect() {
			return correct;
		}
		public void setCorrect(boolean correct) {
			this.correct = correct;
		}
		@Override
		public String toString() {
			return "text: " + getText() + ", correct: " + isCorrect();
		}
	}

	public String getUserAnswer() {
		return userAnswer;
	}
	public void setUserAnswer(String userAnswer) {
		this.userAnswer = userAnswer;
	}
	public ArrayList<TrueOrFalseAnswer> getAnswers() {
		return answers;
	}
	public void setAnswers(ArrayList<TrueOrFalseAnswer> answers) {
		this.answers = answers;
	}

}
