/*
 * Carries one question's title, type, answer list, grade and the user's score, plus whether it is
 * graded automatically. Score and grade are strings, not numbers, and every reference field is
 * null until set.
 */
package com.CalviTia.Entities;

import java.util.List;

public class Question {

    private String questionTitle;
    private String questionType;
    private String userScore;
    private List<String> answers;
    private String questionGrade;
    /**
     * False until setAutoGraded(true) is called.
     */
    private boolean autoGraded;

    public String getQuestionTitle() {
        return questionTitle;
    }

    public void setQuestionTitle(String questionTitle) {
        this.questionTitle = questionTitle;
    }

    public String getUserScore() {
        return userScore;
    }

    public void setUserScore(String userScore) {
        this.userScore = userScore;
    }

    public String getQuestionType() {
        return questionType;
    }

    public void setQuestionType(String questionType) {
        this.questionType = questionType;
    }

    public List<String> getAnswers() {
        return answers;
    }

    /**
     * Stores the list reference as given, so later changes to the caller's list show through
     * getAnswers.
     */
    public void setAnswers(List<String> answers) {
        this.answers = answers;
    }

    public String getQuestionGrade() {
        return questionGrade;
    }

    public void setQuestionGrade(String questionGrade) {
        this.questionGrade = questionGrade;
    }

    public boolean isAutoGraded() {
        return autoGraded;
    }

    public void setAutoGraded(boolean autoGraded) {
        this.autoGraded = autoGraded;
    }
}
