/*
 * Turns one org.json object into a UserAchievements entity, trimming every field it reads. The
 * first missing key stops parsing, and the partly filled entity is returned.
 */
package com.CalviTia.Wrappers;

import com.CalviTia.Entities.UserAchievements;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsersAchievementsWrapper {

	static final Logger LOG = LoggerFactory.getLogger(UsersAchievementsWrapper.class);

	public static UserAchievements wrapUserAchievements(JSONObject json) {
		LOG.trace(String.format("wrapUserAchievements started, wrappping UserAchievements"));
		final UserAchievements userAch = new UserAchievements();
		try {
			// Every value passes through trim(), so surrounding whitespace from the server is not
			// stored.
			userAch.setUserID(String.valueOf(json.getInt("UserId")).trim());
			userAch.setUserName(json.getString("Username").trim());
			userAch.setFirstName(json.getString("UserFirstname").trim());
			userAch.setLastName(json.getString("UserLastname").trim());
			userAch.setUserAchievement(json.getString("UserAchievement").trim());
			userAch.setRole(json.getString("Role").trim());
			userAch.setSchool(json.getString("School").trim());
			userAch.setUserClass(json.getString("Class").trim());

		} catch (JSONException e) {

			// Only JSONException is handled here. A null argument would escape as a
			// NullPointerException.
			LOG.warn("warning", e);
		}
		return userAch;
	}

}
