package com.CalviTia.Quiz;

import java.util.ArrayList;

/**
 * A single-choice question: one correct answer among several. userAnswer holds the chosen text,
 * "" while unanswered.
 */
public class SingleChoiceQuestion extends QuestionBase {

	private String userAnswer = "";
	private ArrayList<SingleChoiceAnswer> answers;

	public SingleChoiceQuestion() {
		this.answers = new ArrayList<SingleChoiceAnswer>();
	}

	/**
	 * Inner, not static: an instance is created as question.new SingleChoiceAnswer().
	 */
	public class SingleChoiceAnswer {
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
	public ArrayList<SingleChoiceAnswer> getAnswers() {
		return answers;
	}
	public void setAnswers(ArrayList<SingleChoiceAnswer> answers) {
		this.answers = answers;
	}

}
