package com.CalviTia.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's settings and state, kept in one SharedPreferences file behind static getters and
 * setters. Building an instance (the Application does it first) opens the file; every member is
 * static, so instances only serve as a handle. String getters answer "" when a key is unset.
 *
 * The hosts the app talks to (REST base URL, new back end, XMPP, mail, time server, connectivity
 * probe) are settings too. Their defaults point at this machine; a test or a deployment changes
 * them with the setters.
 */
public class BuddyPreferences {

	private static final Logger LOG = LoggerFactory.getLogger(BuddyPreferences.class);

	private static final String PREFS_NAME = "BuddyPreferences";

	/** Every HTTP default lives under this one local address. */
	private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/";

	private static SharedPreferences prefs;

	/** Android hands back the same store for the same file, so each construction is cheap. */
	public BuddyPreferences(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// ------------------------------------------------------------------ storage helpers

	private static String getString(String key) {
		return prefs.getString(key, "");
	}

	private static String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	private static void putString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	private static int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	private static void putInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	private static long getLong(String key) {
		return prefs.getLong(key, 0L);
	}

	private static void putLong(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}

	private static boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

	private static void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	/** Lists are kept as a JSON array of strings. */
	private static ArrayList<String> getList(String key) {
		ArrayList<String> list = new ArrayList<String>();
		String stored = getString(key);
		if (stored.isEmpty()) {
			return list;
		}
		try {
			JSONArray array = new JSONArray(stored);
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		} catch (JSONException e) {
			LOG.warn("Bad list stored under " + key, e);
		}
		return list;
	}

	private static void putList(String key, ArrayList<String> list) {
		JSONArray array = new JSONArray();
		if (list != null) {
			for (String item : list) {
				array.put(item);
			}
		}
		putString(key, array.toString());
	}

	/** Keys that belong to the device or its configuration, not to the user: clearPrefs keeps them. */
	private static final String[] DEVICE_KEYS = { "UuID", "CloudId", "BaseURL", "NewBackEndUrl", "XmppHost",
			"XmppPort", "XmppServiceName", "MailHost", "MailPort", "TimeServerHost", "TimeServerPort", "PingHost",
			"ConnectivityCheckUrl", "ConnectivityFallbackUrl" };

	/**
	 * Wipes the account and its state. The device UUID, the push cloud id and the configured hosts
	 * belong to the device, not the user, so they survive.
	 */
	public static void clearPrefs() {
		Map<String, ?> all = prefs.getAll();
		SharedPreferences.Editor editor = prefs.edit().clear();
		for (String key : DEVICE_KEYS) {
			Object value = all.get(key);
			if (value instanceof String) {
				editor.putString(key, (String) value);
			} else if (value instanceof Integer) {
				editor.putInt(key, (Integer) value);
			}
		}
		editor.commit();
	}

	// ------------------------------------------------------------------ hosts and paths

	public static String getBaseURL() {
		return getString("BaseURL", DEFAULT_BASE_URL);
	}

	public static void setBaseURL(String baseURL) {
		putString("BaseURL", baseURL);
	}

	/** Follows the base URL unless set on its own. */
	public static String getNewBackEndUrl() {
		return getString("NewBackEndUrl", getBaseURL() + "new/");
	}

	/** Paths under the new back end; callers append the group or user id. */
	public static String getTimeLockUrl() {
		return getString("TimeLockUrl", "timerlocks/group/");
	}

	public static String getParentTimeLockUrl() {
		return getString("ParentTimeLockUrl", "timerlocks/parent/");
	}

	/** Upload paths under the new back end; callers append "/userId/spaceId/contentId". */
	public static String getNewUploadSessionURL() {
		return getString("NewUploadSessionURL", "uploads/session");
	}

	public static String getNewUploadResumeInfoURL() {
		return getString("NewUploadResumeInfoURL", "uploads/resumeinfo");
	}

	public static String getNewUploadCommitURL() {
		return getString("NewUploadCommitURL", "uploads/commit");
	}

	public static String getNewUploadURL() {
		return getString("NewUploadURL", "uploads/chunk");
	}

	/** Milliseconds, as text: the HTTP classes parse it. */
	public static String getConnectionTimeOut() {
		return getString("ConnectionTimeOut", "30000");
	}

	public static String getSoTimeOut() {
		return getString("SoTimeOut", "60000");
	}

	public static String getXmppHost() {
		return getString("XmppHost", "127.0.0.1");
	}

	public static int getXmppPort() {
		return getInt("XmppPort", 5222);
	}

	/** The XMPP domain users and rooms belong to. */
	public static String getXmppServiceName() {
		return getString("XmppServiceName", "localhost");
	}

	public static String getMailHost() {
		return getString("MailHost", "127.0.0.1");
	}

	public static void setMailHost(String host) {
		putString("MailHost", host);
	}

	public static int getMailPort() {
		return getInt("MailPort", 25);
	}

	public static void setMailPort(int port) {
		putInt("MailPort", port);
	}

	/** The internet clock (RFC 868 time protocol). */
	public static String getTimeServerHost() {
		return getString("TimeServerHost", "127.0.0.1");
	}

	public static void setTimeServerHost(String host) {
		putString("TimeServerHost", host);
	}

	public static int getTimeServerPort() {
		return getInt("TimeServerPort", 37);
	}

	public static void setTimeServerPort(int port) {
		putInt("TimeServerPort", port);
	}

	/** Host the connectivity probe pings. */
	public static String getPingHost() {
		return getString("PingHost", "127.0.0.1");
	}

	/** Answers 204 with an empty body when online; follows the base URL unless set. */
	public static String getConnectivityCheckUrl() {
		return getString("ConnectivityCheckUrl", getBaseURL() + "generate_204");
	}

	/** Second probe when the first fails; follows the base URL unless set. */
	public static String getConnectivityFallbackUrl() {
		return getString("ConnectivityFallbackUrl", getBaseURL());
	}

	/** Folder of the log file, ending in "/". */
	public static String getLogFilePath() {
		return getString("LogFilePath",
				Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mint/");
	}

	/**
	 * AES.eString of the master admin password. Unset, it is "-", which eString never answers
	 * (it answers hex digits, or "" on failure), so no password unlocks until one is stored.
	 */
	public static String getMasterPassword() {
		return getString("MasterPassword", "-");
	}

	// ------------------------------------------------------------------ account

	public static String getUserName() {
		return getString("UserName");
	}

	public static void setUserName(String userName) {
		putString("UserName", userName);
	}

	public static String getPassword() {
		return getString("Password");
	}

	public static void setPassword(String password) {
		putString("Password", password);
	}

	public static String getUserID() {
		return getString("UserID");
	}

	public static void setUserID(String userID) {
		putString("UserID", userID);
	}

	public static String getUserEmail() {
		return getString("UserEmail");
	}

	public static void setUserEmail(String userEmail) {
		putString("UserEmail", userEmail);
	}

	public static String getFirstName() {
		return getString("FirstName");
	}

	public static void setFirstName(String firstName) {
		putString("FirstName", firstName);
	}

	public static String getLastName() {
		return getString("LastName");
	}

	public static void setLastName(String lastName) {
		putString("LastName", lastName);
	}

	/** First and last name; the user name when both are empty. */
	public static String getDisplayName() {
		String name = (getFirstName() + " " + getLastName()).trim();
		return name.isEmpty() ? getUserName() : name;
	}

	public static String getUserClass() {
		return getString("UserClass");
	}

	public static void setUserClass(String userClass) {
		putString("UserClass", userClass);
	}

	public static String getUserSchool() {
		return getString("UserSchool");
	}

	public static void setUserSchool(String userSchool) {
		putString("UserSchool", userSchool);
	}

	public static String getGroupName() {
		return getString("GroupName");
	}

	public static void setGroupName(String groupName) {
		putString("GroupName", groupName);
	}

	public static int getGroupId() {
		return getInt("GroupId", 0);
	}

	public static void setGroupId(int groupId) {
		putInt("GroupId", groupId);
	}

	/** "1" teacher, "2" student, "" unknown. */
	public static String getGroupType() {
		return getString("GroupType");
	}

	public static void setGroupType(String groupType) {
		putString("GroupType", groupType);
	}

	public static String getUserCountryCode() {
		return getString("UserCountryCode");
	}

	public static void setUserCountryCode(String countryCode) {
		putString("UserCountryCode", countryCode);
	}

	public static String getPinCode() {
		return getString("PinCode");
	}

	public static void setPinCode(String pinCode) {
		putString("PinCode", pinCode);
	}

	public static String getUuID() {
		return getString("UuID");
	}

	public static void setUuID(String uuid) {
		putString("UuID", uuid);
	}

	public static String getCloudId() {
		return getString("CloudId");
	}

	public static void setCloudId(String cloudId) {
		putString("CloudId", cloudId);
	}

	/** The advertising id; nothing stores one, so it is "". */
	public static String getAaID() {
		return getString("AaID");
	}

	/** "en", "tr" or "ar". */
	public static String getLocale() {
		return getString("Locale");
	}

	public static void setLocale(String locale) {
		putString("Locale", locale);
	}

	public static String getTempGender() {
		return getString("TempGender");
	}

	public static void setTempGender(String gender) {
		putString("TempGender", gender);
	}

	public static String getTempSchool() {
		return getString("TempSchool");
	}

	public static void setTempSchool(String school) {
		putString("TempSchool", school);
	}

	public static void setUserImagePath(String path) {
		putString("UserImagePath", path);
	}

	// ------------------------------------------------------------------ licence

	public static String getLicenseType() {
		return getString("LicenseType");
	}

	public static void setLicenseType(String licenseType) {
		putString("LicenseType", licenseType);
	}

	public static String getExpiresOn() {
		return getString("ExpiresOn");
	}

	public static void setExpiresOn(String expiresOn) {
		putString("ExpiresOn", expiresOn);
	}

	public static int getTrialDaysLeft() {
		return getInt("TrialDaysLeft", 0);
	}

	public static void setTrialDaysLeft(int days) {
		putInt("TrialDaysLeft", days);
	}

	/** Epoch milliseconds of the last licence reading. */
	public static long getTrialTimeStamp() {
		return getLong("TrialTimeStamp");
	}

	public static void setTrialTimeStamp(long timeStamp) {
		putLong("TrialTimeStamp", timeStamp);
	}

	public static boolean isLicenseValid() {
		return getBoolean("LicenseValid");
	}

	public static void setLicenseValid(boolean valid) {
		putBoolean("LicenseValid", valid);
	}

	public static int getPlayStoreVersionCode() {
		return getInt("PlayStoreVersionCode", 0);
	}

	public static void setPlayStoreVersionCode(int versionCode) {
		putInt("PlayStoreVersionCode", versionCode);
	}

	// ------------------------------------------------------------------ admin and locks

	public static String getGroupAdminPassword() {
		return getString("GroupAdminPassword");
	}

	public static void setGroupAdminPassword(String password) {
		putString("GroupAdminPassword", password);
	}

	/** Which admin unlocked the device ("Master Admin", "Group Admin"), "" for none. */
	public static void setDevice_admin_present(String admin) {
		putString("Device_admin_present", admin);
	}

	public static boolean isDevice_admin() {
		return !getString("Device_admin_present").isEmpty();
	}

	public static boolean isDeviceControlStatus() {
		return getBoolean("DeviceControlStatus");
	}

	public static void setDeviceControlStatus(boolean status) {
		putBoolean("DeviceControlStatus", status);
	}

	public static boolean isMainActivityRunning() {
		return getBoolean("MainActivityRunning");
	}

	public static void setMainActivityRunning(boolean running) {
		putBoolean("MainActivityRunning", running);
	}

	public static boolean isBadStudent() {
		return getBoolean("BadStudent");
	}

	public static void setBadStudent(boolean badStudent) {
		putBoolean("BadStudent", badStudent);
	}

	public static boolean isLock_SignOut() {
		return getBoolean("Lock_SignOut");
	}

	public static void setLock_SignOut(boolean lock) {
		putBoolean("Lock_SignOut", lock);
	}

	public static boolean isLock_Messaging_Send() {
		return getBoolean("Lock_Messaging_Send");
	}

	public static void setLock_Messaging_Send(boolean lock) {
		putBoolean("Lock_Messaging_Send", lock);
	}

	public static boolean isLock_Session_AutoAccept() {
		return getBoolean("Lock_Session_AutoAccept");
	}

	public static void setLock_Session_AutoAccept(boolean lock) {
		putBoolean("Lock_Session_AutoAccept", lock);
	}

	public static boolean isLock_Session_Create() {
		return getBoolean("Lock_Session_Create");
	}

	public static void setLock_Session_Create(boolean lock) {
		putBoolean("Lock_Session_Create", lock);
	}

	public static boolean isLock_Space_Create() {
		return getBoolean("Lock_Space_Create");
	}

	public static void setLock_Space_Create(boolean lock) {
		putBoolean("Lock_Space_Create", lock);
	}

	public static boolean isLock_Space_Share() {
		return getBoolean("Lock_Space_Share");
	}

	public static void setLock_Space_Share(boolean lock) {
		putBoolean("Lock_Space_Share", lock);
	}

	public static boolean isLockSound() {
		return getBoolean("LockSound");
	}

	public static void setLockSound(boolean lock) {
		putBoolean("LockSound", lock);
	}

	public static boolean isTimeLock_User() {
		return getBoolean("TimeLock_User");
	}

	public static void setTimeLock_User(boolean timeLockUser) {
		putBoolean("TimeLock_User", timeLockUser);
	}

	public static boolean isTime_lock_FromParent() {
		return getBoolean("Time_lock_FromParent");
	}

	public static void setTime_lock_FromParent(boolean fromParent) {
		putBoolean("Time_lock_FromParent", fromParent);
	}

	public static String getParentId() {
		return getString("ParentId");
	}

	public static void setParentId(String parentId) {
		putString("ParentId", parentId);
	}

	public static void setTimeLock_Calibrate(boolean calibrate) {
		putBoolean("TimeLock_Calibrate", calibrate);
	}

	public static boolean isTimeLock_day_MON() {
		return getBoolean("TimeLock_day_MON");
	}

	public static void setTimeLock_day_MON(boolean locked) {
		putBoolean("TimeLock_day_MON", locked);
	}

	public static boolean isTimeLock_day_TUS() {
		return getBoolean("TimeLock_day_TUS");
	}

	public static void setTimeLock_day_TUS(boolean locked) {
		putBoolean("TimeLock_day_TUS", locked);
	}

	public static boolean isTimeLock_day_WED() {
		return getBoolean("TimeLock_day_WED");
	}

	public static void setTimeLock_day_WED(boolean locked) {
		putBoolean("TimeLock_day_WED", locked);
	}

	public static boolean isTimeLock_day_THS() {
		return getBoolean("TimeLock_day_THS");
	}

	public static void setTimeLock_day_THS(boolean locked) {
		putBoolean("TimeLock_day_THS", locked);
	}

	public static boolean isTimeLock_day_FRI() {
		return getBoolean("TimeLock_day_FRI");
	}

	public static void setTimeLock_day_FRI(boolean locked) {
		putBoolean("TimeLock_day_FRI", locked);
	}

	public static boolean isTimeLock_day_SAT() {
		return getBoolean("TimeLock_day_SAT");
	}

	public static void setTimeLock_day_SAT(boolean locked) {
		putBoolean("TimeLock_day_SAT", locked);
	}

	public static boolean isTimeLock_day_SUN() {
		return getBoolean("TimeLock_day_SUN");
	}

	public static void setTimeLock_day_SUN(boolean locked) {
		putBoolean("TimeLock_day_SUN", locked);
	}

	public static int getTimeLock_Lock_Hours() {
		return getInt("TimeLock_Lock_Hours", 0);
	}

	public static void setTimeLock_Lock_Hours(int hours) {
		putInt("TimeLock_Lock_Hours", hours);
	}

	public static int getTimeLock_Lock_Minutes() {
		return getInt("TimeLock_Lock_Minutes", 0);
	}

	public static void setTimeLock_Lock_Minutes(int minutes) {
		putInt("TimeLock_Lock_Minutes", minutes);
	}

	public static int getTimeLock_Release_Hours() {
		return getInt("TimeLock_Release_Hours", 0);
	}

	public static void setTimeLock_Release_Hours(int hours) {
		putInt("TimeLock_Release_Hours", hours);
	}

	public static int getTimeLock_Release_Minutes() {
		return getInt("TimeLock_Release_Minutes", 0);
	}

	public static void setTimeLock_Release_Minutes(int minutes) {
		putInt("TimeLock_Release_Minutes", minutes);
	}

	public static int getTimeLock_DailyUpdate_Hours() {
		return getInt("TimeLock_DailyUpdate_Hours", 0);
	}

	public static void setTimeLock_DailyUpdate_Hours(int hours) {
		putInt("TimeLock_DailyUpdate_Hours", hours);
	}

	public static int getTimeLock_DailyUpdate_Minutes() {
		return getInt("TimeLock_DailyUpdate_Minutes", 0);
	}

	public static void setTimeLock_DailyUpdate_Minutes(int minutes) {
		putInt("TimeLock_DailyUpdate_Minutes", minutes);
	}

	// ------------------------------------------------------------------ clocks (epoch ms)

	public static long getTime_Device_Boot() {
		return getLong("Time_Device_Boot");
	}

	public static void setTime_Device_Boot(long time) {
		putLong("Time_Device_Boot", time);
	}

	public static long getTime_Device_Shutdown() {
		return getLong("Time_Device_Shutdown");
	}

	public static void setTime_Device_Shutdown(long time) {
		putLong("Time_Device_Shutdown", time);
	}

	public static long getServerUTC() {
		return getLong("ServerUTC");
	}

	public static void setServerUTC(long time) {
		putLong("ServerUTC", time);
	}

	public static long getServerUTC_Latest_DailyUpdate() {
		return getLong("ServerUTC_Latest_DailyUpdate");
	}

	public static void setServerUTC_Latest_DailyUpdate(long time) {
		putLong("ServerUTC_Latest_DailyUpdate", time);
	}

	public static long getNetCalMills() {
		return getLong("NetCalMills");
	}

	public static void setNetCalMills(long time) {
		putLong("NetCalMills", time);
	}

	public static long getNetUTC_Latest_DailyUpdate() {
		return getLong("NetUTC_Latest_DailyUpdate");
	}

	public static void setNetUTC_Latest_DailyUpdate(long time) {
		putLong("NetUTC_Latest_DailyUpdate", time);
	}

	public static void setUserCalendar(long time) {
		putLong("UserCalendar", time);
	}

	// ------------------------------------------------------------------ spaces and content

	public static String getDefaultSpaceID() {
		return getString("DefaultSpaceID");
	}

	public static void setDefaultSpaceID(String id) {
		putString("DefaultSpaceID", id);
	}

	public static String getMySpacesId() {
		return getString("MySpacesId");
	}

	public static void setMySpacesId(String id) {
		putString("MySpacesId", id);
	}

	public static String getSharedWithMeId() {
		return getString("SharedWithMeId");
	}

	public static void setSharedWithMeId(String id) {
		putString("SharedWithMeId", id);
	}

	public static String getSpaceCurrentTab() {
		return getString("SpaceCurrentTab");
	}

	public static void setSpaceCurrentTab(String tab) {
		putString("SpaceCurrentTab", tab);
	}

	/** The quiz being edited or taken, as JSON. */
	public static String getCurrentQuiz() {
		return getString("CurrentQuiz");
	}

	public static void setCurrentQuiz(String quizJson) {
		putString("CurrentQuiz", quizJson);
	}

	public static int getNoSpacesInServer() {
		return getInt("NoSpacesInServer", 0);
	}

	public static void setNoSpacesInServer(int number) {
		putInt("NoSpacesInServer", number);
	}

	public static int getNewAnnouncementsCounter() {
		return getInt("NewAnnouncementsCounter", 0);
	}

	public static void setNewAnnouncementsCounter(int counter) {
		putInt("NewAnnouncementsCounter", counter);
	}

	public static int getNewPMCounter() {
		return getInt("NewPMCounter", 0);
	}

	public static void setNewPMCounter(int counter) {
		putInt("NewPMCounter", counter);
	}

	public static ArrayList<String> getDeletedContents() {
		return getList("DeletedContents");
	}

	public static void setDeletedContents(ArrayList<String> deletedContents) {
		putList("DeletedContents", deletedContents);
	}

	public static ArrayList<String> getDeletedSpaces() {
		return getList("DeletedSpaces");
	}

	public static void setDeletedSpaces(ArrayList<String> deletedSpaces) {
		putList("DeletedSpaces", deletedSpaces);
	}

	/** The content now open: its server id, its space-content id and when it was opened. */
	public static void setCurrentContentData(String serverContentId, String spaceContentId, String openedAt) {
		prefs.edit().putString("CurrentContentServerId", serverContentId)
				.putString("CurrentContentSpaceContentId", spaceContentId)
				.putString("CurrentContentOpenedAt", openedAt).commit();
	}

	// Annotation colours and size are written as "setAnnotions..." and read as
	// "getAnnotations..."; both spellings share one key.

	public static int getAnnotationsRedColor() {
		return getInt("AnnotationsRedColor", 0);
	}

	public static void setAnnotionsRedColor(int red) {
		putInt("AnnotationsRedColor", red);
	}

	public static int getAnnotationsGreenColor() {
		return getInt("AnnotationsGreenColor", 0);
	}

	public static void setAnnotionsGreenColor(int green) {
		putInt("AnnotationsGreenColor", green);
	}

	public static int getAnnotationsBlueColor() {
		return getInt("AnnotationsBlueColor", 0);
	}

	public static void setAnnotionsBlueColor(int blue) {
		putInt("AnnotationsBlueColor", blue);
	}

	public static int getAnnotationsChosenFontSize() {
		return getInt("AnnotationsChosenFontSize", 0);
	}

	public static void setAnnotionsChosenFontSize(int size) {
		putInt("AnnotationsChosenFontSize", size);
	}

	// ------------------------------------------------------------------ upload resume

	public static String getPausedUploadToken() {
		return getString("PausedUploadToken");
	}

	public static void setPausedUploadToken(String token) {
		putString("PausedUploadToken", token);
	}

	public static String getPausedFileName() {
		return getString("PausedFileName");
	}

	public static void setPausedFileName(String name) {
		putString("PausedFileName", name);
	}

	public static String getPausedFileLocalPath() {
		return getString("PausedFileLocalPath");
	}

	public static void setPausedFileLocalPath(String path) {
		putString("PausedFileLocalPath", path);
	}

	public static String getPausedFileLocalContentId() {
		return getString("PausedFileLocalContentId");
	}

	public static void setPausedFileLocalContentId(String id) {
		putString("PausedFileLocalContentId", id);
	}

	public static String getPausedChunkNumber() {
		return getString("PausedChunkNumber");
	}

	public static void setPausedChunkNumber(String number) {
		putString("PausedChunkNumber", number);
	}

	public static String getUploadedChunkCheckSum() {
		return getString("UploadedChunkCheckSum");
	}

	public static void setUploadedChunkCheckSum(String checkSum) {
		putString("UploadedChunkCheckSum", checkSum);
	}

	public static String getUploadedChunkSize() {
		return getString("UploadedChunkSize");
	}

	public static void setUploadedChunkSize(String size) {
		putString("UploadedChunkSize", size);
	}

	public static String getUploadedFileCheckSum() {
		return getString("UploadedFileCheckSum");
	}

	public static void setUploadedFileCheckSum(String checkSum) {
		putString("UploadedFileCheckSum", checkSum);
	}

	/** "uploading", "paused", "done", "failed", "cancel" or "". */
	public static String getUploadedFileStatus() {
		return getString("UploadedFileStatus");
	}

	public static void setUploadedFileStatus(String status) {
		putString("UploadedFileStatus", status);
	}

	public static String getUploadedContent_ParentSpace_ServerSpaceId() {
		return getString("UploadedContent_ParentSpace_ServerSpaceId");
	}

	public static void setUploadedContent_ParentSpace_ServerSpaceId(String id) {
		putString("UploadedContent_ParentSpace_ServerSpaceId", id);
	}

	public static String getNewUploadContentID() {
		return getString("NewUploadContentID");
	}

	public static void setNewUploadContentID(String id) {
		putString("NewUploadContentID", id);
	}

	public static int getUploadedParts() {
		return getInt("UploadedParts", 0);
	}

	public static void setUploadedParts(int parts) {
		putInt("UploadedParts", parts);
	}

	public static int getLastchunkId() {
		return getInt("LastchunkId", 0);
	}

	public static void setLastchunkId(int id) {
		putInt("LastchunkId", id);
	}

	public static long getTotalFileLength() {
		return getLong("TotalFileLength");
	}

	public static void setTotalFileLength(long length) {
		putLong("TotalFileLength", length);
	}
}
