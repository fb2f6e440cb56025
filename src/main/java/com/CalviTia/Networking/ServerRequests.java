package com.CalviTia.Networking;

import android.content.Context;
import android.os.AsyncTask;
import com.CalviTia.DeviceControl.Time.MintTimeManager;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.User;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.DeviceUuidFactory;
import com.CalviTia.Utils.MintTimeUtils;
import com.CalviTia.Utils.NewUploadUtils;
import com.CalviTia.Wrappers.SpaceWrapper;
import com.CalviTia.Wrappers.UsersWrapper;
import com.squareup.okhttp.OkHttpClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.time.TimeTCPClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerRequests {

	static boolean MintServerAlivelock;
	private static Date dateTCP;
	private static boolean gettingInternetClock;
	static String lastchunckuploaded;
	static BufferedInputStream stream;
	private static boolean timeLockUpdated;
	private static final String TAG = ServerRequests.class.getName();
	public static Object timeCallLocker = new Object();
	public static Object InternetClockLocker = new Object();
	public static int timeServerCallCount = 0;
	static int uploadedParts = 0;
	static String file_localPath = "";
	private static long timeTCP = 0L;
	private static boolean InternetClockChecked = false;
	private int chunkSize;
	RandomAccessFile file;
	private boolean mintServerAlive;
	File tempfile;
	private TimeTCPClient timeTCPclient;
	protected final char[] hexArray = "0123456789ABCDEF".toCharArray();
	final Logger LOG = LoggerFactory.getLogger(TAG);
	public boolean verifyLock = false;
	boolean commitAllPartUploadSafely = false;
	boolean deletfile = false;
	boolean verifyUpload = false;
	boolean lock = false;
	double mathCeil = 0.0;
	int ChnkSze = 0;
	int lastchunkId = 0;
	int mChunkNumber = 1;
	int mChnkNmbr = 0;
	int pieces = 0;
	int retryUpload = 1;
	long total = 0L;
	long spaceProgress = 0L;
	long remainingLength = 0L;
	long progress = 0L;
	long length = 0L;
	long noOfBytesSent = 0L;
	long noOfSpaceBytesSent = 0L;
	boolean liveServer = false;
	String mUploadSessionId = "";
	String file_uploadToken = "";
	String file_chunkNumber = "";
	String file_checkSum = "";
	String commitReturn = "";
	String chunk_checkSum = "";
	String file_name = "";
	String resultInternal = "";
	String resultRetryInternal = "";
	String sByts = "";
	/**
	 * Evaluated once when the object is built, while length is 0. It holds "0" and does not follow
	 * later changes to length.
	 */
	String lngth = String.valueOf(length);
	String multipart = "multipart";
	private boolean resumeChunk = false;
	private boolean destroyUpload = false;
	private boolean verifyUploadInProgress = false;
	private boolean uploadedCorrectlty = false;
	private boolean uploadInProgress = false;
	private long nextProgressValue = 0L;
	private String tmUrlResult = "";
	private String parenttmUrlResult = "";
	private double nextDownloadProgress = 0.0;

	private Context ctx;
	File uploadDirectory;
	byte[] buffer;
	private Navigator nav;
	private FileManager fm;
	static OkHttpClient srOkHttpClient = new OkHttpClient();
	private DigestHttpCon dc;
	DeviceUuidFactory uid;
	private MintTimeUtils mintTimeUtils;
	private MintTimeManager mintTimeMngr;
	NewServerRequests nSr;

	NewUploadUtils newUpUtils;

	Content content;

	/**
	 * Navigator, FileManager, DigestHttpCon, NewServerRequests and NewUploadUtils come from
	 * getInstance calls. The uuid factory, time helpers and content are created new for each
	 * instance.
	 */
	public ServerRequests(Context context) {
		this.ctx = context;
		nav = Navigator.getInstance(ctx);
		fm = FileManager.getInstance(nav, ctx);
		dc = DigestHttpCon.getInstance(ctx);
		uid = new DeviceUuidFactory(ctx);
		mintTimeUtils = new MintTimeUtils();
		mintTimeMngr = new MintTimeManager();
		nSr = NewServerRequests.getNewServerRequestsInstance(context);
		newUpUtils = NewUploadUtils.getInstance(ctx);
		content = new Content();
	}

	/*byte[]를 하나의 항목으로 ZIP 압축해 byte[]로 돌려주는 함수*/
	public static byte[] zipBytes(String filename, byte[] input) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(baos);
		ZipEntry entry = new ZipEntry(filename);
		// Records the uncompressed size in the entry header. The input is written whole as a
		// single entry, so the archive always holds exactly one file.
		entry.setSize(input.length);
		zos.putNextEntry(entry);
		zos.write(input);
		zos.closeEntry();
		// close() writes the zip central directory. toByteArray must come after it or the archive
		// is truncated.
		zos.close();
		return baos.toByteArray();
	}

	/**
	 * Process-wide holders shared by all instances. The accessors do no locking of their own.
	 */
	static private AsyncTask<Void, Void, Void> timeLockcheckAsync = null;

	public static AsyncTask<Void, Void, Void> getTimeLockcheckAsync() {
		return timeLockcheckAsync;
	}

	public static void setTimeLockcheckAsync(AsyncTask<Void, Void, Void> timeLockcheckAsync) {
		ServerRequests.timeLockcheckAsync = timeLockcheckAsync;
	}

	private static AsyncTask<Void, Void, Void> internetClockAsync = null;

	public static AsyncTask<Void, Void, Void> getInternetClockAsync() {
		return internetClockAsync;
	}

	public static void setInternetClockAsync(AsyncTask<Void, Void, Void> internetClockAsync) {
		ServerRequests.internetClockAsync = internetClockAsync;
	}

	private static Date internetDate = null;

	public static Date getInternetDate() {
		return internetDate;
	}

	public static void setInternetDate(Date date) {
		ServerRequests.internetDate = date;
	}

	private static long internetTime = 0;

	public static long getInternetTime() {
		return internetTime;
	}

	public static void setInternetTime(long newInternetTime) {
		ServerRequests.internetTime = newInternetTime;
	}

	private static int latestCheck_Minute = 0;

	public static int getLatestCheck_Minute() {
		return latestCheck_Minute;
	}

	public static void setLatestCheck_Minute(int newlatestCheck_Minute) {
		ServerRequests.latestCheck_Minute = newlatestCheck_Minute;
	}

	/**
	 * Every request method overwrites these fields. They only ever hold the values of the most
	 * recent call on this instance.
	 */
	private String url;
	private String result = null;

	public String signUpWithPinCode(String pinCode, String UUid, String orgName) {
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/Users/SignUpWithPinCode");
		LOG.trace(String.format("signUpWithPinCode started, url: %s", url));
		JSONObject json = new JSONObject();
		try {
			json.put("PinCode", pinCode);
			json.put("OrganizationName", orgName);
			json.put("DeviceUUID", UUid);
			result = PostHttpCon.executeJSONHttpPost(json, url);
			LOG.debug(String.format("json: %s", json.toString()));
		} catch (Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("ended, result: %s", result));
		return result;
	}

	public String createUserProfile(String firstName, String lastName, String username, String password, String mail,
			String UUid, int groupId, String pinCode) {
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/Users/CreateUserProfile");
		// Only spaces in the URL are encoded. Other characters pass through as they are.
		url = url.replaceAll(" ", "%20");
		LOG.trace(String.format("started, url: %s", url));
		JSONObject json = new JSONObject();
		try {
			json.put("FirstName", firstName);
			json.put("LastName", lastName);
			json.put("UserName", username);
			json.put("Password", password);
			json.put("Email", mail);
			json.put("DeviceUUID", UUid);
			json.put("GroupId", groupId);
			json.put("Pincode", pinCode);
			result = PostHttpCon.executeJSONHttpPost(json, url);
		} catch (Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("createUserProfile ended, result: %s", result));
		return result;
	}

	public String updateUserProfile(String userID, String firstName, String lastName, String username, String mail) {
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/Users/UpdateUserProfile");
		url = url.replaceAll(" ", "%20");
		LOG.trace(String.format("started, url: %s", url));
		JSONObject json = new JSONObject();
		try {
			// A non-numeric userID throws here and is caught. Nothing is posted and null is
			// returned.
			json.put("userId", Integer.parseInt(userID));
			json.put("firstName", firstName);
			json.put("lastName", lastName);
			json.put("userName", username);
			json.put("email", mail);
			result = dc.excuteJsonPostConn(url, json);
		} catch (Exception e) {
			LOG.warn("warning", e);
		}
		LOG.debug(String.format("json: %s", json));
		LOG.trace(String.format("ended, result: %s", result));
		return result;
	}

	public String signIn(String userName, String password) {
		// Starts at "" rather than null. A failed sign-in, including a null user name or password,
		// therefore returns an empty string.
		result = "";
		url = BuddyPreferences.getBaseURL().concat("api/Users/SignIn");
		LOG.trace(String.format("started, url: %s", url));
		try {
			// Leading and trailing blanks are stripped from both credentials before they are sent.
			result = dc.excuteAuthenticatedConn(url, userName.trim(), password.trim());
		} catch (Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("ended, result: %s", result));
		return result;
	}

	public String deleteSpace(String userID, String spaceID) {
		result = null;
		// String.concat throws on a null id. This line is outside the try, so that exception
		// reaches the caller.
		url = BuddyPreferences.getBaseURL().concat("api/spaces/DeleteSpace/").concat(userID).concat("/").concat(spaceID);
		LOG.trace(String.format("started, url: %s", url));
		try {
			// The request carries no form fields. Every argument travels in the URL path.
			result = dc.excutePostConn(url, new ArrayList());
		} catch (Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("ended, result: %s", result));
		return result;
	}

	public String moveSpace(String userID, String spaceID, String parentSpaceId) {
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/spaces/MoveSpace/").concat(userID).concat("/").concat(spaceID)
				.concat("/").concat(parentSpaceId);
		LOG.trace(String.format("started, url: %s", url));
		try {
			result = dc.excutePostConn(url, new ArrayList());
		} catch (Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("ended, result: %s", result));
		return result;
	}

	public String shareSpace(String userID, String spaceID, String userIds[], String permissions[]) {
		String encodedUserIds = encodeURLParams(userIds);
		String encodedPermissions = encodeURLParams(permissions);

		//ids & permissions should be seperated with comma and must be without blank spaces , format
		//userIdArr, 1,2,3 permissionArr 11,12,13
		result = null;
		// The two arrays are joined separately and their lengths are not compared. Building the
		// URL sits outside the try, so a null id or array throws to the caller instead of
		// returning null.
		url = BuddyPreferences.getBaseURL().concat("api/spaces/ShareSpace/").concat(userID).concat("/")
				.concat(spaceID).concat("/").concat(encodedUserIds).concat("/").concat(encodedPermissions);
		LOG.trace(String.format("started, url: %s", url));
		try {
			result = dc.excutePostConn(url, new ArrayList());
		} catch (Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("ended, result: %s", result));
		return result;
	}

	public ArrayList<User> getUserList(String userID, String pageNo, String pageSize) {
		result = null;
		ArrayList<User> users = new ArrayList<User>();
		url = BuddyPreferences.getBaseURL().concat("api/spaces/GetUserList/").concat(userID).concat("/").concat(pageNo)
				.concat("/").concat(pageSize);
		LOG.trace(String.format("started, url: %s", url));
		try {
			result = dc.excuteConn(url);
			// Any parse failure stops the loop. Users already wrapped stay in the list, so the
			// caller gets a partial or empty list and never null.
			JSONArray arr = new JSONArray(result);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject jobj = arr.getJSONObject(i);
				User user = UsersWrapper.wrapUser(jobj);
				users.add(user);
			}

		} catch (Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("ended, result: %s", result));
		return users;
	}

	public String updateUsersPermissions(String userID, String spaceID, String userIds[], String permissions[]) {
		String encodedUserIds = encodeURLParams(userIds);
		String encodedPermissions = encodeURLParams(permissions);
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/spaces/UpdateUsersPermissionsOnUserSharedSpace/")
				.concat(userID).concat("/").concat(spaceID)
				.concat("/").concat(encodedUserIds).concat("/").concat(encodedPermissions);
		LOG.trace(String.format("started, url: %s", url));
		try {
			result = dc.excutePostConn(url, new ArrayList());
		} catch (Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("ended, result: %s", result));
		return result;
	}

	public String getUsersWithPermissionsOnSpaces(String userID, String spaceID, String pageNo, String pageSize) {
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/spaces/UpdateUsersPermissionsOnUserSharedSpace/").concat(userID)
				.concat("/").concat(spaceID)
				.concat("/").concat(pageNo).concat("/").concat(pageSize);
		LOG.trace(String.format("started, url: %s", url));
		try {
			result = dc.excuteConn(url);
		} catch (Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("ended, result: %s", result));
		return result;
	}

	/**
	 * Joins the values with an encoded comma so the list fits in one URL path segment. For example
	 * {"1","2","3"} gives "1%2C2%2C3", and an empty array gives "". The values themselves are not
	 * encoded, and a null array throws.
	 */
	public String encodeURLParams(String[] inputArr) {
		String result = "";
		for (int i = 0; i < inputArr.length; i++) {
			result += inputArr[i];
			if (i != inputArr.length - 1) {
				result += "%2C";
			}
		}

		return result;
	}

	public String addAnnotation(JSONObject jsonObj) {
		try {
			result = null;
			url = BuddyPreferences.getBaseURL().concat("api/annotations/AddAnnotation/");
			LOG.debug(String.format("addAnnotation started, url: %s , Json: %s", url, jsonObj.toString()));
			result = dc.excuteJsonPostConn(url, jsonObj);
			LOG.debug(String.format("addAnnotation ended, result: %s", result));
			// A null response makes trim throw. That is caught, so the method returns null on any
			// failure.
			return result.trim();
		} catch (Exception e) {
			LOG.warn("warning", e);
		}
		return null;
	}

	public String editAnnotation(JSONObject jsonObj) {
		try {
			result = null;
			url = BuddyPreferences.getBaseURL().concat("api/annotations/EditAnnotation/");
			LOG.trace(String.format("started, url: %s", url));
			result = dc.excuteJsonPostConn(url, jsonObj);
			LOG.trace(String.format("editAnnotation ended, result: %s", result));
			return result.trim();
		} catch (Exception e) {
			LOG.warn("warning", e);
		}
		return null;
	}

	public String addContent(String path, String type, String spaceID, String contentName, String entryPoint) {
		LOG.trace(String.format("addContent started, with  path: %s , type: %s , spaceId: %s , contentName: %s , entryPoint: %s", path, type, spaceID, contentName, entryPoint));
		// The content name is the file name up to its first dot: "/sdcard/docs/report.v2.pdf"
		// gives "report". With no "/" in the path, lastIndexOf returns -1 and the whole path is
		// used.
		String names[] = path.substring(path.lastIndexOf("/") + 1).split("\\.");
		result = null;
		// The trailing "/false" is a fixed path segment sent with every upload.
		url = BuddyPreferences.getBaseURL().concat("api/Contents/AddContent/").concat(spaceID.trim()).concat("/false");
		LOG.trace(String.format("addContent  url: %s", url));

		JSONObject json = new JSONObject();
		try {
			// Links and html items take the caller's name. Files take the name from their path.
			if (type.equals("Link") || type.equals("html")) {
				json.put("ContentName", contentName);
				LOG.debug("oksr- ContentName : ", contentName);
			} else {
				json.put("ContentName", names[0]);
			}
			json.put("Description", "");
			json.put("ImageURL", "");
			json.put("KeyWords", "");
			json.put("ApplicationType", type);
			json.put("Orientation", 3);
			json.put("CurrentVersion", 1);
			json.put("Fullscreen", 1);
			json.put("Width", 0);
			json.put("Height", 0);
			json.put("EntryPoint", entryPoint);
			json.put("CategoryId", 1);
			json.put("ForceDownload", 1);
			json.put("Price", "0");
			json.put("Rating", 0);
			json.put("NoOfRates", 0);
			json.put("Animation_Id", 1);
			json.put("Content_Status_Id", 1);
			// org.json drops a key whose value is null instead of storing JSON null, so
			// Content_TimeStamp is never sent in this body.
			json.put("Content_TimeStamp", null);
			json.put("Content_Owner", BuddyPreferences.getUserID().trim());

			LOG.debug("OKSR- sr- addContent() Calling dic.excuteJsonPostConn");
			// If the post returns null, trim throws. result then stays null and null is returned.
			result = dc.excuteJsonPostConn(url, json).trim();
			LOG.debug("OKSR- sr- addContent() Calling dic.excuteJsonPostConn result : " + result);
		} catch (Exception e) {

			LOG.warn("OKSR- sr- addContent() Exception");
			LOG.warn("warning", e);
			e.printStackTrace();
		}
		LOG.trace(String.format("ended, result: %s", result));
		LOG.debug("OKSR- sr- addContent() result : " + result);
		LOG.trace("OKSR- sr- addContent() ---END/FIN---");
		return result;
	}

	/**
	 * These streams are static and shared by every instance. A pause on any instance acts on
	 * whichever streams were assigned last.
	 */
	static ByteArrayOutputStream byteBuffer;
	static FileOutputStream fileOutputStream;
	static FileOutputStream fileOutputStreamPptx;

	/**
	 * Each stream is checked and closed on its own. Content status is set to "paused" once per
	 * stream closed, so it can be set twice or not at all.
	 */
	public void pauseUploadDocx(int localContentID) {
		LOG.trace("pauseUploadDocx started");
		if (byteBuffer != null) {
			try {
				byteBuffer.close();
				nav.updateContentStatusWithLocalID(localContentID, "paused");
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			LOG.warn("byteBuffer is null ");
		}
		if (fileOutputStream != null) {
			try {
				// Flushes pending bytes so the partial file on disk holds everything written
				// before the pause.
				fileOutputStream.flush();
				fileOutputStream.close();
				nav.updateContentStatusWithLocalID(localContentID, "paused");
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			LOG.warn("fileOutputStream is null ");
		}
	}

	public void pauseUploadPptx(int localContentID) {

		LOG.trace("pauseUploadPptx started");
		if (byteBuffer != null) {
			try {
				byteBuffer.close();
				nav.updateContentStatusWithLocalID(localContentID, "paused");
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			LOG.warn("byteBuffer is null ");
		}
		if (fileOutputStreamPptx != null) {
			try {
				fileOutputStreamPptx.flush();
				fileOutputStreamPptx.close();
				nav.updateContentStatusWithLocalID(localContentID, "paused");
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			LOG.warn("fileOutputStreamPptx is null ");
		}
	}

	public void pauseUploadQuiz(int localContentID) {

		LOG.trace("pauseUploadQuiz started");
		if (byteBuffer != null) {
			try {
				byteBuffer.close();
				nav.updateContentStatusWithLocalID(localContentID, "paused");
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			LOG.warn("byteBuffer is null ");
		}
	}

	/**
	 * Stores the buffer in the static byteBuffer so the pauseUpload methods can close it from
	 * elsewhere. The whole stream ends up in memory.
	 */
	public byte[] readBytes(InputStream inputStream) throws IOException {
		// this dynamically extends to take the bytes you read
		byteBuffer = new ByteArrayOutputStream(inputStream.available());

		// this is storage overwritten on each iteration with bytes
		int bufferSize = 1024 * 1024;
		byte[] buffer = new byte[Math.min(inputStream.available(), bufferSize)];

		buffer = new byte[inputStream.available()];
		// an empty buffer would make read() return 0 forever
		if (buffer.length == 0) {
			buffer = new byte[bufferSize];
		}
		// we need to know how may bytes were read to write them to the byteBuffer
		int len = 0;
		// Reads until end of stream. available() only sizes the first buffer, so a short estimate
		// does not cut the data.
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}

		// and then we can return your byte array.
		return byteBuffer.toByteArray();
	}

	//  UserSpace

	public Space getDefaultSpace() {
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/spaces/GetDefaultUserSpace/").concat(BuddyPreferences.getUserID());
		LOG.trace(String.format("started, url: %s", url));
		Space space = null;
		try {
			result = dc.excuteConn(url);
			JSONObject json = new JSONObject(result);
			LOG.debug("GetDefaultUserSpace result " + result);
			space = SpaceWrapper.wrapSpace(json);
			// The default space is always renamed "Home" locally, whatever name the server sends.
			// If parsing fails, null is returned.
			space.setName("Home");
		} catch (Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("ended, result: %s", result));
		return space;
	}

	public String checkSpaceUpdates(String userID, String spaceID, String spaceTimeStamp) {
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/spaces/CheckSpaceUpdates");
		LOG.trace(String.format("CheckSpaceUpdates started, url: %s", url));
		JSONObject json = new JSONObject();
		try {
			// NumberFormatException from a non-numeric id is an IllegalArgumentException, so it
			// lands in the first catch. Nothing is posted and null is returned.
			json.put("UserId", Integer.parseInt(userID));
			json.put("SpaceId", Integer.parseInt(spaceID));
			json.put("TimeStamp", spaceTimeStamp);
			result = dc.excuteJsonPostConn(url, json);
		} catch (IllegalArgumentException iae) {
			LOG.error("checkSpaceUpdates - IllegalArgumentException ", iae);
		} catch (Exception e) {
			LOG.error("checkSpaceUpdates - Exception ", e);
		}
		LOG.trace(String.format("CheckSpaceUpdates ended, result: %s", result));
		return result;
	}

}
