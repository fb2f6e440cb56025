/*
 * Maps one private message JSON object, with its text, date and nested sender, to a PrivateMessage
 * via the static wrapPrivateMessage; any exception is logged and the partial message is returned.
 */
package com.CalviTia.Wrappers;

import com.CalviTia.Entities.PrivateMessage;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrivateMessageWrapper {

    static final Logger LOG = LoggerFactory.getLogger(PrivateMessageWrapper.class);

    public static PrivateMessage wrapPrivateMessage(JSONObject json) {

        PrivateMessage message = new PrivateMessage();
        LOG.trace(String.format("wrapPrivateMessage started"));
        try {
            //set message data
            message.setMessage(json.getString("message").trim());
            // date is read as a long timestamp. The status is set to 1 only after sender name and
            // id are read, so a failure before then leaves it unset.
            message.setMessageTimeStamp(json.getLong("date"));

            //set sender
            JSONObject sender = json.getJSONObject("sender");
            message.setSenderName(sender.getString("name").trim());
            message.setSenderId(sender.getInt("id"));

            //set status
            message.setStatus(1);

        } catch (Exception e) {
            LOG.warn("failed to wrap private message ", e);
        }

        return message;
    }
}
