/*
 * Builds a User from an org.json object. Each field is read in its own try, so one missing or
 * mistyped key only leaves that field unset and does not affect the others. Errors go to
 * printStackTrace rather than the logger. Several keys accept the text "null" and get a fallback
 * value, and the checked flag is derived from the shared flag after it is parsed.
 */
package com.CalviTia.Wrappers;

import com.CalviTia.Entities.User;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsersWrapper {

	static final Logger LOG = LoggerFactory.getLogger(UsersWrapper.class);

	public static User wrapUser(JSONObject json) {
		final User user = new User();
		LOG.trace(String.format("started, wrappping User"));
		try {
			user.setUserID(String.valueOf(json.getInt("UserId")).trim());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			user.setUserName(json.getString("UserName").trim());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			user.setFirstName(json.getString("FirstName").trim());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			user.setLastName(json.getString("LastName").trim());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			user.setEmail(json.getString("Email").trim());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// The shared flag is kept as a string: true becomes "true". A "null" text maps to a
			// Java null, and both cases are logged at debug level.
			if (!json.getString("IsShared").equals("null")) {
				user.setIsShared(String.valueOf(json.getBoolean("IsShared")).trim());
				LOG.debug("isShared: {}", user.getIsShared());

			} else {
				user.setIsShared(null);
				LOG.debug("isShared: {}", user.getIsShared());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// A "null" permission becomes "0", and a "null" school or class becomes an empty
			// string.
			if (!json.getString("UserPermission").equals("null"))
				user.setUserPermission(String.valueOf(json.getInt("UserPermission")).trim());
			else
				user.setUserPermission("0");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (!json.getString("School").equals("null")) {
				user.setSchool(json.getString("School").trim());
			} else {
				user.setSchool("");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (!json.getString("Class").equals("null")) {
				user.setUserClass(json.getString("Class").trim());
			} else {
				user.setUserClass("");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// This copy must follow the IsShared block. It can be null when IsShared read as "null" or
		// failed to parse.
		user.setIsChecked(user.getIsShared());

		try {
			// GroupId has no "null" handling, so such a value throws and leaves the entity's
			// default group ID.
			user.setGroupId(json.getInt("GroupId"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (!json.getString("IsMarked").equals("null")) {
				user.setMarked(json.getBoolean("IsMarked"));
			} else {
				user.setMarked(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// AssignmentStatus
		try {
			// AssignmentStatus is stored as a string, with "0" used when the value reads as
			// "null". For example, 2 becomes "2".
			if (!json.getString("AssignmentStatus").equals("null")) {
				user.setAssignmentStatus(String.valueOf(json.getInt("AssignmentStatus")));
			} else {
				user.setAssignmentStatus(String.valueOf(0));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return user;
	}

}
