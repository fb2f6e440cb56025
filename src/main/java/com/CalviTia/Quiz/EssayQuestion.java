package com.CalviTia.Quiz;

/**
 * An essay question: free text, graded by hand. userAnswer is "" while unanswered.
 */
public class EssayQuestion extends QuestionBase {

	private String userAnswer = "";

	public String getUserAnswer() {
		return userAnswer;
	}
	public void setUserAnswer(String userAnswer) {
		this.userAnswer = userAnswer;
	}

}
