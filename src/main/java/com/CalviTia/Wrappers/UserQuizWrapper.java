/*
 * Turns one org.json quiz-result object into a UserQuiz. Quiz fields and user fields are read in
 * one pass, and a partly filled object is returned if a key fails.
 */
package com.CalviTia.Wrappers;

import com.CalviTia.Entities.UserQuiz;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserQuizWrapper {

	static final Logger LOG = LoggerFactory.getLogger(UserQuizWrapper.class);

	public static UserQuiz wrapQuiz(JSONObject json) {
		LOG.trace(String.format("wrapQuiz started, wrappping userquiz"));
		final UserQuiz userquiz = new UserQuiz();
		try {
			// Numeric IDs and grades become trimmed or plain strings. PassedQuiz stays an int.
			userquiz.setQuizID(String.valueOf(json.getInt("QuizId")).trim());
			userquiz.setQuizName(String.valueOf(json.getString("QuizName")).trim());
			userquiz.setQuizFullGrade(String.valueOf(json.getInt("QuizFullGrade")));
			userquiz.setUserId(String.valueOf(json.getInt("UserId")));
			userquiz.setUsername(json.getString("Username"));
			userquiz.setUserFirstname(json.getString("UserFirstname"));
			userquiz.setUserLastname(json.getString("UserLastname"));
			userquiz.setUserScore(json.getString("UserScore"));
			userquiz.setNoOfUngradedQuestions(String.valueOf(json.getInt("NumOfUnGradedQuestions")));
			userquiz.setPassed(json.getInt("PassedQuiz"));
		} catch (JSONException e) {

			// Only JSONException is caught, so other runtime errors, such as a null json argument,
			// propagate to the caller.
			LOG.warn("warning", e);
		}
		return userquiz;
	}

}
