package com.CalviTia.Networking.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.CalviTia.DeviceControl.Actions.BootBroadcast;
import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.DeviceControl.Time.MintTimeManager;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.Utilities;
import com.CalviTia.buddy.AppAktvtyStatus;
import com.CalviTia.buddy.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives connectivity broadcasts and keeps static connection state that is shared by every
 * instance and by the static helpers.
 */
public class NetworkStateMonitor extends BroadcastReceiver
{

	private static final Logger LOG = LoggerFactory
			.getLogger(NetworkStateMonitor.class);

	private static final String TAG = NetworkStateMonitor.class.getName();


	private static boolean hasConnection;

	private static AsyncTask<Void, Void, Boolean> isPingAsync;

	public static boolean pinging = false;

	private static boolean isOnline = false;

	private static ServerRequests sr;
	private static Context ctx;

	// volatile: the queue consumers poll it in a loop from their own threads.
	public static volatile boolean mintConnected;

	private MintTimeManager mintTimeMngr;

	public static void NetworkState(Context context) {

		Context context1 = AppAktvtyStatus.verifyContext(context);
		// When the cached hasConnection flag is already true, the live check is skipped and the
		// probe runs directly.
		if (hasConnection == false && !hasConnection(context1)) {
			LOG.debug("->>>> NetworkState() hasConnection is false so NO isPingAble()");
			mintConnected = false;
			airPlaneModeLikeSituation(context1);
		} else {

			LOG.debug("->>>> NetworkState() calling isPingAble() : ");

			// A probe is already running from onPreExecute until onPostExecute, so no second task
			// is started. The old mintConnected value stays until that probe finishes.
			if (!pinging) {
				mintConnected = isPingAble();
			}
		}

	}

