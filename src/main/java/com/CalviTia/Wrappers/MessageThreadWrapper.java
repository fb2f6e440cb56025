/*
 * Builds a MessageThread from a session JSON object via the static wrapMessageThread. Timestamps
 * come from the top level, thread id, student id and creator from the nested session, and the
 * other party from the first session user. Any exception is logged and the partly filled thread is
 * returned.
 */
package com.CalviTia.Wrappers;

import com.CalviTia.Entities.MessageThread;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageThreadWrapper {

    static final Logger LOG = LoggerFactory.getLogger(MessageThreadWrapper.class);

    public static MessageThread wrapMessageThread(JSONObject json) {

        MessageThread thread = new MessageThread();
        LOG.trace(String.format("wrapMessageThread started"));
        try {
            //set session data
            thread.setCreationDate(json.getLong("creationDate"));
            thread.setLastActivityDate(json.getLong("lastActivityDate"));

            //set session object data
            JSONObject session = json.getJSONObject("session");
            thread.setThreadId(session.getString("id").trim());
            thread.setChildId(session.getInt("studentId"));

            //creator
            JSONObject sessionCreator = session.getJSONObject("creator");

            thread.setCreatorName(sessionCreator.getString("name"));
            thread.setCreatorId(sessionCreator.getInt("id"));
            // groupName is optional: if reading it fails, the group becomes an empty string
            // instead of ending the wrap.
            try {
                thread.setCreatorGroup(sessionCreator.getString("groupName"));
            } catch (Exception e) {
                thread.setCreatorGroup("");
            }

            //user (first member of the thread users)
            JSONArray sessionUsers = session.getJSONArray("users");
            // Only the first user is read; an empty users array leaves user name, id and group
            // unset.
            if (sessionUsers.length() > 0) {
                JSONObject user = sessionUsers.getJSONObject(0);
                thread.setUserName(user.getString("name"));
                thread.setUserId(user.getInt("id"));
                try {
                    thread.setUserGroup(user.getString("groupName"));
                } catch (Exception e) {
                    thread.setUserGroup("");
                }
            }

            // The thread is marked unseen only when every required lookup above succeeded.
            thread.setSeen(false);
        } catch (Exception e) {
            LOG.warn("failed to wrap message thread ", e);
        }

        return thread;
    }
}
