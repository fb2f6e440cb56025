package com.CalviTia.Quiz;

import java.util.ArrayList;

/**
 * A multiple-choice question: several answers may be correct, and each answer carries its own
 * grade (negative for a wrong one). userAnswers holds the chosen texts joined with ",", "" while
 * unanswered.
 */
public class MultipleChoiceQuestion extends QuestionBase {

	private String userAnswers = "";
	private ArrayList<MCQAnswer> answers;

	public MultipleChoiceQuestion() {
		this.answers = new ArrayList<MCQAnswer>();
	}

	/**
	 * Inner, not static: an instance is created as question.new MCQAnswer().
	 */
	public class MCQAnswer {
		private String text = "";
		private boolean correct = false;
		private int grade = 0;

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
		public int getGrade() {
			return grade;
		}
		public void setGrade(int grade) {
			this.grade = grade;
		}
		@Override
		public String toString() {
			return "text: " + getText() + ", correct: " + isCorrect() + ", grade: " + getGrade();
		}
	}

	public String getUserAnswers() {
		return userAnswers;
	}
	public void setUserAnswers(String userAnswers) {
		this.userAnswers = userAnswers;
	}
	public ArrayList<MCQAnswer> getAnswers() {
		return answers;
	}
	public void setAnswers(ArrayList<MCQAnswer> answers) {
		this.answers = answers;
	}

}