	private static boolean hasConnection(Context context) {
		try {
			// ctx is filled here only when it is still null. Later calls keep the first context,
			// while onReceive overwrites it on every broadcast.
			if (ctx == null) {
				if (context != null) {
					ctx = context;
				} else {
					ctx = AppAktvtyStatus.verifyContext(ctx);
				}
			}
			// Checks Wi-Fi first, then mobile, then any active network. The first connected one
			// wins.
			ConnectivityManager cm = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo wifiNetwork = cm
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifiNetwork != null && wifiNetwork.isConnected()) {
				LOG.debug("->>>> NetworkState() :  wifiNetwork");

				return true;
			}

			NetworkInfo mobileNetwork = cm
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobileNetwork != null && mobileNetwork.isConnected()) {

				LOG.debug("->>>> NetworkState() : mobileNetwork");

				hasConnection = true;
				return true;
			}

			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isConnected()) {

				LOG.debug("->>>> NetworkState() : activeNetwork");

				hasConnection = true;
				return true;
			}

			hasConnection = false;
			return false;
		} catch (NullPointerException x) { // NullPointer exception
			LOG.error(
					"Error NetworkStateMonitor NetworkState NullPointerException Cause : ",
					x.getCause());
			LOG.error(
					"Error NetworkStateMonitor NetworkState NullPointerException Message : ",
					x.getMessage());
			LOG.error(
					"Error NetworkStateMonitor NetworkState NullPointerException",
					x);
			hasConnection = false;
			return false;
		} catch (Exception x) {
			LOG.error(
					"Error NetworkStateMonitor NetworkState Exception Cause : ",
					x.getCause());
			LOG.error(
					"Error NetworkStateMonitor NetworkState Exception Message : ",
					x.getMessage());
			LOG.error("Error NetworkStateMonitor NetworkState Exception", x);
			hasConnection = false;
			return false;
		}
	}

	public static AsyncTask<Void, Void, Boolean> getIsPingAsync() {
		return isPingAsync;
	}

	public static void setIsPingAsync(AsyncTask<Void, Void, Boolean> isPingTest) {
		isPingAsync = isPingTest;
	}

	private static boolean isIsOnline() {
		return isOnline;
	}

	private static void setIsOnline(boolean isOnline) {
		NetworkStateMonitor.isOnline = isOnline;
	}

	/**
	 * The probe runs asynchronously, so the value returned here is the previous probe's result, or
	 * false before any probe has finished. The fresh result reaches mintConnected only in
	 * onPostExecute.
	 */
	private static synchronized boolean isPingAble() {

		LOG.debug("NetworkStateMonitor isPingAble() +++START+++");

		setIsPingAsync(new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {

				// onPreExecute runs on the thread that calls execute, so pinging is already true
				// when execute returns.
				pinging = true;
			}

			@Override
			protected Boolean doInBackground(Void... param) {

				try {

					// Pinging the ping host setting to check connection. A device without a ping
					// binary goes on to the HTTP probes.
					try {
						Process ipProcess = Runtime.getRuntime().exec(
								"/system/bin/ping -c 1 " + BuddyPreferences.getPingHost());
						setIsOnline((ipProcess.waitFor() == 0));
					} catch (IOException e) {
						setIsOnline(false);
					}
					LOG.debug("NetworkStateMonitor Ping IsOnline : "
							+ isIsOnline());

					if (!isIsOnline()) {

						URL url = new URL(BuddyPreferences.getConnectivityCheckUrl());

						HttpURLConnection urlc = (HttpURLConnection)
								url.openConnection();
						urlc.setRequestProperty("User-Agent", "Android");
						urlc.setRequestProperty("Connection", "close");
						urlc.setConnectTimeout(3000);
						urlc.connect();

						// The endpoint counts as online only with status 204 and an empty body, so
						// a page that answers with any content is treated as offline.
						setIsOnline((urlc.getResponseCode() == 204) && (urlc.getContentLength() == 0));

						urlc.disconnect();

						LOG.debug("NetworkStateMonitor clients3.google IsOnline : " + isIsOnline());
					}


					if (!isIsOnline()) {

						URL url = new URL(BuddyPreferences.getConnectivityFallbackUrl());

						HttpURLConnection urlConnection =
								(HttpURLConnection) url.openConnection();

						urlConnection.setConnectTimeout(3000);

						urlConnection.connect();
						urlConnection.disconnect();

						setIsOnline((urlConnection.getResponseCode() == 204) && (urlConnection.getContentLength() == 0));

						LOG.debug("NetworkStateMonitor www.google.com IsOnline : " + isIsOnline());
					}

				} catch (IOException e) {
					// Any I/O error or interruption marks the device offline.
					setIsOnline(false);
					LOG.error(
							"NetworkStateMonitor isOnline IOException Cause : ",
							e.getCause());
					LOG.error(
							"NetworkStateMonitor isOnline IOException Message : ",
							e.getMessage());
					LOG.error("NetworkStateMonitor isOnline IOException", e);

				} catch (InterruptedException e) {
					setIsOnline(false);
					LOG.error(
							"NetworkStateMonitor isOnline InterruptedException Cause : ",
							e.getCause());
					LOG.error(
							"NetworkStateMonitor isOnline InterruptedException Message : ",
							e.getMessage());
					LOG.error(
							"NetworkStateMonitor isOnline InterruptedException",
							e);
				}
				LOG.debug("NetworkStateMonitor isPingAble() doInBackground isIsOnline : "
						+ isIsOnline());
				return isIsOnline();
			}

			@Override
			protected void onPostExecute(Boolean result) {

				LOG.debug("NetworkStateMonitor isPingAble() onPostExecute result "
						+ result);

				// The toast and time-lock request fire only on a change of state, not on every
				// probe.
				if (mintConnected == result) {
					// NO Change
				} else {
					LOG.debug("NetworkStateMonitor isPingAble() onPostExecute -1- mintConnected (old)"
							+ mintConnected);
					mintConnected = result; // Change
					LOG.debug("NetworkStateMonitor isPingAble() onPostExecute -1- mintConnected (NEW)"
							+ mintConnected);
					if (mintConnected == true) {
						if (!BuddyPreferences.getUserName().equals("")
								|| !BuddyPreferences.getUserName().isEmpty()) {
							ctx = AppAktvtyStatus.verifyContext(ctx);
							AlertBuilder.showToastEveryThreeSeconds(
									ctx,
									String.format(ctx
											.getString(R.string.connection_back_on)),
									Toast.LENGTH_LONG, "back");
							// sr may still be null if no broadcast has been received yet.
							if (sr == null) {
								sr = new ServerRequests(
										AppAktvtyStatus.getMintAppContext());
							}

							// Once the connection is back, the time lock is requested again.
							sr.getTimeLock();

						}
					} else {

						ctx = AppAktvtyStatus.verifyContext(ctx);

						AlertBuilder.showToastEveryThreeSeconds(
								ctx,
								String.format(ctx.getString(R.string.connection_lost)),
								Toast.LENGTH_LONG, "back");
					}
				}

				// This runs after every probe, whatever the result. It uses its own thread because
				// a network request is not allowed on the main thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						{   //sending the user activity log data to server
							String dataOfUserViewedContentFile = Utilities.readFileFromInternalMemory(ctx, "user_viewed_content.json");

							Log.i(TAG, "onPostExecute: file content    " + dataOfUserViewedContentFile);
							//sending the data to the server
							boolean success = sr.userViewedContentCashedReq(dataOfUserViewedContentFile);
							//delete the file from the internal memory if userViewedContentCashedReq is called successfully
							if (success) {
								// The file is deleted only after a successful upload, so a failed
								// upload is retried after the next probe.
								success = Utilities.deleteFileFromInternalMemory(ctx, "user_viewed_content.json");
								Log.d(TAG, "run: deleteFileFromInternalMemory UserViewedContentFileName " + success);
							}
						}
					}
				}).start();

				LOG.debug("NetworkStateMonitor isPingAble() onPostExecute -2- isIsOnline : "
						+ isIsOnline());
				LOG.debug("NetworkStateMonitor isPingAble() onPostExecute -2- mintConnected : "
						+ mintConnected);
				// Clearing these lets the next NetworkState call start a new probe.
				pinging = false;
				setIsPingAsync(null);

			}
		});

		getIsPingAsync().execute(null, null, null);
		return isIsOnline();

	}

	private static void airPlaneModeLikeSituation(Context context) {
		Context context1 = AppAktvtyStatus.verifyContext(context);
		if (!BuddyPreferences.getUserName().equals("")
				|| !BuddyPreferences.getUserName().isEmpty()) {
			if (BuddyPreferences.getGroupType().equals(
					"2")) { // if is Student
				// Bad student mode is entered only once. Already being a bad student stops it from
				// being triggered again, and the time server call count is reset first.
				if (BuddyPreferences.isTimeLock_User()
						&& BuddyPreferences.isLock_SignOut()
						&& !BuddyPreferences.isBadStudent()) {

					LOG.warn("AIRPLANE MODE Like Situation - ENABLE BAD STUDENT MODE");
					ServerRequests.timeServerCallCount = 0;
					DeviceControl.enableBadStudentMode(context1);

				}
			} else {
				LOG.debug("This user type is : "
						+ BuddyPreferences.getGroupType());
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ctx = context;

		mintTimeMngr = new MintTimeManager();

		LOG.debug("NetworkStateMonitor +++STARTED +++ ");

		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

			LOG.debug("NetworkStateMonitor CONNECTIVITY_CHANGE : "
					+ intent.getAction());

			NetworkState(context);
			// sr is replaced on every connectivity broadcast, after NetworkState has possibly
			// started a probe.
			sr = new ServerRequests(context);
			if (!BuddyPreferences.getUserName().isEmpty()) {

				if (!mintTimeMngr.isTimeServicesAvailable()) {
					LOG.debug("NetworkStateMonitor is Starting MintTimeManager");
					Intent i = new Intent(context, MintTimeManager.class);
					context.startService(i);
				}

				// mintConnected may still hold the previous probe's result here, because the probe
				// started above has not finished.
				if (mintConnected && !BootBroadcast.isBooted()) {
					LOG.debug("NetworkStateMonitor is Starting Asking for UserTimeLock before boot completed");
					sr.getTimeLock();
				}

				if (!hasConnection(context)) {
					AlertBuilder.showToastEveryThreeSeconds(ctx, String.format(ctx.getString(R.string.connection_lost)), Toast.LENGTH_LONG, "back");

					airPlaneModeLikeSituation(context);
				}
			}else {
				 LOG.warn(" - NoUser Found !! - No need to start Services");
			}
		}

		LOG.debug("NetworkStateMonitor ---END/FIN--- ");

	}
}
