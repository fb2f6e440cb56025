/*
 * Builds a SpaceContentDTO from one org.json object that describes a piece of content inside a
 * space. Every value is stored as a string, including numeric ones. Several keys may hold the text
 * "null", and each has its own fallback. All reads share one try, so the first missing or mistyped
 * key ends parsing. A partly filled DTO is returned rather than an error.
 */
package com.CalviTia.Wrappers;

import com.CalviTia.Entities.SpaceContentDTO;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceContentDTOWrapper {

	static final Logger LOG = LoggerFactory.getLogger(SpaceContentDTOWrapper.class);

	public static SpaceContentDTO wrapDTO(JSONObject json) {
		final SpaceContentDTO DTO = new SpaceContentDTO();
		LOG.trace(String.format("started, wrappping SpaceContentDTO"));
		try {

			// Integer fields are read with getInt and turned into strings; for example, UserId 42
			// is stored as "42".
			DTO.setUserId(String.valueOf(json.getInt("UserId")));
			DTO.setSpaceId(String.valueOf(json.getInt("SpaceId")));
			DTO.setContentId(String.valueOf(json.getInt("ContentId")));
			DTO.setSpaceName(json.getString("SpaceName"));
			DTO.setSpaceUUID(json.getString("Space_UUID"));
			DTO.setSpaceSize(String.valueOf(json.getInt("Space_Size")));
			// The value is first read as a string and compared with the literal "null". A
			// timestamp is then read with getLong only when it is present, and "0" is stored
			// otherwise.
			if (!json.getString("Space_TimeStamp").equals("null"))
				DTO.setSpaceTimeStamp(String.valueOf(json.getLong("Space_TimeStamp")));
			else
				DTO.setSpaceTimeStamp("0");

			DTO.setParentSpaceId(String.valueOf(json.getInt("Parent_Space_Id")));
			DTO.setContentName(json.getString("ContentName"));
			DTO.setDescription(json.getString("Description"));
			DTO.setImageURL(json.getString("ImageURL"));
			DTO.setKeyWords(json.getString("KeyWords"));
			DTO.setApplicationType(json.getString("ApplicationType"));
			DTO.setOreStringaion(String.valueOf(json.getInt("Orientation")));
			DTO.setCurrentVersion(String.valueOf(json.getInt("CurrentVersion")));
			DTO.setFullscreen(json.getString("Fullscreen"));
			DTO.setWidth(String.valueOf(json.getInt("Width")));
			DTO.setHeight(String.valueOf(json.getInt("Height")));
			DTO.setEntryPoString(json.getString("EntryPoint"));
			DTO.setCategory(String.valueOf(json.getInt("CategoryId")));
			DTO.setForceDownload(json.getString("ForceDownload"));
			DTO.setPrice(json.getString("Price"));
			DTO.setRating(String.valueOf(json.getInt("Rating")));
			DTO.setNoOfRates(String.valueOf(json.getInt("NoOfRates")));
			DTO.setAnimation(String.valueOf(json.getInt("Animation_Id")));
			// Content status is fixed to "false" here and never taken from the JSON.
			DTO.setContentStatus("false");
			if (!json.getString("Content_TimeStamp").equals("null"))
				DTO.setContentTimeStamp(String.valueOf(json.getLong("Content_TimeStamp")));
			else
				DTO.setContentTimeStamp("0");

			// A missing owner falls back to "0", while the two permission fields below fall back
			// to the string "null", so callers must test for that text rather than a Java null.
			if (!json.getString("Content_Owner").equals("null"))
				DTO.setContentOwner(String.valueOf(json.getInt("Content_Owner")));
			else
				DTO.setContentOwner("0");

			if (!json.getString("Content_Permission").equals("null"))
				DTO.setContentPermission(String.valueOf(json.getInt("Content_Permission")));
			else
				DTO.setContentPermission("null");

			if (!json.getString("Space_Permission").equals("null"))
				DTO.setSpacePermission(String.valueOf(json.getInt("Space_Permission")));
			else
				DTO.setSpacePermission("null");

			DTO.setFavorite(json.getBoolean("isUserFavorite"));

			DTO.setSpaceLabel(json.getString("LabelName"));
			// The same UserId key feeds the space owner, so the space owner and the user ID always
			// match.
			DTO.setSpaceOwner(String.valueOf(json.getInt("UserId")));
			DTO.setSpaceOwnerUsername(json.getString("UserName"));
			DTO.setObjective(json.getString("Objective"));
			// When the IsShared value reads as "null", the DTO gets false instead of failing on
			// getBoolean.
			if (!json.getString("IsShared").equals("null"))
				DTO.setShared(json.getBoolean("IsShared"));
			else
				DTO.setShared(false);

			DTO.setFileSize(String.valueOf(json.getLong("Size")));
			DTO.setSpaceContentID(String.valueOf(json.getInt("SpaceContentId")));

			// This is the last read in the try, so it is set only if every key above parsed.
			DTO.setSpaceType(json.getInt("type"));

		} catch (JSONException e) {

			LOG.warn("warning", e);
		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		return DTO;
	}
}
