package com.CalviTia.AsyncTasks;

import android.os.AsyncTask;

import com.CalviTia.Entities.LockGroupEntity;
import com.CalviTia.Fragments.LockGroupFragment;
import com.CalviTia.Networking.PostHttpCon;
import com.CalviTia.Utils.BuddyPreferences;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a lock group (the JSON LockGroupFragment builds) as a POST to the time-lock path of the new
 * back end, and hands the group the server answers with to the fragment: null when the request
 * fails or the answer is not a lock group.
 */
public class LockGroupApi extends AsyncTask<String, String, LockGroupEntity> {

	final Logger LOG = LoggerFactory.getLogger(LockGroupApi.class);

	LockGroupFragment fragment;

	public LockGroupApi(LockGroupFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	protected LockGroupEntity doInBackground(String... params) {
		String url = BuddyPreferences.getNewBackEndUrl().concat(BuddyPreferences.getTimeLockUrl());
		LOG.trace(String.format("started, url: %s", url));
		try {
			String result = PostHttpCon.executeJSONHttpPost(new JSONObject(params[0]), url);
			LOG.debug(String.format("result: %s", result));
			if (result == null)
				return null;
			return new Gson().fromJson(result.trim(), LockGroupEntity.class);
		} catch (Exception e) {
			LOG.warn("warning", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(LockGroupEntity result) {
		fragment.updateUI(result);
	}
}
