/*
 * Maps one server comment JSON object to a Comment entity via the static wrapComment, storing ids
 * and the date as trimmed strings. Failures are logged and the partial Comment is returned.
 */
package com.CalviTia.Wrappers;

import com.CalviTia.Entities.Comment;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentsWrapper {

    static final Logger LOG = LoggerFactory.getLogger(CommentsWrapper.class);

    /**
     * Convert JSONObject to Comment Object
     *
     * @param json comment JSON object
     * @return comment
     */

    public static Comment wrapComment(JSONObject json) {

        Comment comment = new Comment();
        LOG.trace(String.format("started, wrappping comment"));
        try {

            // Id, Annotation_Id and User_Id are read as ints and CommentDate as a long, each
            // turned into text; the first missing or non-numeric key skips the rest, leaving
            // UserName unset.
            comment.setCommentID(String.valueOf(json.getInt("Id")).trim());
            comment.setAnnotationID(String.valueOf(json.getInt(
                    "Annotation_Id")).trim());
            comment.setUserID(String.valueOf(json.getInt("User_Id")).trim());
            comment.setCommentText(json.getString("CommentText").trim());
            comment.setCommentDate(String.valueOf(json.getLong("CommentDate"))
                    .trim());
            comment.setUserName(json.getString("UserName").trim());


        } catch (JSONException e) {
            LOG.warn("warning", e);
        } catch (Exception e) {
            LOG.warn("warning", e);
        }
        return comment;
    }

}
