package com.CalviTia.AsyncTasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.BuddyPreferences;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class Represent a task to be done in the background to get the new announcements and PM
 */

public class GetNoOfAnnouncementsAndPM extends
		AsyncTask<String, String, JSONObject> {
	static final Logger LOG = LoggerFactory
			.getLogger(GetNoOfAnnouncementsAndPM.class);

	ServerRequests sr;
	TextView txtViewAnnouncement, txtViewPM;
	Context ctx;

	public GetNoOfAnnouncementsAndPM(Context ctx,
			TextView txtViewAnnouncement, TextView txtViewPM) {
		super();
		this.txtViewAnnouncement = txtViewAnnouncement;
		this.txtViewPM = txtViewPM;
		sr = new ServerRequests(ctx);
		this.ctx = ctx;
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		LOG.debug("GetNoOfAnnouncementsAndPM Task started");
		// A null result means nothing is stored and nothing is broadcast.
		return sr.getNewAnnouncementsAndMessagesCount();
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);

		if (result != null) // if counters are back successfully
		{
			LOG.debug("GetNoOfAnnouncementsAndPM Task ended with result: "
					+ result.toString());

			// Both counters default to 0. A missing or non-integer key throws before the rest are
			// read, leaving the rest at 0, and those zeros are still stored.
			int annNo = 0;
			int msgsNo = 0;
			// get the values and set the textViews if data are more than 0
			try {
				annNo = result.getInt("announcementCounter");
				// The private-message count is read from "activeSessionsCounter".
				msgsNo = result.getInt("activeSessionsCounter");
			} catch (JSONException e) {
				LOG.warn("failed to get notif. bar data", e);
			}
			BuddyPreferences.setNewAnnouncementsCounter(annNo);
			BuddyPreferences.setNewPMCounter(msgsNo);
			if (txtViewAnnouncement != null && txtViewPM != null) {
				// Views are shown when their count is above 0 and hidden when it is 0.
				if (annNo > 0) {
					txtViewAnnouncement.setVisibility(View.VISIBLE);
					txtViewAnnouncement.setText(annNo + "");
				} else {
					txtViewAnnouncement.setVisibility(View.GONE);
				}
				if (msgsNo > 0) {
					txtViewPM.setVisibility(View.VISIBLE);
					txtViewPM.setText(msgsNo + "");
				} else {
					txtViewPM.setVisibility(View.GONE);
				}
			} else {

				// Without both views, other receivers are told to refresh from the counters just
				// stored.
				Intent intent = new Intent();
				intent.setAction("refreshCounters");
				ctx.sendBroadcast(intent);
			}

		}
	}
}
