/*
 * Holds one quiz's settings (name, timing values, weight, passing score, display flags, total
 * grade) and its ordered list of questions. The viewer fragments get it from
 * CurrentQuizWrapper.wrapCurrentQuiz applied to the JSON in BuddyPreferences, and save it back
 * through wrapQuizToJSON. Every field starts at a non-null default, so a new instance is an empty
 * quiz with no questions.
 */
package com.CalviTia.Quiz;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class CurrentQuiz {

	private String quizName = "";
	private long quizTime = 0;
	private long quizDeadline = 0;
	private long quizStartDate = 0;
	private int quizWeight = 0;
	private int quizPassingScore = 0;
	private boolean viewModelAnswers = false;
	private boolean randomizeQuestions = false;
	private boolean areResultsPublic = false;
	private boolean displayResults = false;
	/**
	 * Stored as given; nothing in this class computes it from the questions' grades.
	 */
	private int totalGrade = 0;
	/**
	 * Holds mixed QuestionBase subclasses; a position in this list is the questionPos the
	 * fragments use, and each fragment casts the entry at that position to its own type.
	 */
	private ArrayList<QuestionBase> questions = new ArrayList<QuestionBase>();
	
	public CurrentQuiz() {
	}
	
	
		
		public String getQuizName() {
		return quizName;
	}



	public void setQuizName(String quizName) {
		this.quizName = quizName;
	}



	public long getQuizTime() {
		return quizTime;
	}



	public void setQuizTime(long quizTime) {
		this.quizTime = quizTime;
	}



	public long getQuizDeadline() {
		return quizDeadline;
	}



	public void setQuizDeadline(long quizDeadline) {
		this.quizDeadline = quizDeadline;
	}



	public int getQuizWeight() {
		return quizWeight;
	}



	public void setQuizWeight(int quizWeight) {
		this.quizWeight = quizWeight;
	}



	public int getQuizPassingScore() {
		return quizPassingScore;
	}



	public void setQuizPassingScore(int quizPassingScore) {
		this.quizPassingScore = quizPassingScore;
	}



	public boolean isViewModelAnswers() {
		return viewModelAnswers;
	}



	public void setViewModelAnswers(boolean viewModelAnswers) {
		this.viewModelAnswers = viewModelAnswers;
	}



	public boolean isRandomizeQuestions() {
		return randomizeQuestions;
	}



	public void setRandomizeQuestions(boolean randomizeQuestions) {
		this.randomizeQuestions = randomizeQuestions;
	}



	public boolean isAreResultsPublic() {
		return areResultsPublic;
	}



	public void setAreResultsPublic(boolean areResultsPublic) {
		this.areResultsPublic = areResultsPublic;
	}



	public boolean isDisplayResults() {
		return displayResults;
	}



	public void setDisplayResults(boolean displayResults) {
		this.displayResults = displayResults;
	}


	/**
	 * Returns the live list, not a copy, so changes made through it change this quiz.
	 */
	public ArrayList<QuestionBase> getQuestions() {
		return this.questions;
	}
	
	/**
	 * Keeps the caller's list itself, so later changes to that list show up here.
	 */
	public void setQuestions(ArrayList<QuestionBase> qList) {
		this.questions = qList;
	}


	public int getTotalGrade() {
		return totalGrade;
	}



	public void setTotalGrade(int totalGrade) {
		this.totalGrade = totalGrade;
	}



	public long getQuizStartDate() {
		return quizStartDate;
	}

	public void setQuizStartDate(long quizStartDate) {
		this.quizStartDate = quizStartDate;
	}

}
