/*
 * Carries one quiz's id, name and summary figures: achievement, weight, passing score, total
 * grade, and counts of ungraded questions and of users who answered, did not answer or passed.
 * Every figure is a string except passed, which is an int. Nothing is parsed or checked here, and
 * each string stays null until its setter runs.
 */
package com.CalviTia.Entities;

public class Quiz {

    private String quizID;
    private String quizName;
    private String quizAchievement;
    private String quizWeight;
    private String noOfUngradedQuestions;
    private String quizPassingScore;
    private String noOfUsersAnswerQuiz;
    private String noOfUsersDidNotAnswerQuiz;
    private String totalGrade;
    /**
     * Unlike the other figures, this is an int; a new Quiz reports 0 until setPassed is called.
     */
    private int passed;
    private String noOfPassedUsers;

    public String getQuizID() {
        return quizID;
    }

    public void setQuizID(String quizID) {
        this.quizID = quizID;
    }

    public String getQuizName() {
        return quizName;
    }

    public void setQuizName(String quizName) {
        this.quizName = quizName;
    }

    public String getQuizAchievement() {
        return quizAchievement;
    }

    public void setQuizAchievement(String quizAchievement) {
        this.quizAchievement = quizAchievement;
    }

    public String getQuizWeight() {
        return quizWeight;
    }

    public void setQuizWeight(String quizWeight) {
        this.quizWeight = quizWeight;
    }

    public String getNoOfUngradedQuestions() {
        return noOfUngradedQuestions;
    }

    public void setNoOfUngradedQuestions(String noOfUngradedQuestions) {
        this.noOfUngradedQuestions = noOfUngradedQuestions;
    }

    public String getQuizPassingScore() {
        return quizPassingScore;
    }

    public void setQuizPassingScore(String quizPassingScore) {
        this.quizPassingScore = quizPassingScore;
    }

    public String getNoOfUsersAnswerQuiz() {
        return noOfUsersAnswerQuiz;
    }

    public void setNoOfUsersAnswerQuiz(String noOfUsersAnswerQuiz) {
        this.noOfUsersAnswerQuiz = noOfUsersAnswerQuiz;
    }

    public String getNoOfUsersDidNotAnswerQuiz() {
        return noOfUsersDidNotAnswerQuiz;
    }

    public void setNoOfUsersDidNotAnswerQuiz(String noOfUsersDidNotAnswerQuiz) {
        this.noOfUsersDidNotAnswerQuiz = noOfUsersDidNotAnswerQuiz;
    }

    public String getTotalGrade() {
        return totalGrade;
    }

    public void setTotalGrade(String totalGrade) {
        this.totalGrade = totalGrade;
    }

    public int getPassed() {
        return passed;
    }

    public void setPassed(int passed) {
        this.passed = passed;
    }

    public String getNoOfPassedUsers() {
        return noOfPassedUsers;
    }

    /**
     * The parameter name suggests a percentage, but the value is stored in noOfPassedUsers and
     * returned unchanged by getNoOfPassedUsers.
     */
    public void setNoOfPassedUsers(String percentageOfPassedUsers) {
        this.noOfPassedUsers = percentageOfPassedUsers;
    }
}
