/*
 * Fills a Content entity from one server content JSON object via the static wrapContent. Numbers
 * and booleans are stored as their string forms, a few fields get fixed values, and two nullable
 * ids get defaults. A JSONException is logged, any other exception is dropped without logging, and
 * in both cases the partly filled Content is returned.
 */
package com.CalviTia.Wrappers;

import com.CalviTia.Entities.Content;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentWrapper {

    static final Logger LOG = LoggerFactory.getLogger(ContentWrapper.class);

    /**
     * Convert JSONObject to Content Object
     *
     * @param json content JSON object
     * @return content
     */

    public static Content wrapContent(JSONObject json) {


        Content content = new Content();
        LOG.trace(String.format("started, wrappping content"));

        try {

            content.setServerContentID(String.valueOf(json
                    .getInt("ContentId")));
            content.setName(json.getString("ContentName").trim());
            content.setDescription(json.getString("Description").trim());
            content.setImageURL(json.getString("ImageURL").trim());

            content.setKeyWords(json.getString("KeyWords").trim());
            content.setAppType(json.getString("ApplicationType").trim());
            content.setOreStringaion(String.valueOf(json
                    .getInt("Orientation")));
            content.setCurrentVersion(String.valueOf(json
                    .getInt("CurrentVersion")));
            // Boolean flags such as Fullscreen and ForceDownload are kept as the text "true" or
            // "false".
            content.setFullscreen(String.valueOf(json.getBoolean("Fullscreen")));
            content.setWidth(String.valueOf(json.getInt("Width")));
            content.setHeight(String.valueOf(json.getInt("Height")));
            content.setEntryPoString(json.getString("EntryPoint").trim());
            content.setCategory(String.valueOf(json.getInt("CategoryId")));

            content.setForceDownload(String.valueOf(json
                    .getBoolean("ForceDownload")));
            content.setPrice(json.getString("Price").trim());
            content.setRating(json.getString("Rating").trim());
            content.setNoOfRating(json.getString("NoOfRates").trim());

            content.setAnimation(String.valueOf(json.getInt("Animation_Id")));
            // Status is set to "true" without reading the payload, as is the new-content flag
            // below; both depend only on the code reaching those lines.
            content.setContentStatus("true");
            content.setContentTimeStamp(String.valueOf(json
                    .getLong("Content_TimeStamp")));
            // Content_Owner may be JSON null, so its string form is compared with "null" before it
            // is read as an int; a null owner becomes "0".
            if (!json.getString("Content_Owner").equals("null"))
                content.setContentOwner(String.valueOf(json
                        .getInt("Content_Owner")));
            else
                content.setContentOwner("0");

            // A null Content_Permission is stored as the text "null" rather than a number.
            if (!json.getString("Content_Permission").equals("null"))
                content.setContentPermission(String.valueOf(json
                        .getInt("Content_Permission")));
            else
                content.setContentPermission("null");
            content.setIsNewContent("true");
            content.setContentLabel(json.getString("LabelName"));
            // isUserFavorite stays a boolean, unlike the other flags.
            content.setFavorite(json.getBoolean("isUserFavorite"));

            content.setContentOwnerUserName(json.getString("UserName"));
            content.setFileSize(String.valueOf(json.getLong("Size")));
            content.setSpaceContentID(String.valueOf(json.getInt("SpaceContentId")));

        } catch (JSONException e) {
            LOG.warn("warning", e);
        } catch (Exception e) {
        }
        return content;
    }

}
