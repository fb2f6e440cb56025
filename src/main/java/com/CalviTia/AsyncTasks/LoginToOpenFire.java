/*
 * Logs the bound XMPP service in with the stored user name and password off the UI thread, and
 * only logs an error when no service is bound.
 */
package com.CalviTia.AsyncTasks;

import android.os.AsyncTask;

import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginToOpenFire extends AsyncTask<String, String, Boolean> {
	final Logger LOG = LoggerFactory.getLogger(LoginToOpenFire.class);

	@Override
	protected Boolean doInBackground(String... params) {

		if (ExecuteBind.mBoundXMPPService != null) {
			ExecuteBind.mBoundXMPPService.login(BuddyPreferences.getUserName(),
                        BuddyPreferences.getPassword());
		} else {
			LOG.error("========= XMPP Service is null ==========");
		}

		// Always returns null, so callers get nothing back, and onPostExecute adds nothing.
		return null;

	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

	}

}
