/*
 * Refreshes the user's license state and then sends the app to its next screen. The constructor
 * shows a blocking progress dialog, and doInBackground fetches license JSON when the server
 * answers. onPostExecute closes the dialog, then updates BuddyPreferences either from that JSON or
 * by counting down the stored trial days offline. Last, it opens SpacesMainGridView or starts
 * GetAllSpacesTask. firstTime changes three things: a failed fetch goes to SignIn, the time-lock
 * fetch and XMPP login are skipped, and the welcome screen can be requested.
 */
package com.CalviTia.AsyncTasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.CalviTia.Activities.SignIn;
import com.CalviTia.Activities.SpacesMainGridView;
import com.CalviTia.Managers.SpaceManager;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.IntentsController;
import com.CalviTia.buddy.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetUserLicenseInfo extends AsyncTask<String, String, String> {
	private ServerRequests serverReq;
	private Context ctx;
	private boolean firstTime;
	private ProgressDialog pd;
	private final Logger LOG = LoggerFactory.getLogger(GetUserLicenseInfo.class);
	public static final String LICENSE_TYPE_FREE = "free";
	public static final String LICENSE_TYPE_PAID = "paid";

	public GetUserLicenseInfo(Context ctx, boolean firstTime) {
		this.serverReq = new ServerRequests(ctx);
		this.ctx = ctx;
		this.firstTime = firstTime;
		LOG.info("Getting user license info");
		// The dialog is shown at construction, so the task must be created on the UI thread with
		// an activity context. It is indeterminate and cannot be cancelled, so it stays up until
		// onPostExecute.
		pd = ProgressDialog.show(ctx, ctx.getString(R.string.loading),
				ctx.getString(R.string.pleaseWait),
				true, false);
	}

	@Override
	protected String doInBackground(String... arg0) {

		String result = null;
		// With no live server the result stays null, and onPostExecute takes the offline path.
		if (serverReq.isAlive()) {
			result = serverReq.getUserLicenseInfo(BuddyPreferences
					.getUserID());
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			// Errors while dismissing are only printed, and pd is cleared either way.
			if (pd != null && pd.isShowing())
				pd.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			pd = null;
		}
		// Null, the text "null", empty, or the code 20 all count as no license data.
		if (result == null || result.equals("null") || result.isEmpty() || result.trim().equals(String.valueOf(20))) {

			// On first launch there is nothing to fall back on, so the user goes to SignIn with
			// the stored email and alert 4, and the rest of this method is skipped.
			if (firstTime) {
				Intent intent = new Intent(ctx, SignIn.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("wrongEmail", BuddyPreferences.getUserEmail());
				intent.putExtra("alert", 4);
				IntentsController.startMintActivity(ctx, intent);
				return;
			}
			// getTimeInMillis gives epoch milliseconds whatever the locale.
			long currentTimestamp = Calendar.getInstance(new Locale("GMT"))
					.getTimeInMillis();
			LOG.debug(String.format("requestTimestamp %d",
					BuddyPreferences.getTrialTimeStamp()));
			LOG.debug(String.format("currentTimeMillis %d", currentTimestamp));
			// A clock at or before the last saved timestamp marks the license invalid and leaves
			// the stored trial values as they are.
			if (currentTimestamp <= BuddyPreferences.getTrialTimeStamp()) {
				LOG.warn("user changed time");
				BuddyPreferences.setLicenseValid(false);
			} else {
				long diffInMillis = currentTimestamp
						- BuddyPreferences.getTrialTimeStamp();
				// Only whole days count: 2.5 days elapsed counts as 2, so 10 days left become 8,
				// which is still valid. The timestamp then moves to now.
				int diffInDays = (int) (diffInMillis / (1000 * 60 * 60 * 24));
				LOG.debug(String.format("days diffInMillis %d", diffInMillis));
				LOG.debug(String.format("old Days left %d",
						BuddyPreferences.getTrialDaysLeft()));
				LOG.debug(String.format("Diff in Days %d", diffInDays));
				int remainingDays = BuddyPreferences.getTrialDaysLeft()
						- diffInDays;
				LOG.debug(String.format("remainingDays %d", remainingDays));
				if (remainingDays > 0) {
					BuddyPreferences.setLicenseValid(true);
				} else {
					BuddyPreferences.setLicenseValid(false);
				}
				BuddyPreferences.setTrialDaysLeft(remainingDays);
				BuddyPreferences.setTrialTimeStamp(currentTimestamp);
			}

		} else {

			try {
				// Keys are read in order. If one is missing, the values stored before it stay and
				// the validity flag is left unchanged.
				JSONObject jobj = new JSONObject(result);
				BuddyPreferences.setPinCode(jobj.getString("PinCode"));
				BuddyPreferences.setLicenseType(jobj.getString("LicenseType"));
				BuddyPreferences.setExpiresOn(jobj.getString("ValidUntil"));
				BuddyPreferences.setTrialDaysLeft(jobj.getInt("DayesLeft"));
				BuddyPreferences.setTrialTimeStamp(jobj.getLong("Timestamp"));
				BuddyPreferences.setPlayStoreVersionCode(jobj.getInt("AndroidVersionCode"));

				LOG.debug(String.format("Days left %s",
						BuddyPreferences.getTrialDaysLeft()));
				LOG.debug(String.format("Trial TimeStamp %s",
						BuddyPreferences.getTrialTimeStamp()));

				// Only exactly 0 days left marks the license as expired.
				if (BuddyPreferences.getTrialDaysLeft() == 0) {
					LOG.warn("License expired");
					BuddyPreferences.setLicenseValid(false);
				} else {
					BuddyPreferences.setLicenseValid(true);
				}
			} catch (JSONException e) {
				LOG.warn("failed to get license info; ", e);
			}
		}

		LOG.debug("spaces i am here GetUserLicence ");
		LOG.debug(
				"spaces BuddyPreferences.getDefaultSpaceID() "
						+ BuddyPreferences.getDefaultSpaceID());
		LOG.debug(
				"spaces BuddyPreferences.getMySpacesId() "
				+ BuddyPreferences.getMySpacesId());
		LOG.debug(
				"spaces BuddyPreferences.getSharedWithMeId() "
				+ BuddyPreferences.getSharedWithMeId());

		Log.e("456", "spaces BuddyPreferences.getDefaultSpaceID() "
				+ BuddyPreferences.getDefaultSpaceID());
		Log.e("456", "spaces BuddyPreferences.getMySpacesId() "
				+ BuddyPreferences.getMySpacesId());
		Log.e("456", "spaces BuddyPreferences.getSharedWithMeId() "
				+ BuddyPreferences.getSharedWithMeId());
		
		
		// All three space ids must be known to go straight to the grid; otherwise GetAllSpacesTask
		// runs instead.
		if(!BuddyPreferences.getDefaultSpaceID().isEmpty() && !BuddyPreferences.getMySpacesId().isEmpty() && !BuddyPreferences.getSharedWithMeId().isEmpty()) {
			// The grid receives My Spaces and Shared With Me as its parent ids.
			ArrayList<String> parentsList = new ArrayList<String>();
			parentsList.add(BuddyPreferences.getMySpacesId());
			parentsList.add(BuddyPreferences.getSharedWithMeId());
			// Update checks, the time lock and the XMPP login need the server, but the grid opens
			// even when the server is down.
			if (serverReq.isAlive()) {
				if (!BuddyPreferences.getMySpacesId().isEmpty())
					SpaceManager.addCheckUpdatesForSpace(
							BuddyPreferences.getMySpacesId(), ctx);
				if (!BuddyPreferences.getSharedWithMeId().isEmpty())
					SpaceManager.addCheckUpdatesForSpace(
							BuddyPreferences.getSharedWithMeId(), ctx);
				if (!firstTime) {
					// A failed time-lock request is logged and does not stop the XMPP login.
					try {
						// Getting user time lock
						serverReq.getTimeLock();

					} catch (Exception e) {
						LOG.warn("FAILED TO GET USER LOCK TIME @ MainActivity");
						LOG.warn("Exception: ", e);
					}
					LoginToOpenFire login = new LoginToOpenFire();
					login.execute();
				}

			}
			Intent intent = new Intent(ctx, SpacesMainGridView.class);
			intent.putStringArrayListExtra("parents_list", parentsList);
			// The welcome screen is requested only on first launch, for a free license with
			// exactly 10 days left.
			if(firstTime && BuddyPreferences.getLicenseType().trim().toLowerCase().equals(LICENSE_TYPE_FREE)
					&& BuddyPreferences.getTrialDaysLeft() == 10) {
				intent.putExtra("showWelcomeScreen", true);
			}
			IntentsController.startMintActivity(ctx,intent);
		} else {

			GetAllSpacesTask getAllSpaces = new GetAllSpacesTask(ctx);
			getAllSpaces.execute();
		}

	}

}
