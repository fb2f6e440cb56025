/*
 * Converts announcements between JSON and the Announcement entity: one reader for regular
 * announcements with a sender object, one for admin payloads that nest the announcement and its
 * organization, and a writer for outgoing JSON. Each reader catches JSONException, logs it and
 * returns whatever fields were set before the failure.
 */
package com.CalviTia.Wrappers;

import com.CalviTia.Entities.Announcement;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnouncementWrapper {
    static final Logger LOG = LoggerFactory.getLogger(AnnouncementWrapper.class);

    /**
     * Title, body and creationDate are read first and are required, so a missing one leaves sender
     * and space unset. Optional keys fall back to defaults: a sender without id gets "-1", one
     * without name gets "", and a missing spaceId gets "-1".
     */
    public static Announcement wrapJSONToAnnouncement(JSONObject json) {
        LOG.trace(String.format("wrapJSONToAnnouncement started, with json: %s", json.toString()));
        Announcement announcement = new Announcement();
        try {
            announcement.setTitle(json.getString("title"));
            announcement.setBody(json.getString("body"));
            // creationDate is read as a long and stored as its decimal string.
            announcement.setCreationTimeStamp(String.valueOf(json.getLong("creationDate")).trim());
            JSONObject senderJson = json.getJSONObject("sender");
            if (senderJson != null) {
                if (!senderJson.has("id"))
                    announcement.setCreatorId("-1");
                else
                    announcement.setCreatorId(senderJson.getString("id"));

                if (!senderJson.has("name"))
                    announcement.setCreatorName("");
                else
                    announcement.setCreatorName(senderJson.getString("name"));
            }

            if (!json.has("spaceId"))
                announcement.setSpaceId("-1");
            else
                announcement.setSpaceId(json.getString("spaceId"));

        } catch (JSONException e) {
            LOG.warn("warning", e);
        }
        LOG.trace("wrapJSONToAnnouncement ended with Announcement " + announcement.toString());
        return announcement;
    }

    /**
     * Admin payloads carry the timestamp at top level and title and body inside "announcement";
     * the nested "organization" supplies creator id and name. Space id is fixed at "-1" and read
     * at false, and both are set only if every earlier lookup succeeded.
     */
    public static Announcement wrapAdminJSONToAnnouncement(JSONObject json) {
        LOG.trace(String.format("wrapAdminJSONToAnnouncement started, with json: %s", json.toString()));
        Announcement announcement = new Announcement();
        try {
            announcement.setCreationTimeStamp(String.valueOf(json.getLong("creationDate")).trim());
            JSONObject announcementJson = json.getJSONObject("announcement");
            if (announcementJson != null) {
                announcement.setTitle(announcementJson.getString("title"));
                announcement.setBody(announcementJson.getString("body"));
            }
            JSONObject orgJson = announcementJson.getJSONObject("organization");
            if (orgJson != null) {
                announcement.setCreatorId(orgJson.getString("id"));
                announcement.setCreatorName(orgJson.getString("name"));
            }
            announcement.setSpaceId("-1");
            announcement.setRead(false);
        } catch (JSONException e) {
            LOG.warn("warning", e);
        }
        LOG.trace("wrapAdminJSONToAnnouncement ended with Announcement " + announcement.toString());
        return announcement;
    }

    /**
     * Writes creator id and name under "userId" and "username", not the sender object the readers
     * expect, and leaves out the creation timestamp and read flag. A JSONException is printed to
     * standard error instead of the logger, and the partly built object is returned.
     */
    public static JSONObject wrapAnnouncementToJson(Announcement announcement) {
        LOG.trace(String.format("wrapAnnouncementToJson started, with Announcement %s", announcement.toString()));
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("title", announcement.getTitle());
            jObj.put("body", announcement.getBody());
            jObj.put("userId", announcement.getCreatorId());
            jObj.put("username", announcement.getCreatorName());
            jObj.put("spaceId", announcement.getSpaceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LOG.trace(String.format("wrapAnnouncementToJson ended, with json %s", jObj.toString()));
        return jObj;
    }
}
