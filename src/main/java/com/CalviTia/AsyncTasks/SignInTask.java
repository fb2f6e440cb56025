/*
 * Signs a user in with email and password. The constructor shows a blocking dialog. doInBackground
 * sends the credentials, cloud ID and device UUID only when the server is reachable. onPostExecute
 * either maps short response codes to an alert code and returns to the SignIn screen, or parses
 * the response as user JSON. On success it stores the profile in BuddyPreferences and starts the
 * follow-up tasks. A null result is treated as no internet connection.
 */
package com.CalviTia.AsyncTasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.CalviTia.Activities.SignIn;
import com.CalviTia.Entities.User;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.DigestHttpCon;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.DeviceUuidFactory;
import com.CalviTia.Utils.IntentsController;
import com.CalviTia.Wrappers.UsersWrapper;
import com.CalviTia.buddy.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignInTask extends AsyncTask<String, String, String>  {

	ServerRequests sr;
	BuddyPreferences dp;
	final Logger LOG = LoggerFactory.getLogger(SignInTask.class);
	private ProgressDialog pd;
	private String password;
	private String email;
	private Context ctx;
	String groupName;
	DeviceUuidFactory duf;
	Navigator nav;
	private String cloudId;

	/**
	 * These values travel in the "alert" extra to SignIn and differ from the server's codes. For
	 * example, a server "3" maps to ERROR_LICENSE_EXPIRED (5), not to ERROR_REQUEST_TIMEOUT (3).
	 */
	public static final int ERROR_INVALID_CREDENTIALS = 1;
	public static final int ERROR_NETWORK = 2;
	public static final int ERROR_REQUEST_TIMEOUT = 3;
	public static final int ERROR_NO_INTERNET_CONNECTION = 4;
	public static final int ERROR_LICENSE_EXPIRED = 5;

	public SignInTask(Context context, String email, String password,
			String cloudId) {
		this.ctx = context;
		dp = new BuddyPreferences(ctx);
		LOG.info("Signing in task started");
		nav = Navigator.getInstance(ctx);
		this.email = email;
		this.password = password;
		sr = new ServerRequests(context);
		duf = new DeviceUuidFactory(ctx);
		pd = ProgressDialog.show(ctx,
				ctx.getString(R.string.signingIn),
				ctx.getString(R.string.pleaseWait), true, false);
		this.cloudId = cloudId;
	}

	@Override
	protected String doInBackground(String... params) {
		String response = null;

		if (sr.isAlive()) {
			String deviceId = duf.getDeviceUuid();
			response = sr.signInWithEmail(email, password, cloudId, deviceId);
			if (response != null) {
				LOG.debug(String.format(
						"doInBackground ended with result: %s", response));
			}
		}

		else {
			LOG.debug("doInBackground ended with result: null");
			response = null;
		}
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		// Any exception from dismissing is caught and printed, so a dialog whose window is already
		// gone cannot stop result handling. The finally block clears pd.
		try {
			if ((pd != null) && pd.isShowing()) {
				pd.dismiss();
			}
		} catch (final IllegalArgumentException e) {
			e.printStackTrace();
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			pd = null;
		}
		if (result != null) {

			// "-1" and "1" both mean invalid credentials. Every code check runs before JSON
			// parsing, so a short code never reaches the parser.
			if (result.equals("-1") || result.equals("1")) {
				LOG.warn("SignIn request failed (authentication error)");
				Intent intent = new Intent(ctx, SignIn.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("wrongEmail", email);
				intent.putExtra("alert", ERROR_INVALID_CREDENTIALS);
				IntentsController.startMintActivity(ctx, intent);
			} else if (result.equals("2")) {
				LOG.warn("SignIn request failed (network error)");
				Intent intent = new Intent(ctx, SignIn.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("wrongEmail", email);
				intent.putExtra("alert", ERROR_NETWORK);
				IntentsController.startMintActivity(ctx, intent);
			} else if (result.trim().equals(String.valueOf(DigestHttpCon.TIME_OUT_ERROR))) {
				Intent intent = new Intent(ctx, SignIn.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("wrongEmail", email);
				intent.putExtra("alert", ERROR_REQUEST_TIMEOUT);
				IntentsController.startMintActivity(ctx, intent);
			} else if (result.trim().equals(String.valueOf("3"))) {
				Intent intent = new Intent(ctx, SignIn.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("wrongEmail", email);
				intent.putExtra("alert", ERROR_LICENSE_EXPIRED);
				IntentsController.startMintActivity(ctx, intent);
			} else {

				// Any response that is not one of the codes above is treated as the user JSON
				// object.
				String countryCode = "";

				User user = new User();
				JSONObject jsonObj;
				try {
					// A parse failure is shown to the user as a network error, and the method
					// returns before any preference is written.
					user = UsersWrapper.wrapUser(new JSONObject(result));
					jsonObj = new JSONObject(result);
					countryCode = jsonObj.optString("CountryKey");

				} catch (JSONException e) {
					e.printStackTrace();
					LOG.warn("wrapping user failed", e);
					Intent intent = new Intent(ctx, SignIn.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("wrongEmail", email);
					intent.putExtra("alert", ERROR_NETWORK);
					IntentsController.startMintActivity(ctx, intent);
					return;
				}

				BuddyPreferences.setUserName(user.getUserName());
				BuddyPreferences.setPassword(password);
				BuddyPreferences.setUserID(user.getUserID());
				BuddyPreferences.setUserEmail(user.getEmail());
				BuddyPreferences.setFirstName(user.getFirstName());
				BuddyPreferences.setLastName(user.getLastName());
				BuddyPreferences.setUserClass(user.getUserClass());
				BuddyPreferences.setUserSchool(user.getSchool());
				// The group name is stored from the user class value, the same value passed to
				// setUserClass.
				BuddyPreferences.setGroupName(user.getUserClass());
				BuddyPreferences.setGroupId(user.getGroupId());

				// optString returns "" when CountryKey is absent, so a missing key stores an empty
				// country code.
				if (countryCode != null && !countryCode.isEmpty()) {
					BuddyPreferences.setUserCountryCode(countryCode);
				} else
					BuddyPreferences.setUserCountryCode("");

				// The follow-up tasks start only after the preferences are written, because
				// SendLockStatusTask reads the group ID and user ID from BuddyPreferences.
				new SendLockStatusTask().execute();
				new LoginToOpenFire().execute();

				LOG.trace(String
						.format("User signed in with userID: %s , userName: %s , and email: %s  ",
								BuddyPreferences.getUserID(),
								BuddyPreferences.getUserName(),
								BuddyPreferences.getUserEmail()));
				LOG.debug(String.format("Default spaceID: %s",
						BuddyPreferences.getDefaultSpaceID()));
				sr.getTimeLock();
				new GetUserLicenseInfo(ctx,true).execute();
			}
		} else {
			LOG.warn("SignIn request failed (no internet connection )");
			Intent intent = new Intent(ctx, SignIn.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("wrongEmail", email);
			intent.putExtra("alert", ERROR_NO_INTERNET_CONNECTION);
			IntentsController.startMintActivity(ctx, intent);
		}
	}

	/**
	 * Reports an unlocked status (false, 0) for the stored group and user IDs. It has no
	 * onPostExecute, so the returned Boolean is discarded.
	 */
	private class SendLockStatusTask extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			return sr.sendLockStatus(
					String.valueOf(BuddyPreferences.getGroupId()),
					BuddyPreferences.getUserID(), false, 0);

		}

	}

}
