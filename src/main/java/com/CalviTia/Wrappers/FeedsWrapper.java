/*
 * Builds Feed entities from server feed JSON in two ways: wrapFeed copies the fields as given,
 * while wrapNewFeeds also converts the creation date to local time and parses FeedMessage, itself
 * a JSON string, into a nested FeedMessage object. Both log a JSONException and return the Feed
 * filled up to the failing key.
 */
package com.CalviTia.Wrappers;

import com.CalviTia.Entities.Feed;
import com.CalviTia.Utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedsWrapper {

    static final Logger LOG = LoggerFactory.getLogger(FeedsWrapper.class);

    /**
     * Convert JSONObject to Feed Object
     *
     * @param json feed JSON object
     * @return feed
     */

    public static Feed wrapFeed(JSONObject json) {

        Feed feed = new Feed();
        LOG.trace("wrappping Feeds started");

        try {

            // Id, UserId and ObjectId are read as ints and stored as trimmed strings; the other
            // fields are copied untrimmed.
            feed.setFeedID(String.valueOf(json.getInt("Id")).trim());
            feed.setUserName(json.getString("UserName"));
            feed.setUserID(String.valueOf(json.getInt("UserId")).trim());
            feed.setFirstName(json.getString("FirstName"));
            feed.setLastName(json.getString("LastName"));
            feed.setFeedMsg(json.getString("FeedMessage"));
            feed.setCreationDate(json.getString("CreationDate"));
            feed.setFeedClass(json.getString("Class"));
            feed.setFeedSchool(json.getString("School"));
            feed.setFeedType(json.getString("Type"));
            feed.setFeedObjectID(String.valueOf(json.getInt("ObjectId")).trim());

        } catch (JSONException e) {
            LOG.warn("warning", e);
        }

        return feed;
    }

    public static Feed wrapNewFeeds(JSONObject json) {

        // "FeedMessage" is a JSON string with username, action, date,
        // objectName, text, type, score and grade

        Feed feed = new Feed();
        LOG.trace("wrappping New Feeds started");

        try {

            // The raw FeedMessage string stays on the feed as well as being parsed below.
            feed.setFeedID(String.valueOf(json.getInt("Id")).trim());
            feed.setUserName(json.getString("UserName"));
            feed.setUserID(String.valueOf(json.getInt("UserId")).trim());
            feed.setFirstName(json.getString("FirstName"));
            feed.setLastName(json.getString("LastName"));
            feed.setFeedMsg(json.getString("FeedMessage"));
            // The date goes in with the server's 12-hour pattern including seconds and comes out
            // in a shorter 12-hour display pattern; Utilities does the conversion.
            String localDate = Utilities.convertGMTDateToLocalDate(json.getString("CreationDate"), "MM/dd/yyyy hh:mm:ss a", "M/d/y KK:mm a");
            feed.setCreationDate(localDate);
            feed.setFeedClass(json.getString("Class"));
            feed.setFeedSchool(json.getString("School"));
            feed.setFeedType(json.getString("Type"));
            feed.setFeedObjectID(String.valueOf(json.getInt("ObjectId")).trim());

            // FeedMessage is an inner class, so it is created through this Feed instance. It is
            // attached only after all six required message keys are read, so a parse failure
            // leaves the feed without a new message but with the fields above.
            Feed.FeedMessage feedMsg = feed.new FeedMessage();
            JSONObject feedMsgObj = new JSONObject(json.getString("FeedMessage").trim());
            feedMsg.setUsername(feedMsgObj.getString("username").trim());
            feedMsg.setAction(feedMsgObj.getString("action").trim());
            feedMsg.setDate(feedMsgObj.getString("date").trim());
            feedMsg.setObjectName(feedMsgObj.getString("objectName").trim());
            feedMsg.setText(feedMsgObj.getString("text").trim());
            feedMsg.setType(feedMsgObj.getString("type").trim());

            // Score and grade are optional: a missing key or text that is not a number is
            // swallowed and leaves that value unset, and the other one is still tried. For
            // example, "87.5" becomes 87.5.
            try {
                if (feedMsgObj.getString("score") != null)
                    feedMsg.setScore(Double.parseDouble(feedMsgObj.getString("score").trim()));
            } catch (Exception e) {
            }
            try {
                if (feedMsgObj.getString("grade") != null)
                    feedMsg.setGrade(Double.parseDouble(feedMsgObj.getString("grade").trim()));
            } catch (Exception e) {
            }


            feed.setNewFeedMsg(feedMsg);


        } catch (JSONException e) {
            LOG.warn("wrapNewFeeds warning", e);

        }

        return feed;
    }

}
