/*
 * Builds a Space entity from an org.json object. Core keys such as name, IDs, size, timestamp,
 * UUID and permission are read in one try. Each optional key has its own try, so its absence is
 * ignored silently. The result is marked as a new space whose content should be downloaded.
 */
package com.CalviTia.Wrappers;

import com.CalviTia.Entities.Space;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceWrapper {

	static final Logger LOG = LoggerFactory.getLogger(SpaceWrapper.class);

	public static Space wrapSpace(JSONObject json) {
		final Space space = new Space();
		LOG.trace(String.format("started, wrapping space"));
		try {
			space.setName(json.getString("SpaceName").trim());
			space.setServerSpaceId(String.valueOf(json.getInt("SpaceId")));
			// When the parent ID reads as "null", setParentId is not called and the entity keeps
			// its default.
			if (!json.getString("Parent_Space_Id").equals("null"))
				space.setParentId(String.valueOf(json.getInt("Parent_Space_Id")));
			space.setSize(String.valueOf(json.getInt("Size")));
			space.setSpaceTimeStamp(String.valueOf(json.getLong("Space_TimeStamp")).trim());
			space.setSpaceUUID(json.getString("Space_UUID").trim());

			if (!json.getString("Space_Permission").equals("null"))
				space.setSpacePermission(String.valueOf(json.getInt("Space_Permission")));
			else
				space.setSpacePermission("null");
			// Each optional key is wrapped separately, so one missing key does not stop the ones
			// after it.
			try {
				space.setFavorite(json.getBoolean("isUserFavorite"));
			} catch (JSONException e) {
			}
			try {
				space.setSpaceLabel(json.getString("LabelName"));
			} catch (JSONException e) {
			}
			try {
				// The owner is read from the lowercase keys userId and userName, unlike the
				// capitalised keys used elsewhere in this method.
				space.setSpaceOwner(String.valueOf(json.getInt("userId")));
			} catch (JSONException e) {
			}
			try {
				space.setSpaceOwnerUsername(json.getString("userName"));
			} catch (JSONException e) {
			}
			try {
				space.setObjective(json.getString("Objective"));
			} catch (JSONException e) {
			}
			try {
				space.setImageURL(json.getString("ImageUrl"));
			} catch (JSONException e) {
			}
			try {
				space.setShared(json.getBoolean("IsShared"));
			} catch (JSONException e) {
			}
			try {
				space.setSpaceType(json.getInt("type"));
			} catch (JSONException e) {
			}
			// These flags are set only if every core read above succeeded. Otherwise the outer
			// catch jumps past them.
			space.setNewSpace(true);
			space.setDownloadContent(true);
		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		return space;
	}

}
