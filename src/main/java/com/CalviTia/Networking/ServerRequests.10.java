package com.CalviTia.Networking;
import android.os.Build;
import com.CalviTia.DeviceControl.Admin.AdminReceiver;
import com.CalviTia.DeviceControl.Time.MintTimeManager;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.MintTimeUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerRequests {

	final Logger LOG = LoggerFactory.getLogger(ServerRequests.class);
	private MintTimeManager mintTimeMngr;
	private MintTimeUtils mintTimeUtils;

	private String url;
	private DigestHttpCon dc;
	private String result = null;
	/**
	 * Static, so one flag is shared across all ServerRequests instances.
	 */
	private static boolean gettingInternetClock = false;
	public static int timeServerCallCount = 0;

	private String tmUrlResult = "";
	private String parenttmUrlResult = "";
	/**
	 * A single static client serves every request, so timeout changes apply to all later calls
	 * made through it.
	 */
	static OkHttpClient srOkHttpClient = new OkHttpClient();

	public synchronized void getTimeLock() {
		LOG.trace("getTimeLock ++++START++++ ");
		if (isAlive()) {

			String GroupId = String.valueOf(BuddyPreferences.getGroupId());
			
			String mTimeLockUrl = BuddyPreferences.getNewBackEndUrl()
					.concat(BuddyPreferences.getTimeLockUrl())
					.concat(GroupId);
			
			LOG.debug("getUserTimeLock deploy url : " + mTimeLockUrl);
			Request request = new Request.Builder().url(mTimeLockUrl).get()
					.build();

			// Each request allows 60 s to connect and 30 s between reads.
			srOkHttpClient.setConnectTimeout(60, TimeUnit.SECONDS); // connect
																	// timeout
			srOkHttpClient.setReadTimeout(30, TimeUnit.SECONDS); // socket
																	// timeout

			srOkHttpClient.newCall(request).enqueue(new Callback() {

				@Override
				public void onResponse(Response response) throws IOException {

					// This runs before the status check, so time-lock users trigger the parent
					// lookup and the clock request even when this response is an error.
					if (BuddyPreferences.isTimeLock_User()) {

						// only for Time-Lock users
						getParentTimeLock();

						// The flag is static, so it covers every instance of this class; the clock
						// request is skipped while it is set.
						if (!gettingInternetClock) {
							getInternetClock();
						} else {
							LOG.debug("@ServerReq InternetClock can't get it now another get request is in progress -1-");
						}
					} else {
						LOG.warn("This is not a TimeLock user, Yet!.");
					}

					if (!response.isSuccessful()) {
						setTimeLockUpdated(false);
						LOG.warn("getUserTimeLock-SrRequ Error: !response.isSuccessful()");
						LOG.warn("getUserTimeLock-SrRequ Server Code: "
								+ response.code());
						LOG.warn("getUserTimeLock-SrRequ Server Message: "
								+ response.message());
					} else {

						try {

							LOG.debug("getUserTimeLock-SrRequ : response.isSuccessful() ? : "
									+ response.isSuccessful());

							// The body can be read only once, so the string is kept in tmUrlResult
							// for both parses.
							tmUrlResult = response.body().string();

							// the raw response carries the admin password, so only its length is logged
							LOG.debug("getUserTimeLock-SrRequ  tmUrlResult length : "
									+ tmUrlResult.length());

							JSONObject jsonToReturn = new JSONObject();

							jsonToReturn = new JSONObject(tmUrlResult);

							// The response is parsed a second time so that removing the password
							// for logging leaves jsonToReturn untouched.
							JSONObject loggableJson = new JSONObject(tmUrlResult);
							loggableJson.remove("adminPassword");
							LOG.debug("getUserTimeLock-SrRequ jsonToReturn : "
									+ loggableJson);

							// The keys must match the server's spelling exactly, including "san"
							// and "thr". A missing key throws JSONException, and the days already
							// written before it stay stored while the updated flag ends up false.
							BuddyPreferences.setTimeLock_day_SAT(jsonToReturn.getBoolean("sat"));
							BuddyPreferences.setTimeLock_day_SUN(jsonToReturn.getBoolean("san"));
							BuddyPreferences.setTimeLock_day_MON(jsonToReturn.getBoolean("mon"));
							BuddyPreferences.setTimeLock_day_TUS(jsonToReturn.getBoolean("tue"));
							BuddyPreferences.setTimeLock_day_WED(jsonToReturn.getBoolean("wed"));
							BuddyPreferences.setTimeLock_day_THS(jsonToReturn.getBoolean("thr"));
							BuddyPreferences.setTimeLock_day_FRI(jsonToReturn.getBoolean("fri"));

							JSONObject group = new JSONObject();
							group = jsonToReturn.getJSONObject("group");

							LOG.debug("getUserTimeLock-SrRequ JSON group : "
									+ group);

							JSONObject LockTime = new JSONObject();
							LockTime = jsonToReturn.getJSONObject("lockTime");

							LOG.debug("getUserTimeLock-SrRequ JSON LockTime : "
									+ LockTime);

							BuddyPreferences.setTimeLock_Lock_Hours(LockTime
									.getInt("hours"));

							BuddyPreferences.setTimeLock_Lock_Minutes(LockTime
									.getInt("minutes"));

							JSONObject releaseTime = new JSONObject();
							releaseTime = jsonToReturn
									.getJSONObject("releaseTime");

							LOG.debug("getUserTimeLock-SrRequ JSON releaseTime : "
									+ releaseTime);

							BuddyPreferences.setTimeLock_Release_Hours(releaseTime
									.getInt("hours"));
							BuddyPreferences.setTimeLock_Release_Minutes(releaseTime
									.getInt("minutes"));

							// time of day at which the timelock settings are checked again
							JSONObject dailyUpdateCheck = new JSONObject();
							dailyUpdateCheck = jsonToReturn
									.getJSONObject("updateTime");

							LOG.debug("getUserTimeLock-SrRequ JSON dailyUpdateCheck : "
									+ dailyUpdateCheck);

							BuddyPreferences.setTimeLock_DailyUpdate_Hours(dailyUpdateCheck
									.getInt("hours"));

							BuddyPreferences.setTimeLock_DailyUpdate_Minutes(dailyUpdateCheck
									.getInt("minutes"));

							// store the server time in BuddyPreferences
							long currentServerTime = jsonToReturn
									.getLong("currentTime");

							LOG.debug("getUserTimeLock-SrRequ JSON currentServerTime "
									+ currentServerTime);

							// A zero currentTime keeps the previously stored server UTC.
							if (currentServerTime != 0) {
								LOG.debug("getUserTimeLock-SrRequ old ServerTime : "
										+ BuddyPreferences.getServerUTC());
								BuddyPreferences
										.setServerUTC(currentServerTime);
							}

							LOG.debug("getUserTimeLock-SrRequ JSON ServerUTC to @bPref : "
									+ BuddyPreferences.getServerUTC());

							// get the permissionSet & call
							// verifyFeatureLock(long permissionSet)
							long featuresLocks = jsonToReturn
									.getLong("permissionSet");

							LOG.debug("getUserTimeLock-SrRequ JSON permissionSet "
									+ featuresLocks);

							verifyFeatureLock(featuresLocks);

							// null-pointer exception protect
							if (!(jsonToReturn.isNull("adminPassword"))) {

								String groupAdminPassword = jsonToReturn
										.getString("adminPassword");

								BuddyPreferences
										.setGroupAdminPassword(groupAdminPassword);
							}

							setTimeLockUpdated(true);

							mintTimeUtils.mintCloudCalender();
							setLatestCheck_Minute(MintTimeUtils
									.getMintCloud_MINUTE());

							LOG.debug("getUserTimeLock-SrRequ isTimeLock_User() : "
									+ BuddyPreferences.isTimeLock_User());

							// make sure it is set
							if (!BuddyPreferences.isTimeLock_User()) {

								BuddyPreferences.setTimeLock_User(true);

								LOG.debug("getUserTimeLock-SrRequ isTimeLock_User() : "
										+ BuddyPreferences.isTimeLock_User());
							}

							// The bad-student mark is cleared only when sign-out lock is on and
							// the device admin check passes as well.
							if (BuddyPreferences.isBadStudent()) {

								if (BuddyPreferences.isLock_SignOut()) {

									if (AdminReceiver.isUserAdmin()) {

										BuddyPreferences.setBadStudent(false);
									}
								}
							}

							// This counts only responses parsed all the way through; every error
							// path leaves it unchanged.
							timeServerCallCount++;

						} catch (NullPointerException ne) {

							tmUrlResult = "";

							setTimeLockUpdated(false);

							LOG.error(
									"getUserTimeLock-SrRequ NullPointerException getCause() : "
									+ ne.getCause());
							LOG.error(
									"getUserTimeLock-SrRequ NullPointerException getMessage() : "
									+ ne.getMessage());
							LOG.error(
									"getUserTimeLock-SrRequ NullPointerException : ",
									ne);

						} catch (IOException e) {

							tmUrlResult = "";

							setTimeLockUpdated(false);
							LOG.error(
									"getUserTimeLock-SrRequ IOException getCause() : "
									+ e.getCause());
							LOG.error(
									"getUserTimeLock-SrRequ IOException getMessage() : "
									+ e.getMessage());
							LOG.error(
									"getUserTimeLock-SrRequ IOException : " + e);

						} catch (JSONException e) {
							tmUrlResult = "";

							setTimeLockUpdated(false);

							LOG.error(
									"getUserTimeLock-SrRequ JSONException getCause() : "
									+ e.getCause());
							LOG.error(
									"getUserTimeLock-SrRequ JSONException getMessage() : "
									+ e.getMessage());

							LOG.error(
									"getUserTimeLock-SrRequ JSONException  : "
									+ e);

						}

					}

				}

				@Override
				public void onFailure(Request arg0, IOException arg1) {

					LOG.warn("getUserTimeLock onFailure!!!");

					tmUrlResult = "";

					setTimeLockUpdated(false);

					LOG.warn("getUserTimeLockFailure Cause : " + arg1.getCause());
					LOG.warn("getUserTimeLockFailure Message : "
							+ arg1.getMessage());
					LOG.warn("getUserTimeLockFailure : " + arg1);

				}
			});
			
			// enqueue returns before the request completes, so this reads the flag left by an
			// earlier response or by the failure paths, not the outcome of the call just queued.
			if (isTimeLockUpdated()) {

				mintTimeMngr.shallMintLock();
			}
		} else {
			// With no connection the timelock counts as not updated, and no request is made.
			setTimeLockUpdated(false);
		}

		LOG.trace("getUserTimeLock ----END/FIN---- ");
	}

	/**
	 * Reports a lock state as path segments, for example ".../timerlocks/status/set/L1/U7/true/1".
	 * Values are inserted as they are, so the ids must already be valid in a URL path. Returns
	 * true only when the connection returned a non-null result; exceptions are logged and give
	 * false.
	 */
	public boolean sendLockStatus(String lockerId, String userId, boolean isLocked, int lockType) {

		// result is shared by all request methods, so it is reset to keep an earlier call's value
		// from being reported.
		result = null;// cleanup
		boolean success = false;
		url = BuddyPreferences.getNewBackEndUrl().concat("timerlocks/status/set/").concat(lockerId).concat("/")
				.concat(userId).concat("/").concat(String.valueOf(isLocked)).concat("/")
				.concat(String.valueOf(lockType));
		
		LOG.debug(String.format("sendLockStatus started, url: %s", url));
		try {
			
			result = GetHttpCon.executeAliveConnection(url);
		
		} catch (Exception e) {

			LOG.warn("failed to call server in sendLockStatus", e);
		}
		if (result != null)
			success = true;
			
		LOG.debug(String.format("sendLockStatus ended, result: %s", String.valueOf(success)));

		return success;
	}

	/**
	 * This is synchronized on the same instance as getTimeLock, so the two never run their request
	 * setup at the same time.
	 */
	public synchronized void getParentTimeLock() {
		LOG.debug("getParentTimeLock ++++START++++ ");
		LOG.debug("============================================================================");
		if (isAlive()) {

			String mParentTimeLockUrl = BuddyPreferences
					.getNewBackEndUrl()
					.concat(BuddyPreferences.getParentTimeLockUrl())
					.concat(BuddyPreferences.getUserID());

			String s = Build.VERSION.RELEASE;
			
			LOG.debug("getParentTimeLock deploy url : " + mParentTimeLockUrl);

			Request request = new Request.Builder().url(mParentTimeLockUrl)
					.get().build();

			srOkHttpClient.setConnectTimeout(60, TimeUnit.SECONDS); // connect
																	// timeout
			srOkHttpClient.setReadTimeout(30, TimeUnit.SECONDS); // socket
																	// timeout

			srOkHttpClient.newCall(request).enqueue(new Callback() {

				@Override
				public void onResponse(Response response) throws IOException {

					// An unsuccessful response leaves the stored parent lock flag as it was.
					if (!response.isSuccessful()) {
						LOG.warn("getParentTimeLock-SrRequ Error: !response.isSuccessful()");
						LOG.warn("getParentTimeLock-SrRequ Server Code: "
								+ response.code());
						LOG.warn("getParentTimeLock-SrRequ Server Message: "
								+ response.message());
					} else {

						try {

							LOG.trace("getParentTimeLock : response.isSuccessful() ? : "
									+ response.isSuccessful());

							parenttmUrlResult = response.body().string();

							LOG.debug("getParentTimeLock-SrRequ  parenttmUrlResult : "
									+ parenttmUrlResult);

							// id, objectName and objectId are required and only logged; a missing
							// one throws before the parent flag is written.
							JSONObject jsonToReturn = new JSONObject(parenttmUrlResult);

							LOG.debug("=================================================");
							LOG.debug("parenttmUrlResult-SrRequ jsonToReturn : "
									+ jsonToReturn);
							LOG.debug("========");

							String lockID = jsonToReturn.getString("id");
							LOG.debug("parenttmUrlResult- lockID : " + lockID);
							LOG.debug("========");

							boolean locked = jsonToReturn.getBoolean("locked");
							LOG.debug("parenttmUrlResult- locked : " + locked);
							LOG.debug("========");

							int lockType = jsonToReturn.getInt("lockType");
							LOG.debug("parenttmUrlResult- locked : "
									+ lockType);
							LOG.debug("========");

							String groupName = jsonToReturn
									.getString("objectName");
							LOG.debug("parenttmUrlResult- groupName : "
									+ groupName);
							LOG.debug("========");

							int groupID = jsonToReturn.getInt("objectId");
							LOG.debug("parenttmUrlResult- groupID : " + groupID);
							LOG.debug("========");

							// The parent lock applies only when locked is true and lockType is 1;
							// any other combination clears it.
							if (locked == true && lockType == 1) {

								BuddyPreferences.setTime_lock_FromParent(true);

							} else {

								BuddyPreferences.setTime_lock_FromParent(false);
							}

							LOG.debug("parenttmUrlResult- ParentLockStatus : "
									+ BuddyPreferences.isTime_lock_FromParent());
							LOG.debug("========");

						} catch (NullPointerException ne) {

							parenttmUrlResult = "";

							LOG.error(
									"getParentTimeLock-SrRequ NullPointerException getCause() : "
									+ ne.getCause());
							LOG.error(
									"getParentTimeLock-SrRequ NullPointerException getMessage() : "
									+ ne.getMessage());
							LOG.error(
									"getParentTimeLock-SrRequ NullPointerException : ",
									ne);

						} catch (IOException e) {

							parenttmUrlResult = "";

							LOG.error(
									"getParentTimeLock-SrRequ IOException getCause() : "
									+ e.getCause());
							LOG.error(
									"getParentTimeLock-SrRequ IOException getMessage() : "
									+ e.getMessage());
							LOG.error(
									"getParentTimeLock-SrRequ IOException : " + e);

						} catch (JSONException e) {
							parenttmUrlResult = "";

							LOG.error(
									"getParentTimeLock-SrRequ JSONException getCause() : "
									+ e.getCause());
							LOG.error(
									"getParentTimeLock-SrRequ JSONException getMessage() : "
									+ e.getMessage());

							LOG.error(
									"getParentTimeLock-SrRequ JSONException  : "
									+ e);

						}

					}

				}

				@Override
				public void onFailure(Request arg0, IOException arg1) {

					LOG.warn("getUserTimeLock onFailure!!!");

					parenttmUrlResult = "";

					LOG.warn("getParentTimeLock Cause : " + arg1.getCause());
					LOG.warn("getParentTimeLock Message : " + arg1.getMessage());
					LOG.warn("getParentTimeLock : " + arg1);

				}
			});
		} else {

			LOG.warn("Failed to get ParentTimeLock - Server !isAlive()");
		}

		LOG.trace("getParentTimeLock ----END/FIN---- ");

	}

	/**
	 * Posts the status as path segments under the base URL. It returns null if the call throws,
	 * and otherwise whatever the connection returned.
	 */
	public String changeAssignmentStatus(String userId, String contentId, String status) {
		try {
			result = null;// cleanup
			url = BuddyPreferences.getBaseURL().concat("api/annotations/SaveUserAssignment/").concat(userId).concat("/")
					.concat(contentId).concat("/").concat(status);
			LOG.trace(String.format("changeAssignmentStatus started, url: %s", url));
			result = dc.excutePostConn(url);
			LOG.trace(String.format("changeAssignmentStatus ended, result: %s", result));
		} catch (Exception e) {
			LOG.warn("warning", e);
		}
		return result;
	}

	/**
	 * This is a GET on the same path layout without the status segment. It returns null on any
	 * exception.
	 */
	public String getAssignmentStatus(String userId, String contentId) {
		try {
			result = null;// cleanup
			url = BuddyPreferences.getBaseURL().concat("api/annotations/GetUserAssignmentStatus/").concat(userId).concat("/")
					.concat(contentId);
			LOG.trace(String.format("getAssignmentStatus started, url: %s", url));
			result = GetHttpCon.executeAliveConnection(url);
			LOG.trace(String.format("getAssignmentStatus ended, result: %s", result));
		} catch (Exception e) {
			LOG.warn("warning", e);
		}
		return result;
	}

	/**
	 * Posts a body such as {"userId": <stored user id>, "contentId": "<contentId>"}. It returns
	 * null when building the JSON or the post throws.
	 */
	public String sendDownloadContentReport(String contentId) {
		JSONObject json = new JSONObject();
		try {
			result = null;// cleanup
			url = BuddyPreferences.getBaseURL().concat("api/Contents/UserDownloadeContent");
			LOG.trace(String.format("sendDownloadContentReport started, url: %s", url));
			json.put("userId", BuddyPreferences.getUserID());
			json.put("contentId", contentId);
			result = PostHttpCon.executeJSONHttpPost(json, url);
			LOG.info(String.format("sendDownloadContentReport ended, result: %s", result));
		} catch (Exception e) {
			LOG.warn("warning", e);
		}
		return result;
	}

}
