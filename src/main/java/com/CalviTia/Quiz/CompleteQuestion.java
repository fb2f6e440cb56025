package com.CalviTia.Quiz;

import java.util.ArrayList;

/**
 * A fill-in-the-blanks question. Each answer is one blank: its placeholder text in the title, the
 * correct and the user's answer, and its grade. Only an automatically graded question is scored
 * per blank; otherwise the teacher grades it.
 */
public class CompleteQuestion extends QuestionBase {

	private boolean automaticallyGraded = false;
	private ArrayList<CompleteAnswer> answers;

	public CompleteQuestion() {
		this.answers = new ArrayList<CompleteAnswer>();
	}

	/**
	 * Inner, not static: an instance is created as question.new CompleteAnswer(). The texts start
	 * as "" (the editor leaves correctAnswer unset when the question is graded by hand).
	 */
	public class CompleteAnswer {
		private String text = "";
		private String correctAnswer = "";
		private String userAnswer = "";
		private int grade = 0;

		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}
		public String getCorrectAnswer() {
			return correctAnswer;
		}
		public void setCorrectAnswer(String correctAnswer) {
			this.correctAnswer = correctAnswer;
		}
		public String getUserAnswer() {
			return userAnswer;
		}
		public void setUserAnswer(String userAnswer) {
			this.userAnswer = userAnswer;
		}
		public int getGrade() {
			return grade;
		}
		public void setGrade(int grade) {
			this.grade = grade;
		}
		@Override
		public String toString() {
			return "text: " + getText() + ", correctAnswer: " + getCorrectAnswer() + ", userAnswer: "
					+ getUserAnswer() + ", grade: " + getGrade();
		}
	}

	public boolean isAutomaticallyGraded() {
		return automaticallyGraded;
	}
	public void setAutomaticallyGraded(boolean automaticallyGraded) {
		this.automaticallyGraded = automaticallyGraded;
	}
	public ArrayList<CompleteAnswer> getAnswers() {
		return answers;
	}
	public void setAnswers(ArrayList<CompleteAnswer> answers) {
		this.answers = answers;
	}

}
