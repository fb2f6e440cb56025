/*
 * Fills a Quiz entity from one server quiz JSON object via the static wrapQuiz, storing each
 * numeric field as its decimal string and the id and name trimmed.
 */
package com.CalviTia.Wrappers;

import com.CalviTia.Entities.Quiz;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuizWrapper {

    static final Logger LOG = LoggerFactory.getLogger(QuizWrapper.class);

    /**
     * Convert JSONObject to Quiz Object
     *
     * @param json quiz JSON object
     * @return quiz
     */

    public static Quiz wrapQuiz(JSONObject json) {

        Quiz quiz = new Quiz();
        LOG.trace("wrappping Quiz");

        try {

            // Only JSONException is caught. A missing or non-numeric key is logged and stops the
            // remaining setters, so the returned Quiz holds the fields read before it, such as id
            // and name when QuizWeight is absent.
            quiz.setQuizID(String.valueOf(json.getInt("QuizId")).trim());
            quiz.setQuizName(String.valueOf(json.getString("QuizName")).trim());
            quiz.setQuizWeight(String.valueOf(json.getInt("QuizWeight")));
            quiz.setQuizAchievement(String.valueOf(json
                    .getInt("QuizAchievement")));
            quiz.setQuizPassingScore(String.valueOf(json
                    .getInt("QuizPassingScore")));
            quiz.setNoOfUsersAnswerQuiz(String.valueOf(json.getInt("NoOfUsersAnswerQuiz")));
            quiz.setNoOfUsersDidNotAnswerQuiz(String.valueOf(json.getInt("NoOfUsersDidNotAnswerQuiz")));
            quiz.setTotalGrade(String.valueOf(json.getInt("TotalGrade")));
            quiz.setNoOfPassedUsers(String.valueOf(json.getInt("NoOfUsersPassedQuiz")));

        } catch (JSONException e) {
            LOG.warn("warning", e);
        }

        return quiz;
    }

}
