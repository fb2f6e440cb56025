/*
 * Maps session messages between org.json objects and SessionMessage entities in both directions,
 * using the same five keys, so wrapMessageToJson output carries every key that wrapMessage reads.
 */
package com.CalviTia.Wrappers;

import com.CalviTia.Entities.SessionMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionMessageWrapper {
	static final Logger LOG = LoggerFactory.getLogger(SessionMessageWrapper.class);

	public static SessionMessage wrapMessage(JSONObject json) {
		final SessionMessage msg = new SessionMessage();
		LOG.trace(String.format("wrapMessage started"));
		try {

			// Keys are read in order inside one try, so the first missing or non-integer key skips
			// every later setter and leaves those fields at the entity's defaults.
			msg.setCommand(json.getInt("Command"));
			msg.setObjectId(json.getInt("ObjectId"));
			msg.setPage(json.getInt("Page"));
			msg.setAnnotId(json.getInt("AnnotId"));
			msg.setEnableMultiAnnotaion(json.getInt("enableMultiAnnotaion"));

		} catch (JSONException e) {

			LOG.warn("warning ", e);
		} catch (Exception e) {
			LOG.warn("warning ", e);
		}
		// A new SessionMessage is always returned, even when parsing failed partway; failures only
		// reach the log.
		return msg;
	}

	public static String wrapMessageToJson(SessionMessage msg)
	{
		JSONObject msgJson=new JSONObject();
		try {
			msgJson.put("Command",msg.getCommand());
			msgJson.put("ObjectId",msg.getObjectId());
			msgJson.put("Page",msg.getPage());
			msgJson.put("AnnotId",msg.getAnnotId());
			msgJson.put("enableMultiAnnotaion",msg.getEnableMultiAnnotaion());
		} catch (JSONException e) {

			LOG.warn("warning ", e);
		}
		// If a put throws, the keys added before it are still serialized.
		return msgJson.toString();
	}
}
