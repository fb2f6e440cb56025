/*
 * Turns one server reply JSON object into a ServerResponse via the static wrapResponse, keeping
 * error code, timestamp, object id and space content id as trimmed strings.
 */
package com.CalviTia.Wrappers;

import android.util.Log;

import com.CalviTia.Entities.ServerResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerResponseWrapper {

    static final Logger LOG = LoggerFactory
            .getLogger(ServerResponseWrapper.class);

    /**
     * Convert JSONObject to Server Response Object
     *
     * @param json server response JSON object
     * @return Response
     */

    public static ServerResponse wrapResponse(JSONObject json) {


        ServerResponse response = new ServerResponse();
        LOG.trace(String.format("started, wrappping Server Response"));
        // Besides the trace entry, the whole JSON is written to the Android debug log under the
        // tag "Quiz".
        Log.d("Quiz", "wrapResponse() called with: json = [" + json.toString() + "]");

        try {

            // A missing key stops the reads at that point: if SpaceContentId is absent, the first
            // three values are still set.
            response.setErrorCode(String.valueOf(json.getInt("ErrorCode")).trim());
            response.setTimeStamp(String.valueOf(json.getLong("TimeStamp")).trim());
            response.setObjectId(String.valueOf(json.getInt("ObjectId")).trim());
            response.setSpaceContentId(String.valueOf(json.getInt("SpaceContentId")).trim());

        } catch (JSONException e) {
            LOG.warn("warning", e);
        } catch (Exception e) {
            LOG.warn("warning", e);
        }


        return response;
    }

}
