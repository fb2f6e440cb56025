/*
 * Resets the private-message counter on the server in the background. On a "true" answer it zeroes
 * the stored counter, then either hides the given badge view or broadcasts "refreshCounters" when
 * no view was supplied.
 */
package com.CalviTia.AsyncTasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.BuddyPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetNoOfMessages extends AsyncTask<String, String, String> {

	TextView txtViewMessages;
	ServerRequests sr;
	static final Logger LOG = LoggerFactory
			.getLogger(ResetNoOfMessages.class);
	Context ctx;

	public ResetNoOfMessages(Context context, TextView txtViewMessages) {
		this.txtViewMessages = txtViewMessages;
		sr = new ServerRequests(context);
		ctx = context;
	}

	@Override
	protected String doInBackground(String... params) {
		LOG.debug("ResetNoOfMessages Task started");
		String response = sr.resetMessagesCounter();
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Any answer other than a case-insensitive "true" counts as failure, and nothing changes
		// locally.
		if ((result != null) && Boolean.valueOf(result)) {
			LOG.debug("ResetNoOfMessages Task ended with result: "
					+ result.toString());
			BuddyPreferences.setNewPMCounter(0);
			// The broadcast is sent only when there is no view, so that receivers reread the
			// now-zeroed counter themselves.
			if (txtViewMessages != null)
				txtViewMessages.setVisibility(View.GONE);
			else {
				Intent intent = new Intent();
				intent.setAction("refreshCounters");
				ctx.sendBroadcast(intent);
			}
		}
	}
}
