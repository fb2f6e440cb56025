package com.CalviTia.Entities;

import java.util.Comparator;

/**
 * One user's result on one quiz. Numbers are kept as the server's text. passed is 1 passed,
 * 0 failed, 2 not taken.
 */
public class UserQuiz {

    private String quizID;
    private String quizName;
    private String quizFullGrade;
    private String userId;
    private String username;
    private String userFirstname;
    private String userLastname;
    private String userScore;
    private String noOfUngradedQuestions;
    private int passed;

    /**
     * Sorts by score, highest first. A score that is not a number sorts after every numeric one.
     */
    public static Comparator<UserQuiz> userScoreComparator = new Comparator<UserQuiz>() {
        public int compare(UserQuiz quiz1, UserQuiz quiz2) {
            return Double.compare(scoreOf(quiz2), scoreOf(quiz1));
        }
    };

    /**
     * Sorts by "first last" ignoring case.
     */
    public static Comparator<UserQuiz> alphabeticComparator = new Comparator<UserQuiz>() {
        public int compare(UserQuiz quiz1, UserQuiz quiz2) {
            return quiz1.getDisplayName().compareToIgnoreCase(quiz2.getDisplayName());
        }
    };

    private static double scoreOf(UserQuiz quiz) {
        try {
            return Double.parseDouble(quiz.getUserScore().trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Joins first and last name with one space, as User does.
     */
    public String getDisplayName() {
        return userFirstname + " " + userLastname;
    }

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

    public String getQuizFullGrade() {
        return quizFullGrade;
    }

    public void setQuizFullGrade(String quizFullGrade) {
        this.quizFullGrade = quizFullGrade;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUserFirstname(String userFirstname) {
        this.userFirstname = userFirstname;
    }

    public void setUserLastname(String userLastname) {
        this.userLastname = userLastname;
    }

    public String getUserScore() {
        return userScore;
    }

    public void setUserScore(String userScore) {
        this.userScore = userScore;
    }

    public String getNoOfUngradedQuestions() {
        return noOfUngradedQuestions;
    }

    public void setNoOfUngradedQuestions(String noOfUngradedQuestions) {
        this.noOfUngradedQuestions = noOfUngradedQuestions;
    }

    public int getPassed() {
        return passed;
    }

    public void setPassed(int passed) {
        this.passed = passed;
    }

    @Override
    public String toString() {
        return "quizID: " + quizID + ", quizName: " + quizName + ", userId: " + userId
                + ", userScore: " + userScore + "/" + quizFullGrade + ", passed: " + passed;
    }
}
