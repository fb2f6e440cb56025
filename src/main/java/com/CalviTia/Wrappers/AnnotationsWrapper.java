/*
 * Builds an AnnotationEntity from one server JSON object through the static wrapAnnotation,
 * turning numeric ids and page numbers into strings and trimming text fields. Any lookup failure
 * is logged and the partly filled entity is still returned, so callers get neither null nor an
 * exception from it.
 */
package com.CalviTia.Wrappers;

import com.CalviTia.Entities.AnnotationEntity;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotationsWrapper {

    static final Logger LOG = LoggerFactory
            .getLogger(AnnotationsWrapper.class);

    /**
     * Convert JSONObject to Annotation Object
     *
     * @param json annotation JSON object
     * @return annotation
     */

    public static AnnotationEntity wrapAnnotation(JSONObject json) {
        LOG.trace(String.format("started, wrappping Annotation"));
        AnnotationEntity annotation = new AnnotationEntity();
        // Fields are set in order, so the first missing or mistyped key skips every later setter,
        // including privacy.
        try {
            annotation.setUserID(String.valueOf(json.getInt("User_Id")));
            annotation.setType(json.getString("Type").trim());
            annotation.setPageNum(String.valueOf(json.getInt("PageNumber")));
            annotation.setText(json.getString("Text").trim());
            annotation.setContentID(String.valueOf(json.getInt("Content_Id")));
            annotation.setParameters(json.getString("Parameters").trim());
            annotation.setDescription(json.getString("Description").trim());
            annotation.setDate(json.getString("Date").trim());
            annotation.setUserName(json.getString("UserName").trim());
            annotation.setServerID(String.valueOf(json.getInt("Id")).trim());

            // The IsPrivate boolean becomes the label "Private" for true and "Public" for false.
            if (json.getBoolean("IsPrivate"))
                annotation.setPrivacy("Private");
            else
                annotation.setPrivacy("Public");

        } catch (JSONException e) {
            LOG.warn("warning", e);
        } catch (Exception e) {
            LOG.warn("warning", e);
        }

        return annotation;
    }

}
