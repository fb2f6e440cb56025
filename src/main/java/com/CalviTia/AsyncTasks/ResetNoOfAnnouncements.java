/*
 * Asks the server, in the background, to reset the user's announcement counter. Only when the
 * server answers "true" does it zero the stored counter and hide the badge view.
 */
package com.CalviTia.AsyncTasks;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.BuddyPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetNoOfAnnouncements extends AsyncTask<String, String, String> {

	TextView txtViewAnnouncement;
	ServerRequests sr;
	static final Logger LOG = LoggerFactory
			.getLogger(ResetNoOfAnnouncements.class);

	public ResetNoOfAnnouncements(Context context,
			TextView txtViewAnnouncement) {
		this.txtViewAnnouncement = txtViewAnnouncement;
		sr = new ServerRequests(context);
	}

	@Override
	protected String doInBackground(String... params) {
		LOG.debug("ResetNoOfAnnouncements Task started");
		String response = sr.resetAnnouncementCounter();
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Boolean.valueOf accepts only "true", ignoring case. Any other answer, such as "1",
		// leaves both the stored counter and the view unchanged.
		if ((result != null) && Boolean.valueOf(result)) {
			LOG.debug("ResetNoOfAnnouncements Task ended with result: "
					+ result.toString());
			BuddyPreferences.setNewAnnouncementsCounter(0);
			// The view may be null; in that case only the stored counter is cleared.
			if (txtViewAnnouncement != null)
				txtViewAnnouncement.setVisibility(View.GONE);
		}
	}
}
