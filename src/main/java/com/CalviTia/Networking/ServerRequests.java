/*
 * Carries the app's requests to its REST back ends. Nearly every method builds a URL from
 * BuddyPreferences (the base URL or the new back-end URL plus path segments), sends it through
 * DigestHttpCon, PostHttpCon, GetHttpCon or DeleteHttpCon, and turns the reply into a raw string,
 * a ServerResponse, or entity lists built by the Wrappers classes; failures are logged and
 * absorbed, so callers get null or an empty list instead of an exception. The url and result
 * fields are scratch state that each call overwrites, so two requests should not run on one
 * instance at once. Chunked upload is stateful: uploadContentDataChunks zips, checksums, splits,
 * sends, verifies and commits a file, keeping its position in BuddyPreferences so pauseUpload,
 * resumeUpload and clearUploadContentDataChunks can stop, restart or reset it. getTimeLock,
 * getParentTimeLock and getInternetClock refresh lock schedules and network time asynchronously
 * into static fields and preferences.
 */
package com.CalviTia.Networking;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import com.CalviTia.Adapters.SpaceBrowseGridViewAdapter;
import com.CalviTia.DeviceControl.Admin.AdminReceiver;
import com.CalviTia.DeviceControl.Time.MintTimeManager;
import com.CalviTia.Entities.AnnotationEntity;
import com.CalviTia.Entities.Announcement;
import com.CalviTia.Entities.Comment;
import com.CalviTia.Entities.CommunityEntity;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Feed;
import com.CalviTia.Entities.Grade;
import com.CalviTia.Entities.GroupEntity;
import com.CalviTia.Entities.MessageThread;
import com.CalviTia.Entities.PrivateMessage;
import com.CalviTia.Entities.Question;
import com.CalviTia.Entities.Quiz;
import com.CalviTia.Entities.ServerResponse;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.SpaceContentDTO;
import com.CalviTia.Entities.User;
import com.CalviTia.Entities.UserAchievements;
import com.CalviTia.Entities.UserQuiz;
import com.CalviTia.Entities.UserViewedContentModel;
import com.CalviTia.Entities.UserViewedContentModelRequestBudy;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.status.NetworkStateMonitor;
import com.CalviTia.Permissions.Permissions;
import com.CalviTia.Permissions.PermissionsHelper;
import com.CalviTia.Services.UploadDownloadQueue;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CreateZipFileFromSingleFileWithZipOutputStream;
import com.CalviTia.Utils.DeviceUuidFactory;
import com.CalviTia.Utils.MD5;
import com.CalviTia.Utils.MintTimeUtils;
import com.CalviTia.Utils.NewUploadUtils;
import com.CalviTia.Utils.Utilities;
import com.CalviTia.Wrappers.AnnotationsWrapper;
import com.CalviTia.Wrappers.AnnouncementWrapper;
import com.CalviTia.Wrappers.CommentsWrapper;
import com.CalviTia.Wrappers.ContentWrapper;
import com.CalviTia.Wrappers.FeedsWrapper;
import com.CalviTia.Wrappers.GroupWrapper;
import com.CalviTia.Wrappers.MessageThreadWrapper;
import com.CalviTia.Wrappers.PrivateMessageWrapper;
import com.CalviTia.Wrappers.QuestionWrapper;
import com.CalviTia.Wrappers.QuizWrapper;
import com.CalviTia.Wrappers.ServerResponseWrapper;
import com.CalviTia.Wrappers.SpaceContentDTOWrapper;
import com.CalviTia.Wrappers.SpaceWrapper;
import com.CalviTia.Wrappers.UserQuizWrapper;
import com.CalviTia.Wrappers.UsersAchievementsWrapper;
import com.CalviTia.Wrappers.UsersWrapper;
import com.CalviTia.buddy.R;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.time.TimeTCPClient;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerRequests {

	static boolean MintServerAlivelock;
	/**
	 * Date read from the TCP time server by getInternetClock. Each attempt first sets it to the
	 * device's current date and then overwrites it with the server's answer.
	 */
	private static Date dateTCP;
	/**
	 * Guard that lets getInternetClock start one clock task at a time. It is set in the task's
	 * onPreExecute and cleared in onPostExecute, and the time-lock callback in getTimeLock checks
	 * it before asking for the clock.
	 */
	private static boolean gettingInternetClock = false;

    /**
     * Chunk number, as a string, of the chunk most recently handed to the sender. It is static so
     * pauseUpload can write it to the content record even when called on an instance other than
     * the one uploading.
     */
    static String lastchunckuploaded;
	static BufferedInputStream stream;
    private static boolean timeLockUpdated;
	private static final String TAG = ServerRequests.class.getName();
	public static Object timeCallLocker = new Object();
	public static Object InternetClockLocker = new Object();
	/**
	 * Counts time-lock responses that were parsed to the end. It is raised once at the close of
	 * the success branch in getTimeLock's callback and is not touched on failures.
	 */
	public static int timeServerCallCount = 0;
	/**
	 * Number of chunks of the current upload that the server has verified. On resume it is
	 * reloaded from BuddyPreferences and multiplied by the chunk size to find the byte offset to
	 * seek to.
	 */
	static int uploadedParts = 0;
	/**
	 * Local path of the zip built for the current upload. It is also saved as the paused file path
	 * so the resume branch can reopen the same archive.
	 */
	static String file_localPath = "";
	/**
	 * Milliseconds since the epoch from the last time-server date. 0 means no date has been read,
	 * and only a non-zero value is copied into internetTime and the preferences.
	 */
	private static long timeTCP = 0L;

    
    
	/**
	 * Set once a time-server date has been read. Nothing in this class resets it, so after the
	 * first success the flag stays true for the life of the process.
	 */
	private static boolean InternetClockChecked = false;
	/**
	 * Byte length of the chunk being sent. getUploadChunkSize sets it from the file length, and
	 * the upload loop lowers it for a final chunk that is shorter than the rest.
	 */
	private int chunkSize;
	/**
	 * Read handle on the zip being uploaded. Chunks are read one after another from its current
	 * position, the resume branch seeks it past the parts already sent, and pauseUpload closes it.
	 */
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
    double mathCeil = 0; // Used to hold value matching chunks number using fileLength & ChunkSize
	/**
	 * Size chosen by getUploadChunkSize for the whole file. The loop compares the remaining length
	 * against this size rather than against chunkSize, because chunkSize may already have been
	 * lowered for the final piece.
	 */
	int ChnkSze = 0;
	/**
	 * Starts at 0 on a new instance. The fresh-upload branch reads it to decide whether numbering
	 * starts at chunk 1.
	 */
	int lastchunkId = 0;
	/**
	 * 1-based number of the chunk being sent. It is the loop counter and runs from the first
	 * unsent chunk up to pieces.
	 */
	int mChunkNumber = 1;
	int mChnkNmbr = 0;
	/**
	 * Total number of chunks for the current file: the file length divided by the chunk size,
	 * rounded up, as computed by getUploadpieces.
	 */
	int pieces = 0;
	/**
	 * Attempt counter for one chunk. It is reset to 1 before each send, and the retry loops leave
	 * once it passes 3.
	 */
	int retryUpload = 1;
    /**
     * Bytes of the zip read so far. On resume it is preset to the chunk size times the number of
     * parts already uploaded.
     */
    long total = 0;
	long spaceProgress = 0L;
	/**
	 * Bytes of the zip not yet read. It starts at the full length, or at the length minus the
	 * bytes skipped on resume, and is reduced by each chunk before that chunk is sent.
	 */
	long remainingLength = 0L;
	/**
	 * Upload progress as a whole percentage. It is broadcast to the UI when an upload starts or
	 * resumes and is reset to 0 by clearUploadContentDataChunks.
	 */
	long progress = 0L;
	/**
	 * Length of the zip in bytes. It is also sent as the total size when the uploaded parts are
	 * committed.
	 */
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
	 * Evaluated once when the instance is built, while length is still 0, so it holds "0" whatever
	 * length later becomes.
	 */
	String lngth = String.valueOf(length);
	String multipart = "multipart";
	/**
	 * True when an interrupted upload should go on from the next chunk instead of starting over.
	 * The pause branches in the exception handler of uploadContentDataChunks choose their path by
	 * this flag.
	 */
	private boolean resumeChunk = false;
	/**
	 * Marks the current upload as failed beyond recovery. When set, the exception handler of
	 * uploadContentDataChunks clears all stored upload state instead of pausing.
	 */
	private boolean destroyUpload = false;
	private boolean verifyUploadInProgress = false;
	private boolean uploadedCorrectlty = false;
    /**
     * resumeUpload does nothing while this is true; it is raised before each chunk is sent and
     * lowered once the chunk has been verified or the upload stops.
     */
    private boolean uploadInProgress = false; //When upload is in process => Don't interfere
	/**
	 * Next download progress threshold in percent. uploadQuizFromTool broadcasts progress when the
	 * integer percentage equals this value, and setNextDownloadProgress moves it forward.
	 */
	private long nextProgressValue = 0L;
	/**
	 * Raw body of the last group time-lock reply. It is emptied when the request or its parsing
	 * fails.
	 */
	private String tmUrlResult = "";
	/**
	 * Raw body of the last parent time-lock reply. It is emptied on failure in the same way as
	 * tmUrlResult.
	 */
	private String parenttmUrlResult = "";
	private double nextDownloadProgress = 0.0;

	private Context ctx;
	File uploadDirectory;
	byte[] buffer;
	private Navigator nav;
	private FileManager fm;
	/**
	 * Static client shared by every instance. The time-lock methods set its timeouts before each
	 * call, and uploadContentDataChunks replaces it with a new client at the start of each upload.
	 */
	static OkHttpClient srOkHttpClient = new OkHttpClient();
	private DigestHttpCon dc;
	DeviceUuidFactory uid;
	private MintTimeUtils mintTimeUtils;
	private MintTimeManager mintTimeMngr;
	/**
	 * Upload partner object: it supplies the upload session token, sends single chunks, verifies
	 * them, fetches resume info and commits the finished upload.
	 */
	NewServerRequests nSr;

	NewUploadUtils newUpUtils;

	/**
	 * Content record of the current chunked upload, assigned by uploadContentDataChunks.
	 * clearUploadContentDataChunks writes its last-chunk marker, so that method assumes this field
	 * refers to the upload being cleared.
	 */
	Content content;

	/**
	 * Pulls the shared Navigator, FileManager, DigestHttpCon, NewServerRequests and NewUploadUtils
	 * instances for this context and makes fresh helpers for this instance only. content starts as
	 * an empty Content, so clearUploadContentDataChunks can run even before any upload has
	 * assigned it.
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
		// The entry's size is declared before writing. zos must be closed before reading baos,
		// because closing writes the zip's central directory; bytes read earlier would not form a
		// complete archive.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(baos);
		ZipEntry entry = new ZipEntry(filename);
		entry.setSize(input.length);
		zos.putNextEntry(entry);
		zos.write(input);
		zos.closeEntry();
		zos.close();
		return baos.toByteArray();
	}

	/**
	 * Static slot for a time-lock task, reached only through the accessor pair below so that code
	 * in other classes can share one task.
	 */
	static private AsyncTask<Void, Void, Void> timeLockcheckAsync = null;

	public static AsyncTask<Void, Void, Void> getTimeLockcheckAsync() {
		return timeLockcheckAsync;
	}

	public static void setTimeLockcheckAsync(AsyncTask<Void, Void, Void> timeLockcheckAsync) {
		ServerRequests.timeLockcheckAsync = timeLockcheckAsync;
	}

	/**
	 * Holds the running network-clock task. getInternetClock stores the task here and starts it
	 * through the getter, and the task's onPostExecute puts null back.
	 */
	private static AsyncTask<Void, Void, Void> internetClockAsync = null;

	public static AsyncTask<Void, Void, Void> getInternetClockAsync() {
		return internetClockAsync;
	}

	public static void setInternetClockAsync(AsyncTask<Void, Void, Void> internetClockAsync) {
		ServerRequests.internetClockAsync = internetClockAsync;
	}

	/**
	 * Last time-server date, written by the clock task when a read succeeds.
	 */
	private static Date internetDate = null;

	public static Date getInternetDate() {
		return internetDate;
	}

	public static void setInternetDate(Date date) {
		ServerRequests.internetDate = date;
	}

	/**
	 * Time-server reading in milliseconds, written by the clock task only when the value is
	 * non-zero.
	 */
	private static long internetTime = 0;

	public static long getInternetTime() {
		return internetTime;
	}

	public static void setInternetTime(long newInternetTime) {
		ServerRequests.internetTime = newInternetTime;
	}

	/**
	 * Minute of the cloud calendar taken after a time-lock reply has been parsed, from
	 * MintTimeUtils.getMintCloud_MINUTE.
	 */
	private static int latestCheck_Minute = 0;

	public static int getLatestCheck_Minute() {
		return latestCheck_Minute;
	}

	public static void setLatestCheck_Minute(int newlatestCheck_Minute) {
		ServerRequests.latestCheck_Minute = newlatestCheck_Minute;
	}

    /**
     * Request URL scratch field shared by the request methods. Each method overwrites it before
     * sending and reads it again for its log lines.
     */
    private String url;

	/**
	 * Scratch field for the raw reply. Most methods set it to null (some to "") first, so a failed
	 * call returns that starting value instead of the previous call's answer.
	 */
	private String result = null;

	/**
	 * Posts the pin code, organization name and device UUID as one JSON object through PostHttpCon
	 * and returns the server's raw reply. Any exception is logged and leaves the method returning
	 * null.
	 */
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

	/**
	 * Sends the registration fields as JSON through PostHttpCon and returns the raw reply, or null
	 * if building or sending the request throws.
	 */
	public String createUserProfile(String firstName, String lastName, String username, String password, String mail,
			String UUid, int groupId, String pinCode) {
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/Users/CreateUserProfile");
		// Replaces every space with %20, so spaces held in the configured base URL do not break
		// the request line.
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

	/**
	 * Sends the edited profile through dc as JSON. userID must be a decimal number: a non-numeric
	 * value throws NumberFormatException inside the try, and the method returns null without
	 * sending anything.
	 */
	public String updateUserProfile(String userID, String firstName, String lastName, String username, String mail) {
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/Users/UpdateUserProfile");
		url = url.replaceAll(" ", "%20");
		LOG.trace(String.format("started, url: %s", url));
		JSONObject json = new JSONObject();
		try {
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

	/**
	 * Passes the trimmed user name and password to dc.excuteAuthenticatedConn and returns its
	 * reply. result starts as "" here, so a thrown error returns an empty string rather than null.
	 */
	public String signIn(String userName, String password) {
		result = "";
		url = BuddyPreferences.getBaseURL().concat("api/Users/SignIn");
		LOG.trace(String.format("started, url: %s", url));
		try {
			result = dc.excuteAuthenticatedConn(url, userName.trim(), password.trim());
		} catch (Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("ended, result: %s", result));
		return result;
	}

	/**
	 * Both ids become path segments, and the POST carries an empty parameter list; the raw reply
	 * is returned, or null if the call throws.
	 */
	public String deleteSpace(String userID, String spaceID) {
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/spaces/DeleteSpace/").concat(userID).concat("/").concat(spaceID);
		LOG.trace(String.format("started, url: %s", url));
		try {
			result = dc.excutePostConn(url, new ArrayList());
		} catch (Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("ended, result: %s", result));
		return result;
	}

	/**
	 * The user, space and new parent ids are sent as three path segments of an empty-bodied POST;
	 * the method returns the raw reply.
	 */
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

	/**
	 * Both arrays are joined by encodeURLParams into single path segments, so user ids {"1","2"}
	 * with permissions {"11","12"} become the segments "1%2C2" and "11%2C12". The two arrays are
	 * expected to line up by position.
	 */
	public String shareSpace(String userID, String spaceID, String userIds[], String permissions[]) {
		String encodedUserIds = encodeURLParams(userIds);
		String encodedPermissions = encodeURLParams(permissions);

		//ids & permissions should be seperated with comma and must be without blank spaces , format
		//userIdArr, 1,2,3 permissionArr 11,12,13
		result = null;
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

	/**
	 * Fetches a page of users and wraps each JSON object with UsersWrapper. If parsing fails
	 * part-way, the users wrapped before the failure stay in the returned list; a failure before
	 * the first entry returns an empty list.
	 */
	public ArrayList<User> getUserList(String userID, String pageNo, String pageSize) {
		result = null;
		ArrayList<User> users = new ArrayList<User>();
		url = BuddyPreferences.getBaseURL().concat("api/spaces/GetUserList/").concat(userID).concat("/").concat(pageNo)
				.concat("/").concat(pageSize);
		LOG.trace(String.format("started, url: %s", url));
		try {
			result = dc.excuteConn(url);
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

	/**
	 * Same path layout as shareSpace: user id, space id, then the comma-joined user ids and
	 * permissions produced by encodeURLParams.
	 */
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

	/**
	 * Appends the page number and page size as the last two path segments and returns the raw
	 * reply for the caller to parse.
	 */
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
	 * Joins the items with "%2C", the percent-encoded comma, and adds nothing after the last one:
	 * {"11","12","13"} becomes "11%2C12%2C13", and an empty array gives "". The items themselves
	 * are not escaped.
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

	/**
	 * Posts the annotation JSON through dc and returns the trimmed reply. A null reply makes trim
	 * throw inside the try, so the method returns null.
	 */
	public String addAnnotation(JSONObject jsonObj) {
		try {
			result = null;
			url = BuddyPreferences.getBaseURL().concat("api/annotations/AddAnnotation/");
			LOG.debug(String.format("addAnnotation started, url: %s , Json: %s", url, jsonObj.toString()));
			result = dc.excuteJsonPostConn(url, jsonObj);
			LOG.debug(String.format("addAnnotation ended, result: %s", result));
			return result.trim();
		} catch (Exception e) {
			LOG.warn("warning", e);
		}
		return null;
	}

	/**
	 * Same flow as addAnnotation against the edit endpoint: trimmed reply on success, null on a
	 * null reply or any exception.
	 */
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

	/**
	 * Registers a content record in a space and returns the raw reply, trimmed. For Link and html
	 * types the caller's contentName is used; otherwise the name is the part of the file name
	 * before its first dot, so ".../lesson.v2.pdf" gives "lesson". The remaining fields are fixed
	 * defaults.
	 */
	public String addContent(String path, String type, String spaceID, String contentName, String entryPoint) {
		LOG.trace(String.format("addContent started, with  path: %s , type: %s , spaceId: %s , contentName: %s , entryPoint: %s", path, type, spaceID, contentName, entryPoint));
		String names[] = path.substring(path.lastIndexOf("/") + 1).split("\\.");
		result = null;
		// The trailing "/false" is a fixed path segment passed to AddContent with every call.
		url = BuddyPreferences.getBaseURL().concat("api/Contents/AddContent/").concat(spaceID.trim()).concat("/false");
		LOG.trace(String.format("addContent  url: %s", url));

		JSONObject json = new JSONObject();
		try {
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
			// With Android's JSONObject, putting a null value removes the key, so
			// Content_TimeStamp is left out of the JSON that is sent.
			json.put("Content_TimeStamp", null);
			json.put("Content_Owner", BuddyPreferences.getUserID().trim());

			LOG.debug("OKSR- sr- addContent() Calling dic.excuteJsonPostConn");
			// A null reply makes trim throw before the assignment, so result keeps the null set at
			// the top and the method returns null.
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
	 * Static so the pause methods can reach the buffer of an upload running on another instance.
	 * readBytes and uploadQuizFromTool replace it with a new buffer on each call.
	 */
	static ByteArrayOutputStream byteBuffer;
	/**
	 * Output stream of the docx conversion download. It is static so pauseUploadDocx can close it;
	 * once it is closed, the next write in the download loop throws IOException, which ends that
	 * loop and makes the upload return false.
	 */
	static FileOutputStream fileOutputStream;
	/**
	 * Output stream of the pptx conversion download, closed by pauseUploadPptx in the same way as
	 * fileOutputStream.
	 */
	static FileOutputStream fileOutputStreamPptx;

	/**
	 * Stops a running docx conversion by closing the shared buffer and the download stream, and
	 * marks the content "paused" after each stream it closes. If neither stream exists yet, it
	 * only logs a warning and changes no status.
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

	/**
	 * Pptx counterpart of pauseUploadDocx: it closes byteBuffer and fileOutputStreamPptx and marks
	 * the content paused after each successful close.
	 */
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

	/**
	 * Quiz uploads only stage data in byteBuffer, so that buffer is the one stream closed here
	 * before the content is marked paused.
	 */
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
	 * Reads the stream to its end into the static byteBuffer and returns a copy of the bytes. Each
	 * read fills at most one buffer, sized to the bytes available() reports or to 1 MiB when that
	 * is zero. The stream is left open, so closing it is up to the caller.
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
		// read returns -1 only at the end of the stream; each read appends len bytes, which may be
		// fewer than the buffer holds.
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
			space.setName("Home");
		} catch (Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("ended, result: %s", result));
		return space;
	}

	/**
	 * Both ids must be decimal numbers because they are sent as JSON integers; a
	 * NumberFormatException is an IllegalArgumentException and lands in the first catch. The
	 * timestamp is sent unchanged, and the raw reply is returned.
	 */
	public String checkSpaceUpdates(String userID, String spaceID, String spaceTimeStamp) {
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/spaces/CheckSpaceUpdates");
		LOG.trace(String.format("CheckSpaceUpdates started, url: %s", url));
		JSONObject json = new JSONObject();
		try {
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

// ============================================================================
// api annotations 

 /*
 
 Space ID  - local db ==LocalSpaceId- of the space where the content resides
 Content ID - local -  local db == LocalContentId - of the content
              ( the space & content IDs were sent to the class from the activity )

 */

 


  
	/*
	 * * Delete Content from Space (Database and Disk) -
	 * api/Contents/DeleteContentFromSpace/userId/contentId /spaceId
	 * 
	 * Move content to another Space ( MoveContent )( move content from one
	 * space to another ) api/Contents/MoveContent/userId/contentId
	 * /oldParentSpaceId/newParentSpaceId
	 * 
	 * user id and space id are server ids -- server login id
	 * 
	 * spaces ( get server ids from db )
	 */
	public String deleteContent(String userID, String contentID, String spaceID) {

		result = null;

		// The path is user id, content id and space id in that order, and the POST body is an
		// empty parameter list.
		url = BuddyPreferences.getBaseURL().concat("api/Contents/DeleteContentFromSpace/")
				.concat(userID).concat("/").concat(contentID).concat("/")
				.concat(spaceID);

		LOG.trace("DeleteContentFromSpace started, url: {}", url);

		try {
			result = dc.excutePostConn(url,
					new ArrayList());
		} catch (Exception e) {
			LOG.warn("warning ", e);
		}

		LOG.trace("DeleteContentFromSpace ended, result: {}", result);

		if (result != null) {
			result.trim();
		}

		return result;

	}// method

	public String moveContent(String userID, String contentID,
			String oldParentSpaceId, String newParentSpaceID) {

		result = null;

		// The path lists the user, the content, the old parent space and the new parent space, and
		// the request is sent through dc.excuteConn rather than the POST helper.
		url = BuddyPreferences.getBaseURL().concat("api/Contents/MoveContent/").concat(userID).concat("/")
				.concat(contentID).concat("/").concat(oldParentSpaceId)
				.concat("/").concat(newParentSpaceID);

		LOG.trace("moveContent started, url: {}", url);

		try {
			result = dc.excuteConn(url);
		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		LOG.trace("moveContent ended, result: {}", result);

		return result;

	}// method

     // ===========================================================================================================
	// /{userId}/{contentId}/{pageNumber}/{pageSize}/{type}
	// contentID is the server id and space id is the local id (local of content)
	public ArrayList<AnnotationEntity> getAnnotationsOnContentByType(
			String contentID, int page, String num, String type,
			String localSpaceId) {

		Content content = nav.getContentByServerIDAndLocalSpaceId(contentID,Integer.parseInt(localSpaceId));

		ArrayList<AnnotationEntity> annotations = new ArrayList<AnnotationEntity>();

		url = BuddyPreferences.getBaseURL().concat("api/annotations/GetAnnotationsOnContentPagedByType/")
				.concat(BuddyPreferences.getUserID()).concat("/").concat(content.getSpaceContentID())
				.concat("/").concat(String.valueOf(page)).concat("/").concat(num)
				.concat("/").concat(type);

		LOG.trace("started, url: {}", url);

		result = null;

		// This call sits outside any try block, so an exception from the connector reaches the
		// caller; the empty-list paths below cover only null replies and parse errors.
		result = dc.excuteConn(url);

		if (result == null || result.equals("null")) {
			annotations = new ArrayList<AnnotationEntity>();
			return annotations;
		}

		try {

			JSONArray arr = new JSONArray(result);

			for (int i = 0; i < arr.length(); i++) {

				JSONObject jobj = arr.getJSONObject(i);

				AnnotationEntity annot = AnnotationsWrapper
						.wrapAnnotation(jobj);

				annot.setContentID( String.valueOf (content.getLocalContentId()));

				annotations.add(annot);
			} // for

		} catch (Exception e) {
			annotations = new ArrayList<AnnotationEntity>();
			LOG.warn("warning", e);
		}

		LOG.trace("ended, result annotations: {}", annotations.toString());

		return annotations;

	}// mehtod

  // ===================================================================================  

	// Delete Annotation from content
	// api/annotations/DeleteAnnotationById/{id}

	public boolean deleteAnnotation(String annotationID) {

		result = null;

		// The annotation's server id is the last path segment, and the request goes through
		// dc.excuteConn.
		url = BuddyPreferences.getBaseURL().concat("api/annotations/DeleteAnnotationById/")
				.concat(annotationID);

		LOG.trace("started, url: {}", url);

		try {
			result = dc.excuteConn(url);
		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		return true;
	}// method

	// ================================================================================= 

	/*
	 * Annotations on content updates -- POST :
	 * api/annotations/CheckContentUpdates
	 * 
	 * { "UserId":"1", "ContentId":"5", "TimeStamp":"..." }
	 */
	public String checkUpdatesForAnnots(String contentID, String TimeStamp) {

		try {
			result = null;

			url = BuddyPreferences.getBaseURL().concat("api/annotations/CheckContentUpdates/");

			LOG.trace("started, url: {}", url);

			JSONObject json = new JSONObject();

			try {

				json.put("UserId", BuddyPreferences.getUserID());
				json.put("ContentId", contentID);
				json.put("TimeStamp", TimeStamp);

				LOG.debug("json: {}", json.toString());

				result = dc.excuteJsonPostConn(url, json).trim();

			} catch (Exception e) {
				LOG.warn("warning", e);
			}

			LOG.trace("ended, result: {}", result);

		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		return result;

	} // method

	// =================================================================================

	/*
	 * ANNOTATION COMMENTS
	 */

	// -- GET :
	// /api/annotations/GetAnnotationComments/{annotationId}/{pageNumber}/{pageSize}
	public ArrayList<Comment> getAnnotationsComments(String annotID,
			String pageNo, String pageSize) {
		result = null;

		url = BuddyPreferences.getBaseURL().concat("api/annotations/GetAnnotationComments/").concat(annotID)
				.concat("/").concat(pageNo).concat("/").concat(pageSize);

		LOG.trace("started, url: {}", url);

		result = dc.excuteConn(url);

		ArrayList<Comment> comments = new ArrayList<Comment>();

		try {
			JSONArray arr = new JSONArray(result);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject jobj = arr.getJSONObject(i);
				Comment comment = CommentsWrapper.wrapComment(jobj);
				comments.add(comment);
			}
		} catch (JSONException e) {
			LOG.warn("warning", e);
		}

		LOG.trace("ended, result: {}", result);

		return comments;
	}// method

	// ================================================================================

	/*
	 * * Comment on Annotation POST : api/annotations/CommentOnAnnotation
	 * 
	 * { "Annotation_Id":"5", "User_Id":"1", "CommentText":"Some text" }
	 */
	public Comment commentOnAnnot(String annotID, String userID,
			String commentText) {

		url = BuddyPreferences.getBaseURL().concat("api/annotations/CommentOnAnnotation");

		LOG.trace("commentOnAnnot started, url: {}", url);

		JSONObject json = new JSONObject();

		Comment comment = null;

		try {
			json.put("Annotation_Id", annotID);
			json.put("User_Id", BuddyPreferences.getUserID());
			json.put("CommentText", commentText);

			LOG.debug("json: {}", json.toString());

			result = dc.excuteJsonPostConn(url, json).trim();

			if (result != null && (!result.trim().equals(20))) {

				JSONObject jobj = new JSONObject(result);

				comment = new Comment();

				comment = CommentsWrapper.wrapComment(jobj);

			}

		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		LOG.trace("commentonAnnot ended, result: {}", result);

		return comment;
	}

  // ===========================================================================================================
	// return the user's group, quotes stripped
	public String getUserGroupById(String userID) {

		result = null;

		url = BuddyPreferences.getBaseURL().concat("api/users/GetUserGroupById/").concat(userID);

		LOG.trace("started, url: {}", url);

		try {

			result = dc.excuteConn(url);

			result = result.replace("\"", "");

		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		LOG.trace("ended, result: {}", result);

		return result;
	}// mehtod

	/*
	 * Check if there is a successful connection
	 */
	public boolean isAlive() {

		return NetworkStateMonitor.mintConnected;

	}// method

	// =================================================================================

	/*
	 * - Occurs when a user rename his space
	 * 
	 * POST : api/spaces/RenameSpace/{userId}
	 * 
	 * { "SpaceId":"5", "SpaceName":"Space 90" }
	 */
	public ServerResponse renameSpace(String spaceID, String spaceName,
			String userID) {

		result = null;

		ServerResponse serverResponse = null;
		url = BuddyPreferences.getBaseURL().concat("api/spaces/RenameSpace/").concat(userID);

		LOG.trace("started, url: {}", url);

		JSONObject json = new JSONObject();

		try {
			json.put("SpaceId", Integer.parseInt(spaceID));
			json.put("SpaceName", spaceName);

			result = dc.excuteJsonPostConn(url, json);

			if (result != null && (!result.equals("null"))) {

				JSONObject jsonResponse = new JSONObject(result);

				serverResponse = ServerResponseWrapper
						.wrapResponse(jsonResponse);

			}

		} catch (Exception e) {

			LOG.warn("warning", e);
		}

		LOG.trace("ended, result: {}", result);

		return serverResponse;

	}// method

	// =================================================================================

	// GET
	// /api/annotations/GetUserAnnotationsOnContentPaged/{userId}/{contentId}/{pageNumber}/{pageSize}
	public ArrayList<AnnotationEntity> getUserAnnotationsOnContent(
			String contentID, String userID, int page, String numberOfAnnots,
			String localSpaceId) {

		Content content = nav.getContentByServerIDAndLocalSpaceId(contentID,Integer.parseInt(localSpaceId));

		ArrayList<AnnotationEntity> annotations = new ArrayList<AnnotationEntity>();

		url = BuddyPreferences.getBaseURL().concat("api/annotations/GetUserAnnotationsOnContentPaged/")
				.concat(userID.trim()).concat("/").concat(content.getSpaceContentID())
				.concat("/").concat(String.valueOf(page)).concat("/")
				.concat(numberOfAnnots);

		LOG.trace("getUserAnnotationsOnContent started, url: {}", url);

		result = null;

		result = dc.excuteConn(url);

		LOG.trace(" result: {}", result);

		if (result == null || result.equals("null")) {
			annotations = null;
		}
		if (annotations != null) {

			try {
				JSONArray arr = new JSONArray(result);

				for (int i = 0; i < arr.length(); i++) {

					JSONObject jobj = arr.getJSONObject(i);

					AnnotationEntity annot = AnnotationsWrapper
							.wrapAnnotation(jobj);

					annot.setContentID(String.valueOf (content.getLocalContentId()));

					annotations.add(annot);
				}

				LOG.trace("getUserAnnotationsOnContent ended, annotations: {}", annotations.toString());

			} catch (Exception e) {
				annotations = null;
				LOG.warn("warning", e);
			}

		}

		return annotations;
	}// method

	// =================================================================================
	// GET
	// /api/annotations/GetUserPublicAnnotationsOnContentPaged/{user_Id}/{content_Id}/{pageNumber}/{pageSize}
	public ArrayList<AnnotationEntity> getUserPublicAnnotationsOnContentPaged(
			String contentID, String userID, int page, String numberOfAnnots,
			String localSpaceId ) {

		Content content = nav.getContentByServerIDAndLocalSpaceId(contentID,Integer.parseInt(localSpaceId));

    	ArrayList<AnnotationEntity> annotations=null;

		String newUrl = BuddyPreferences.getBaseURL().concat("api/annotations/GetUserPublicAnnotationsOnContentPaged/")
				.concat(userID.trim()).concat("/")
				.concat(content.getSpaceContentID()).concat("/")
				.concat(String.valueOf(page)).concat("/")
				.concat(numberOfAnnots);

		LOG.trace("started, url: {}", newUrl);

		result = null;

		result = dc.excuteConn(newUrl);
		
		if(result!=null){
			if(!result.equals("null")){
				annotations = new ArrayList<AnnotationEntity>();
	    	try {
			JSONArray arr = new JSONArray(result);

			for (int i = 0; i < arr.length(); i++) {

				JSONObject jobj = arr.getJSONObject(i);

				AnnotationEntity annot = AnnotationsWrapper
						.wrapAnnotation(jobj);
				
				annot.setContentID(String.valueOf (content.getLocalContentId()));

				annotations.add(annot);
			} // for
		} catch (Exception e) {
			annotations = null;
			LOG.warn("warning", e);
		}

		if (annotations != null)
			LOG.trace("getUserPublicAnnotationsOnContentPaged ended, annotations: {}", annotations.toString());
		else
			LOG.trace("getUserPublicAnnotationsOnContentPaged ended with null");

			}
		}
		return annotations;

	}// mehtod

	// ================================================================================

	public String changePassword(String userID, String oldPassword,
			String newPassword) {

		result = null;

		// /api/users/ChangePassword
		url = BuddyPreferences.getBaseURL().concat("api/users/ChangePassword");

		LOG.trace("started, url: {}", url);

		JSONObject json = new JSONObject();

		try {
			json.put("UserId", Integer.parseInt(userID));// int -- gets user id
															// - as int
			json.put("OldPassword", oldPassword);
			json.put("NewPassword", newPassword);

			result = dc.excuteJsonPostConn(url, json);

		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		LOG.trace("changePassword ended, result: {}", result);

		return result;

	}// method

	// =================================================================================

	public String resetPassword(String userEmail) {

		result = null;

		// api/users/ResetPassword
		url = BuddyPreferences.getBaseURL() + "api/users/ResetPassword";
		LOG.trace("started, url: {}", url);
		JSONObject json = new JSONObject();
		try {
			json.put("Email", userEmail);

			result = PostHttpCon.executeJSONHttpPost(json, url);

		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		LOG.trace("resetPassword ended, result: {}", result);
		return result;

	}// method

	// =================================================================================

	/*
	 * User images
	 * 
	 * The image is sent as multipart part "img1":
	 * api/users/AddUserThumbnail/{deviceUuid}
	 */

	public JSONObject addUserImage(String path) throws IOException,
			JSONException {

		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		InputStream is = new FileInputStream(path);

		byte[] bytedata = readBytes(is);

		reqEntity.addPart("img1", new ByteArrayBody(bytedata, "image.png"));

		DeviceUuidFactory duf = new DeviceUuidFactory(ctx);
		String deviceID = duf.getDeviceUuid();

		url = BuddyPreferences.getBaseURL().concat("api/users/AddUserThumbnail/").concat(deviceID);

		LOG.trace("started, url: {}", url);

		String result = dc.excuteMultiPartPostConn(url, reqEntity);

		JSONObject jObj = new JSONObject(result);
		LOG.trace("addUserImage ended, result: {}", jObj.toString());
		return jObj;

	}// method

	// ================================================================================
	public JSONObject editUserImage(String path) throws IOException,
			JSONException {

		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		InputStream is = new FileInputStream(path);

		byte[] bytedata = readBytes(is);

		reqEntity.addPart("img1", new ByteArrayBody(bytedata, "image.png"));

		url = BuddyPreferences.getBaseURL().concat("api/users/EditUserThumbnail/").concat(BuddyPreferences.getUserID());

		LOG.trace("started, url: {}", url);

		String result = dc.excuteMultiPartPostConn(url, reqEntity);

		JSONObject jObj = null;
		if (result != null) {
			jObj = new JSONObject(result);
			LOG.trace("editUserImage ended, result: {}", jObj.toString());

		}

		return jObj;

	}// method

	// =================================================================================

	public boolean downloadUserImage(String userID) {
		result = null;

		url = BuddyPreferences.getBaseURL().concat("api/users/DownloadUserThumbnail/").concat(userID);

		LOG.trace("downloadUserImage started, url: {}", url);

		FileManager fm = FileManager.getInstance(nav, ctx);

		String imageName = "img" + userID;

		return fm.downlodThumbnail(url, imageName, 0);

	}// method

	// =================================================================================

	/*
	 * api/spaces/GetUsersAndGroupsList/{userId}/{spaceId}
	 * 
	 * spaceID --server space id
	 */
	public ArrayList<GroupEntity> getUsersAndGroupsList(String userID,
			String spaceID) {
		result = null;

		url = BuddyPreferences.getBaseURL().concat("api/spaces/GetUsersAndGroupsList/").concat(userID)
				.concat("/").concat(spaceID);

		LOG.trace("started, url: {}", url);
		result=dc.excuteConn(url);
		ArrayList<GroupEntity> groups = new ArrayList<GroupEntity>();
		
		if(result !=null){
		if(result.equals(20))
		{
			groups=null;
		}
		else{
		JSONArray arr;
		try {
			arr = new JSONArray(result);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject jobj = arr.getJSONObject(i);
				GroupEntity group = GroupWrapper.wrapGroup(jobj);
				groups.add(group);
			}
		} catch (JSONException e) {
			LOG.warn("warning", e);
		}
		}
		}
		 return groups;
	} // method

	// ==================================================================================

	/*
	 * POST : api/spaces/ShareSpacesWithUsers
	 */

	public ServerResponse shareSpacesWithUsers(JSONArray arr) {

		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/spaces/ShareSpacesWithUsers");

		LOG.trace("started, url: {}", url);

		ServerResponse response = null;

		try {
			result = dc.excuteJsonPostConn(url, arr);

			if ((result != null) && (!result.trim().equals(20))) {

				JSONObject json = new JSONObject(result);

				response = ServerResponseWrapper.wrapResponse(json);
			}

		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		return response;
	}// method

	// ==========================================================================================

	/*
	 * wrapper for api/annotations/GetAnnotationsOnPage/{userId}/{page}/{contentId}/{pageNumber}/{pageSize}
	 * (contentID is the server content id of the viewed content)
	 */
	public ArrayList<AnnotationEntity> getAnnotationsOnPage(String contentID,
			int page, String userID,
			int pageNum,
			int pageSize, String localSpaceId) {

		Content content = nav.getContentByServerIDAndLocalSpaceId(contentID,Integer.parseInt(localSpaceId));

		ArrayList<AnnotationEntity> annotations = new ArrayList<AnnotationEntity>();

		url = BuddyPreferences.getBaseURL().concat("api/annotations/GetAnnotationsOnPage/")
				.concat(BuddyPreferences.getUserID()).concat("/").concat(String.valueOf(page)).concat("/")
				.concat(content.getSpaceContentID()).concat("/")
				.concat(String.valueOf(pageNum)).concat("/")
				.concat(String.valueOf(pageSize));

		LOG.trace("started, url: {}", url);

		result = null;

		result = dc.excuteConn(url);

		if ((result == null) || (result.equals("null"))) {
			annotations = new ArrayList<AnnotationEntity>();
			return annotations;
		}

		try {

			JSONArray arr = new JSONArray(result);

			for (int i = 0; i < arr.length(); i++) {

				JSONObject jobj = arr.getJSONObject(i);

				AnnotationEntity annot = AnnotationsWrapper
						.wrapAnnotation(jobj);

				annot.setContentID(String.valueOf (content.getLocalContentId()));

				annotations.add(annot);
			} // for

		} catch (JSONException e) {
			annotations = new ArrayList<AnnotationEntity>();
			LOG.warn("warning", e);
		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		LOG.trace("ended, annotations: {}", annotations.toString());

		return annotations;

	}// method

	// ==============================================================================================

	// for group and user settings managment

	/*
	 * GET : api/users/GetUserById/{userId}
	 */
	public User getUserByID(String userID) {

		result = null;
		User user = null;

		url = BuddyPreferences.getBaseURL().concat("api/users/GetUserById/").concat(userID);

		LOG.trace("started, url: {}", url);

		try {

			result = dc.excuteConn(url);

			if (result != null && (!result.trim().equals("null"))) {

				JSONObject jObj = new JSONObject(result);

				user = UsersWrapper.wrapUser(jObj);
			}
		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		LOG.trace("ended, result: {}", result);

		return user;

	}// method

	// =================================================================================

	// for group and user settings managment

	// "api/users/GetUserGroupTypeById/{userId}"
	public String getUserGroupType(String userID) {

		result = null;

		url = BuddyPreferences.getBaseURL().concat("api/users/GetUserGroupTypeById/").concat(userID);

		LOG.trace("started, url: {}", url);

		try {

			result = dc.excuteConn(url);

		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		LOG.trace("ended, result: {}", result);

		return result;
	}// mehtod

	// ===================================================================================

	// user login

	// api/users/LogInInfo
	public String signInWithEmail(String email, String password, String cloudId,
			String uuid) {

		result = "";
		url = BuddyPreferences.getBaseURL().concat("api/users/LogInInfo");

		LOG.trace("signInWithEmail started, url: {}", url);

		JSONObject json = new JSONObject();

		try {

			json.put("UserNameOrEmail", email);
			json.put("Password", password);
			json.put("cloudId", cloudId);
			json.put("deviceUUID", uuid);

			LOG.trace("CloudId : {}", cloudId);
			LOG.trace("device uuid : {}", uuid);
			LOG.trace("UserName or Email : {}", email);

		} catch (JSONException e1) {
			LOG.warn("warning", e1);
		}

		try {

			result = PostHttpCon.executeAuthenticatedJSONHttpPost(json, url,
					ctx);

			// a quoted "null" is unquoted before the check below
			if (result != null) {
				if (result.trim().equals("\"null\"")) {
					result = result.replace("\"", "");
				}
			}

			if ((result == null) || result.trim().equals("null")) {
				result = "1";
			}

		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		LOG.trace("ended, result: {}", result);
		return result;

	}// method

	// =================================================================================

	// delete comment form annotation

	// /api/annotations/DeleteCommentById/{id}
	// id = server id of the comment
	public String deleteCommentByID(String commentID) {

		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/annotations/DeleteCommentById/").concat(commentID);

		LOG.trace("deleteCommentByID started, url: {}", url);

		try {
			result = dc.excutePostConn(url,
					new ArrayList());
		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		LOG.trace("ended, result: {}", result);

		return result;

	}// method

/**
 * The Class ServerRequests takes the requests from the UI and
 * sends them to the appropriate HTTP connector
 *
 */


    public boolean uploadDocxContentData(String localContentID, String path) {
        Content content = nav.getContentByLocalID(Integer.parseInt(localContentID));
        Space parentSpace = nav.getContentParentSpace(localContentID);
        boolean done = false;
        ClientConnectionManager clientConnectionManager = null;
        try {

            File DroidLibraryDirectory = new File(
                    Environment.getExternalStorageDirectory()
                            + "/"
                            + ctx.getString(R.string.app_name)
                            + "/"
                            + BuddyPreferences.getUserName() + "/");

            File outputFile = new File(DroidLibraryDirectory, content.getName()
                    + content.getLocalContentId() + ".zip");

            MultipartEntity reqEntity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);
            InputStream is = new FileInputStream(path);

            // Marking the content inProgress and broadcasting updateUI before the upload lets the
            // content grid show the busy state while the request runs.
            nav.updateContentStatusWithLocalID(content.getLocalContentId(), "inProgress");
            Intent intent = new Intent();
            intent.setAction("updateUI");
            ctx.sendBroadcast(intent);

            byte[] bytedata = readBytes(is);

            reqEntity.addPart("docx", new ByteArrayBody(bytedata,"file.docx"));
            url = BuddyPreferences.getBaseURL() + "api/Contents/ConvertDocxToPDF/"
                    + BuddyPreferences.getUserID()
                    + "/" + content.getServerContentID();

            LOG.trace(String.format("uploadDocxContentData started, url: %s", url));

            // This method builds its own HttpClient instead of using dc, so timeouts come from the
            // preference strings, which must hold integers. The connection manager it creates is
            // shut down in the finally block, including after the early return below.
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams,
                    Integer.parseInt(BuddyPreferences.getConnectionTimeOut()));

            HttpConnectionParams.setSoTimeout(httpParams,
                    Integer.parseInt(BuddyPreferences.getSoTimeOut()));

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),
                    80));
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            registry.register(new Scheme("https", socketFactory, 443));

            clientConnectionManager = new ThreadSafeClientConnManager(
                    httpParams, registry);
            DefaultHttpClient httpclient = new DefaultHttpClient(
                    clientConnectionManager, httpParams);

            URI aURL = null;
            try {
                aURL = new URI(BuddyPreferences.getBaseURL());
            } catch (URISyntaxException e1) {
                e1.printStackTrace();
            }

            String deviceID = uid.getDeviceUuid();
            // Credentials are scoped to the host and port of the base URL. The user name is sent
            // as "<userName>;<deviceUUID>" together with the stored password.
            httpclient
                    .getCredentialsProvider()
                    .setCredentials(
                            new AuthScope(aURL.getHost(), aURL.getPort()),
                            new UsernamePasswordCredentials(BuddyPreferences
                                    .getUserName() + ";" + deviceID, BuddyPreferences
                                    .getPassword()));

            HttpPost request = new HttpPost(url);
            request.setEntity(reqEntity);

            LOG.debug(String.format("executing request: %s",
                    request.getRequestLine().toString()));
            HttpResponse response = httpclient.execute(request);

            HttpEntity resEntity = response.getEntity();

            LOG.debug(String.format("response status: %s", response
                    .getStatusLine().toString()));
            LOG.debug(String.format("Upload docx content-type: %s", response
                    .getEntity().getContentType().getValue()));


            Intent updateProgress = new Intent();
            LOG.error("status code" + response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() == 200) {
                if (resEntity != null) {
                    // Opened in append mode, so the downloaded bytes are added after anything
                    // already in that zip file.
                    fileOutputStream = new FileOutputStream(outputFile, true);
                    InputStream instream = resEntity.getContent();
                    byte[] data = new byte[1024];
                    int count;
                    int total = 0;
                    while ((count = instream.read(data)) != -1) {
                        fileOutputStream.write(data, 0, count);

                        total += count;
                        updateProgress.setAction("updateProgress");
                        // Progress is rounded to one decimal and broadcast only when it lands
                        // exactly on 20, 40, 60 or 80. With a content length of 10240, 2048 bytes
                        // read gives 20.0 and is broadcast. An unknown length (-1) gives negative
                        // values, so only the final 100 is sent.
                        double progress = (total * 100)
                                / (double) resEntity.getContentLength();

                        DecimalFormat df = (DecimalFormat) NumberFormat
                                .getNumberInstance(Locale.ENGLISH);
                        df.applyPattern("0.0");
                        progress = Double.parseDouble(df.format(progress));
                        if (progress == 20 || progress == 40 || progress == 60
                                || progress == 80) {
                            updateProgress.putExtra("progress", (int) progress);
                            updateProgress.putExtra("serverContentID", content.getServerContentID());
                            ctx.sendBroadcast(updateProgress);
                        }
                    }

                    fileOutputStream.flush();
                    fileOutputStream.close();
                    instream.close();
                    updateProgress.setAction("updateProgress");
                    updateProgress.putExtra("progress", 100);
                    updateProgress.putExtra("serverContentID", content.getServerContentID());
                    ctx.sendBroadcast(updateProgress);

                    done = fm.unZipApp(content.getName(),
                            content.getServerContentID(),
                            String.valueOf(parentSpace.getLocalSpaceId()));
                    String destDirectory = Environment.getExternalStorageDirectory()
                            + "/"
                            + ctx.getString(R.string.app_name)
                            + "/"
                            + BuddyPreferences.getUserName() + "/"
                            + content.getName() + String.valueOf(content.getLocalContentId())
                            + "unzipped/";
                    // File.list gives no guaranteed order, so when the unzipped folder holds
                    // several files the chosen entry point depends on the file system. An empty or
                    // missing folder leaves the entry point unchanged.
                    File file = new File(destDirectory);
                    String[] files = file.list();
                    if(files != null && files.length > 0) {
                        LOG.debug(String.format("entry point: %s", files[0]));
                        nav.updateContentEntryPointByLocalId(content.getLocalContentId(),
                                files[0]);
                    }
                    return done;
                }

            } else {
                done = false;
            }
        }catch (SocketTimeoutException e) {
            done = false;
            LOG.warn("warning, REQUEST TIMEOUT", e);
        } catch (ConnectTimeoutException e) {
            done = false;
            LOG.warn("warning, REQUEST TIMEOUT", e);
        }catch (ClientProtocolException e) {
            done = false;
            LOG.warn("warning", e);
        } catch (IOException e) {
            done = false;
            LOG.warn("warning", e);
        } finally {
            if (clientConnectionManager != null)
                clientConnectionManager.shutdown();
        }
        return done;
    }

    /**
     * Pptx twin of uploadDocxContentData: the file goes as part "pptx" to the pptx conversion
     * endpoint and is downloaded through fileOutputStreamPptx, so pauseUploadPptx can stop it.
     * Progress, unzip and entry-point handling are the same.
     */
    public boolean uploadPptxContentData(String localContentID, String path) {
        boolean done;
        Content content = nav.getContentByLocalID(Integer.parseInt(localContentID));
        Space parentSpace = nav.getContentParentSpace(localContentID);
        ClientConnectionManager clientConnectionManager = null;
        try {
            done = false;
            File DroidLibraryDirectory = new File(
                    Environment.getExternalStorageDirectory()
                            + "/"
                            + ctx.getString(R.string.app_name)
                            + "/"
                            + BuddyPreferences.getUserName() + "/");

            File outputFile = new File(DroidLibraryDirectory, content.getName()
                    + content.getLocalContentId()  + ".zip");
            MultipartEntity reqEntity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);
            InputStream is = new FileInputStream(path);

            nav.updateContentStatusWithLocalID(content.getLocalContentId(), "inProgress");
            Intent intent = new Intent();
            intent.setAction("updateUI");
            ctx.sendBroadcast(intent);

            byte[] bytedata = readBytes(is);

            reqEntity.addPart("pptx", new ByteArrayBody(bytedata,"file.pptx"));
            url = BuddyPreferences.getBaseURL() + "api/Contents/ConvertPptxToPDF/"
                    + BuddyPreferences.getUserID()
                    + "/" + content.getServerContentID();

            LOG.trace(String.format("upload pptx started, url: %s", url));

            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams,
                    Integer.parseInt(BuddyPreferences.getConnectionTimeOut()));

            HttpConnectionParams.setSoTimeout(httpParams,
                    Integer.parseInt(BuddyPreferences.getSoTimeOut()));

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),
                    80));
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            registry.register(new Scheme("https", socketFactory, 443));

            clientConnectionManager = new ThreadSafeClientConnManager(
                    httpParams, registry);
            DefaultHttpClient httpclient = new DefaultHttpClient(
                    clientConnectionManager, httpParams);

            URI aURL = null;
            try {
                aURL = new URI(BuddyPreferences.getBaseURL());
            } catch (URISyntaxException e1) {
                e1.printStackTrace();
            }

            String deviceID = uid.getDeviceUuid();
            httpclient
                    .getCredentialsProvider()
                    .setCredentials(
                            new AuthScope(aURL.getHost(), aURL.getPort()),
                            new UsernamePasswordCredentials(BuddyPreferences
                                    .getUserName() + ";" + deviceID, BuddyPreferences
                                    .getPassword()));

            HttpPost request = new HttpPost(url);
            request.setEntity(reqEntity);

            LOG.debug(String.format("executing request: %s",
                    request.getRequestLine().toString()));
            HttpResponse response = httpclient.execute(request);

            HttpEntity resEntity = response.getEntity();

            LOG.debug(String.format("response status: %s", response
                    .getStatusLine().toString()));

            Intent updateProgress = new Intent();

            // Only status 200 with a body installs the conversion; a 200 without a body falls
            // through and returns false.
            if (response.getStatusLine().getStatusCode() == 200) {
                if (resEntity != null) {
                    fileOutputStreamPptx = new FileOutputStream(outputFile, true);
                    InputStream instream = resEntity.getContent();
                    byte[] data = new byte[1024];
                    int count;
                    int total = 0;
                    while ((count = instream.read(data)) != -1) {
                        fileOutputStreamPptx.write(data, 0, count);

                        total += count;
                        updateProgress.setAction("updateProgress");
                        double progress = (total * 100)
                                / (double) resEntity.getContentLength();

                        DecimalFormat df = (DecimalFormat) NumberFormat
                                .getNumberInstance(Locale.ENGLISH);
                        df.applyPattern("0.0");
                        progress = Double.parseDouble(df.format(progress));
                        if (progress == 20 || progress == 40 || progress == 60
                                || progress == 80) {
                            updateProgress.putExtra("progress", (int) progress);
                            updateProgress.putExtra("serverContentID", content.getServerContentID());
                            ctx.sendBroadcast(updateProgress);
                        }
                    }

                    fileOutputStreamPptx.flush();
                    fileOutputStreamPptx.close();
                    instream.close();
                    updateProgress.setAction("updateProgress");
                    updateProgress.putExtra("progress", 100);
                    updateProgress.putExtra("serverContentID", content.getServerContentID());
                    ctx.sendBroadcast(updateProgress);
                    done = fm.unZipApp(content.getName(),
                            content.getServerContentID(),
                            String.valueOf(parentSpace.getLocalSpaceId()));
                    String destDirectory = Environment.getExternalStorageDirectory()
                            + "/"
                            + ctx.getString(R.string.app_name)
                            + "/"
                            + BuddyPreferences.getUserName() + "/"
                            + content.getName() + String.valueOf(content.getLocalContentId())
                            + "unzipped/";
                    File f = new File(destDirectory);
                    String[] files = f.list();
                    if(files != null && files.length > 0) {
                        LOG.debug(String.format("entry point: %s", files[0]));
                        nav.updateContentEntryPointByLocalId(content.getLocalContentId(),
                                files[0]);
                    }
                    return done;
                }

            } else {
                done = false;
            }
        }catch (SocketTimeoutException e) {
            done = false;
            LOG.warn("warning, REQUEST TIMEOUT", e);
        } catch (ConnectTimeoutException e) {
            done = false;
            LOG.warn("warning, REQUEST TIMEOUT", e);
        }catch (ClientProtocolException e) {
            done = false;
            LOG.warn("warning", e);
        } catch (IOException e) {
            done = false;
            LOG.warn("warning", e);
        } finally {
            if (clientConnectionManager != null)
                clientConnectionManager.shutdown();
        }
        return done;
    }

    /**
     * Uploads the quiz definition file as multipart part "json" named file.txt and returns the
     * server reply. A missing file returns null before any request is sent, and any exception also
     * returns null.
     */
    public String createQuiz(String spaceID, String jsonFilePath) {
        LOG.error("quiz- ====== createQuiz +++ START +++ ==========");
        result = null;
        url = BuddyPreferences.getBaseURL() + "api/Quizs/CreateQuiz/"
                + spaceID + "/"
                + BuddyPreferences.getUserID();

        LOG.debug(String.format("createQuiz started, url: %s , and jsonFilePath: %s", url,
                jsonFilePath));

        try {
            LOG.error("quiz- createQuiz -1-");
            MultipartEntity reqEntity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);
            File file = new File(jsonFilePath);
            if (!file.exists()) {
                LOG.error("createQuiz FAILED couldn't find the Quiz file");
                result = null;
                return result;
            }
            InputStream is = new FileInputStream(jsonFilePath);

            LOG.error("InputStream is.available() : " + is.available());

            LOG.error("quiz- createQuiz -2-");
            byte[] bytedata = readBytes(is);
            LOG.error("quiz- createQuiz -3-");

            reqEntity.addPart("json", new ByteArrayBody(bytedata,"file.txt"));
            LOG.error("quiz- createQuiz -4-");

            result = dc.excuteMultiPartPostConn(url, reqEntity);
            LOG.error("quiz- createQuiz -5-");
            // The input stream is closed only after a successful request; on the exception paths
            // it is left open.
            is.close();
        } catch (IOException e) {
            LOG.warn("createQuiz IOException" + e);
            result = null;
            return result;
        } catch(Exception e){
            LOG.warn("createQuiz Exception" + e);
            result = null;
            return result;
        }

        LOG.trace(String.format("createQuiz ended, result: %s", result));
        LOG.error("quiz- ====== createQuiz --- END/FIN--- ==========");

        return result;
    }

    /**
     * Reads the quiz zip in 1 KiB blocks into the static byteBuffer while broadcasting space and
     * content progress, then posts it with grade, passing score, title, label and user id as
     * multipart fields. Any failure is logged, and the method returns null.
     */
    public String uploadQuizFromTool(String spaceServerId, String zipFilePath, String grade, String passingScore, String title, String label, String localContentId) {
        LOG.error("quiz- ====== uploadQuizFromTool +++ START +++ ==========");
        result = null;
        url = BuddyPreferences.getBaseURL() + "/api/contents/AddQuizToSpace/";

        LOG.trace(String.format("uploadQuizFromTool started with , spaceId: %s , and zipFilePath: %s, grade: %s, passingScore: %s, title: %s, label: %s    ", spaceServerId, zipFilePath, grade, passingScore, title, label));
        Space parentSpace = nav.getSpaceByServerID(spaceServerId);
        Content content = nav.getContentByLocalID(Integer.parseInt(localContentId));
        try {
            MultipartEntity reqEntity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);
            InputStream is = new FileInputStream(zipFilePath);

            byteBuffer = new ByteArrayOutputStream(
                    is.available());
            int bufferSize = 1024*1024;
            Math.min(is.available(), bufferSize);
            int count;
            long total = 0;
            byte[] data = new byte[1024];
            long spaceTotal = 0;
            ArrayList<Double> progressArray = new ArrayList<Double>();

            int spaceProgress = 0;



            Intent updateProgress = new Intent();
            while ((count = is.read(data)) != -1) {

                byteBuffer.write(data, 0, count);

                spaceTotal += count;

                // Space progress is tracked only when the parent space status is 2. Bytes are
                // added up and broadcast in 1 MiB batches: after 1024 full reads the sum equals
                // 1048576, is sent, and starts again from zero.
                if (parentSpace.getSpaceStatus()
                        == 2) {

                    Intent spaceProgressIntent = new Intent();
                    spaceProgressIntent.setAction("updateSpaceProgress");
                    spaceProgressIntent.putExtra("localContentID", localContentId);
                    spaceProgressIntent.putExtra("localSpaceId", String.valueOf(parentSpace.getLocalSpaceId()));
                    spaceProgress += count;
                    LOG.warn("spaceprogress  1: " + spaceProgress);
                    if (spaceProgress == 1024 * 1024) {
                        LOG.error("==============SPACE PROGRESS IS 1 MB==========");
                        LOG.error("TOTAL: "+ total);
                        spaceProgressIntent.putExtra("progress", spaceProgress);
                        ctx.sendBroadcast(spaceProgressIntent);
                        spaceProgress = 0;
                    }else if (total == Long.parseLong(content.getFileSize())) {
                        LOG.info("==============SPACE PROGRESS IS LESS THAN 1 MB==========");
                        LOG.error("spaceprogress  2: " + spaceProgress);

                        spaceProgressIntent.putExtra("progress", spaceProgress);
                        ctx.sendBroadcast(spaceProgressIntent);
                    }
                }


                updateProgress.setAction("updateProgress");

                // The percentage uses the byte total from before this block is added, and it is
                // broadcast once per threshold. Starting from threshold 0 with a 500 KB file, the
                // first block broadcasts 0 and moves the threshold to 15, then 30, and so on; past
                // 90 it is capped at 99.
                if (Double.parseDouble(content.getFileSize()) > 0) {

                    double progress = 100 * total / Double.parseDouble(content.getFileSize());
                    total += (long) count;
                    DecimalFormat df = (DecimalFormat) NumberFormat
                            .getNumberInstance(Locale.ENGLISH);
                    df.applyPattern("0.0");
                    progress = Double.parseDouble(df.format(progress));
                    if ((int) Math.abs(progress) == getNextDownloadProgress()) {
                        if(!progressArray.contains((double) (int) Math.abs(progress))) {
                            progressArray.add((double) (int) Math.abs(progress));
                            updateProgress.putExtra("progress", (int) Math.abs(progress));
                            updateProgress.putExtra("localContentID", localContentId);
                            updateProgress.putExtra("localSpaceId", String.valueOf(parentSpace.getLocalSpaceId()));
                            ctx.sendBroadcast(updateProgress);
                            LOG.trace("dnldp- UI updated");
                        }
                        if((int) Math.abs(progress) < 99 && getNextDownloadProgress() != 99) {
                            setNextDownloadProgress((int) Math.abs(progress),
                                    Double.parseDouble(content.getFileSize()));
                        }
                    }
                    // Catch-up step: if progress has jumped past the threshold without landing on
                    // it, the threshold is moved ahead of the current progress so later broadcasts
                    // still happen.
                    if(getNextDownloadProgress() < (int) Math.abs(progress) && (int) Math.abs(progress) != 100) {
                        setNextDownloadProgress((int) Math.abs(progress),
                                Double.parseDouble(content.getFileSize()));
                    }

                }
            }
            byte[] bytedata = byteBuffer.toByteArray();


            // The zip goes out under part name "quizFile" with the title as its file name; the
            // other values are plain text parts.
            reqEntity.addPart("quizFile", new ByteArrayBody(bytedata, title + ".zip"));
            reqEntity.addPart("spaceId", new StringBody(spaceServerId));
            reqEntity.addPart("grade", new StringBody(grade));
            reqEntity.addPart("passingScore", new StringBody(passingScore));
            reqEntity.addPart("title", new StringBody(title));
            reqEntity.addPart("label", new StringBody(label));
            reqEntity.addPart("userId", new StringBody(BuddyPreferences.getUserID()));

            result = dc.excuteMultiPartPostConn(url, reqEntity);
        } catch (Exception e) {
            LOG.warn("warning", e);
        }
        LOG.trace(String.format("uploadQuizFromTool ended, result: %s", result));
        LOG.error("quiz- ====== uploadQuizFromTool --- END/FIN --- ==========");
        return result;
    }


    /**
     * Returns the raw achievements reply for this user and space, or null on failure.
     */
    public String getSpaceAchievements(String userId, String spaceID)
    {
    	result = null;
    	url = BuddyPreferences.getBaseURL().concat("api/Quizs/GetSpaceAchievements/")+userId+"/"+spaceID;
    	LOG.trace(String.format("getSpaceAchievements started, url: %s",url));
    	try{result = dc.excuteConn(url);}
		catch(Exception ex){LOG.warn("warning",ex);}
    	LOG.trace(String.format("getSpaceAchievements ended, result: %s",result));
		return result;
    }
    
    /**
     * Returns scores of all members of the specified space in which userId is a member of.
     */
    public ArrayList<UserAchievements> getUsersProgressOnSpace(String userId, String spaceID)
    {
    	result = null;
    	ArrayList<UserAchievements> users = new ArrayList<UserAchievements>();
    	url = BuddyPreferences.getBaseURL().concat("api/Quizs/GetUsersProgressOnSpace/").concat(userId).concat("/").concat(spaceID);
    	LOG.trace(String.format("getUsersProgressOnSpace started, url: %s",url));
    	try
    	{
    		result = dc.excuteConn(url);
    		JSONArray resultArray = new JSONArray(result.trim());
    		for(int i=0;i<resultArray.length();i++)
    		{
    			JSONObject jobj = resultArray.getJSONObject(i);
    			UserAchievements ua = UsersAchievementsWrapper.wrapUserAchievements(jobj);
    			users.add(ua);
    		}
    	}
    	catch(Exception ex){LOG.warn("warning",ex);}
    	
    	LOG.trace(String.format("getUsersProgressOnSpace ended, result: %s",result));
    	return users;
    }
    
    /**
     * Each entry is mapped by hand from Id, Name, Type, IsShared, Class, MembersNo, School and
     * Username. A missing key throws JSONException and stops the loop, keeping the entries read
     * before it.
     */
    public ArrayList<CommunityEntity> getAllUsersOnSpaceByUserId(String userId, String spaceID)
    {
    	result = null;
    	ArrayList<CommunityEntity> users = new ArrayList<CommunityEntity>();
    	url = BuddyPreferences.getBaseURL().concat("api/Users/GetAllUsersOnSpaceByUserId/").concat(userId).concat("/").concat(spaceID);
    	LOG.trace(String.format("getAllUsersOnSpaceByUserId started, url: %s",url));
    	try
    	{
    		result = dc.excuteConn(url);
    		if(result != null)
    		{
    			JSONArray resultArray = new JSONArray(result.trim());
    			for(int i=0;i<resultArray.length();i++)
    			{
    				JSONObject jobj = resultArray.getJSONObject(i);
    				CommunityEntity user = new CommunityEntity();
    				user.setId(jobj.getInt("Id"));
    				user.setName(jobj.getString("Name"));
    				user.setType(jobj.getInt("Type"));
    				user.setShared(jobj.getBoolean("IsShared"));
    				user.setUserClass(jobj.getString("Class"));
    				user.setMembersNo(jobj.getString("MembersNo"));
    				user.setSchool(jobj.getString("School"));
    				if(jobj.getString("Username") != null)
    				{
    					user.setUserName(jobj.getString("Username"));
    				}
    				else
    				{
    					user.setUserName("");
    				}
    				
    				users.add(user);
    			}
    			LOG.trace(String.format("getAllUsersOnSpaceByUserId ended, result: %s",result));
    		}
    	}
    	catch(Exception ex){LOG.warn("getAllUsersOnSpaceByUserId warning",ex);}
    	
    	return users;
    }
    
    /**
     * Same pattern as getUsersProgressOnSpace for the community endpoint: entries are wrapped with
     * UsersAchievementsWrapper, and a failure yields an empty or partial list.
     */
    public ArrayList<UserAchievements> getSpaceCommunity(String userId, String spaceID)
    {
    	result = null;
    	ArrayList<UserAchievements> users = new ArrayList<UserAchievements>();
    	url = BuddyPreferences.getBaseURL().concat("api/spaces/GetSpaceCommunity/").concat(userId).concat("/").concat(spaceID);
    	LOG.trace(String.format("getSpaceCommunity started, url: %s",url));
    	try
    	{
    		result = dc.excuteConn(url);
    		JSONArray resultArray = new JSONArray(result.trim());
    		for(int i=0;i<resultArray.length();i++)
    		{
    			JSONObject jobj = resultArray.getJSONObject(i);
    			UserAchievements ua = UsersAchievementsWrapper.wrapUserAchievements(jobj);
    			users.add(ua);
    		}
    	}
    	catch(Exception ex){LOG.warn("warning",ex);}
    	LOG.trace(String.format("getSpaceCommunity ended, result: %s",result));
    	return users;
    }
    
    /**
     * The list is created only after the reply parses as an array, so a failed request or a
     * non-array reply returns null. A failure part-way returns the quizzes already wrapped.
     */
    public ArrayList<Quiz> getQuizzesProgressOnSpace(String userId, String spaceID)
    {
    	result = null;
    	ArrayList<Quiz> quizzes = null;
    	url = BuddyPreferences.getBaseURL().concat("api/Quizs/GetQuizzesProgressOnSpace/").concat(userId).concat("/").concat(spaceID);
    	LOG.trace(String.format("getQuizzesProgressOnSpace  started, url: %s",url));
    	try
    	{
    		result = dc.excuteConn(url);
    		JSONArray resultArray = new JSONArray(result.trim());
			quizzes = new ArrayList<Quiz>();
    		for(int i=0;i<resultArray.length();i++)
    		{
    			JSONObject jobj = resultArray.getJSONObject(i);
    			Quiz ua = QuizWrapper.wrapQuiz(jobj);
    			quizzes.add(ua);
    		}
    	}
    	catch(Exception ex){LOG.warn("warning",ex);}
    	LOG.trace(String.format("getQuizzesProgressOnSpace ended, result: %s",result));
    	return quizzes;
    }
    
    /**
     * Sends the quiz result with the ids as integers, the score as a double and the pass flag as
     * "1" only when passed trims to "true". DetailedAnswer is put as a string, so the answers JSON
     * travels as escaped text; getUserAnswerOnQuiz parses it a second time for that reason.
     */
    public String answerQuiz(String quizID, String userID, String score, String startDate, String endDate, String questionsJSON, String noOfUngradedQuestions, String passed)
    {
    	String s = passed.trim().equals("true")? "1" : "0";
		result = null;
    	url = BuddyPreferences.getBaseURL().concat("api/Quizs/AnswerQuiz");
    	LOG.trace(String.format("answerQuiz started, url: %s",url));
    	JSONObject json = new JSONObject();
    	try
    	{
    		json.put("QuizId", Integer.valueOf(quizID));		    		
    		json.put("UserId",Integer.valueOf(userID));
    		json.put("Score", Double.valueOf(score));
    		json.put("StartDate", startDate);		    		
    		json.put("EndDate", endDate);		    		        		
    		json.put("DetailedAnswer", questionsJSON);
    		json.put("NumOfUnGradedQuestions", Integer.parseInt(noOfUngradedQuestions));		    		
    		json.put("PassedQuiz", s);		    		
    		result = dc.excuteJsonPostConn(url,json);	    		
    	}
		catch(Exception ex){LOG.warn("warning",ex);}		    	
    	LOG.debug(String.format("json: %s",json.toString()));
    	LOG.trace(String.format("answerQuiz ended, result: %s",result));
		return result;
    }
    
    /**
     * Takes the space id first but puts the user id first in the path. A null reply or parse
     * failure yields an empty or partial list.
     */
    public ArrayList<UserQuiz> getUserProgressOnSpace(String spaceID,String UserID)
	{
			ArrayList<UserQuiz> userquizzes = new ArrayList<UserQuiz>();
			result = null;
			url = BuddyPreferences.getBaseURL().concat("api/Quizs/GetUserProgressOnQuizzes/").concat(UserID).concat("/").concat(spaceID);
	    	LOG.trace(String.format("GetUserProgressOnQuizzes started, url: %s",url));
	    	try
	    	{	    		
	    		result = dc.excuteConn(url);
	    		JSONArray resultArray = new JSONArray(result.trim());
	    		for(int i=0;i<resultArray.length();i++)
	    		{
	    			JSONObject jobj = resultArray.getJSONObject(i);
	    			UserQuiz uq = UserQuizWrapper.wrapQuiz(jobj);
	    			userquizzes.add(uq);
	    		}
	    	}
	    	catch(Exception ex){LOG.warn("warning",ex);}	
	    	LOG.trace(String.format("GetUserProgressOnQuizzes ended, result: %s",result));
	    	return userquizzes;		
	}
    
    /**
     * Stores the reply in a local variable, so the shared result field keeps its previous value.
     */
    public String getUserTotalScoresOnSpace(String spaceID,String UserID)
	{		
			String score = null;
			url = BuddyPreferences.getBaseURL().concat("api/Quizs/GetUserTotalScoresOnSpace/").concat(UserID).concat("/").concat(spaceID);
			LOG.trace(String.format("getUserTotalScoresOnSpace started, url: %s",url));
	    	try
	    	{
	    		score = dc.excuteConn(url);	
	    	}
			catch(Exception ex){LOG.warn("warning",ex);}	    	
	    	LOG.trace(String.format("getUserTotalScoresOnSpace ended, result: %s",score));
	    	
			return score;		
	}
    
    /**
     * The path puts the user id before the quiz id, and the raw reply is returned.
     */
    public String getUserScoreOnQuiz(String quizID,String userID)
	{		
			result = null;
	    	url = BuddyPreferences.getBaseURL().concat("api/Quizs/GetUserScoreOnQuiz/").concat(userID).concat("/").concat(quizID);
	    	LOG.trace(String.format("getUserScoreOnQuiz started, url: %s",url));
	    	try
	    	{
	    		result = dc.excuteConn(url);    		
	    	}
	    	catch(Exception ex){LOG.warn("warning",ex);}
	    	LOG.trace(String.format("getUserScoreOnQuiz ended, result: %s",result));
	    	
			return result;		
	}
    
    /**
     * The local result hides the field of the same name; this.result is only cleared. A null reply
     * makes trim throw, and the outer catch is empty, so the method returns null without logging.
     */
    public String addAnnotationToFavorite(String annotationId)
    {
        String  result=null;
        try {

                this.result=null;
                url = BuddyPreferences.getBaseURL().concat("api/annotations/AddAnnotationToFavorite/").concat(BuddyPreferences.getUserID())
                                .concat("/").concat(annotationId);
                LOG.trace(String.format("started, url: %s", url));
                String res = null;
                try {
                        res = dc.excutePostConn(url);
                } catch (Exception ex) {
                        LOG.warn("warning", ex);
                }
                LOG.trace(String.format("ended, result: %s", res));
                result = res.trim();

        } catch (Exception e) {
        }
        return result;
    }
    
    /**
     * Takes localSpaceId as an int, unlike the string ids of the other annotation fetchers. A null
     * or "null" reply gives an empty list, and a JSONException resets the list to empty.
     */
    public ArrayList<AnnotationEntity> getUserFavoriteAnnotationsOnContent(String contentId, String pageNo, String pageSize, int localSpaceId)
    {
            Content content = nav.getContentByServerIDAndLocalSpaceId(contentId,localSpaceId);
            ArrayList<AnnotationEntity> annotations = new ArrayList<AnnotationEntity>();
            url = BuddyPreferences.getBaseURL().concat("api/annotations/GetUserFavoriteAnnotationsOnContent/").concat(BuddyPreferences.getUserID()).concat("/").
                            concat(content.getSpaceContentID()).concat("/").concat(pageNo).concat("/").concat(String.valueOf(pageSize));
            LOG.trace(String.format("started, url: %s",url));
            result=null;
            result = dc.excuteConn(url);
            if(result != null && !result.equals("null"))
            {
                    try
                    {
                    JSONArray arr = new JSONArray(result);
                    for(int i=0; i<arr.length(); i++)
                    {
                            JSONObject jobj = arr.getJSONObject(i);
                            AnnotationEntity annot = AnnotationsWrapper.wrapAnnotation(jobj);
                            annot.setContentID(String.valueOf(content.getLocalContentId()));
                            annotations.add(annot);
                    }


                    }
                    catch(JSONException e){annotations = new ArrayList<AnnotationEntity>(); LOG.warn("warning",e);}
                    catch(Exception ex){LOG.warn("warning", ex);}
                    LOG.trace(String.format("ended, annotations: %s",annotations.toString()));
            }
            else
                    annotations = new ArrayList<AnnotationEntity>();

            return annotations;
    }
    
    /**
     * Same shape as addAnnotationToFavorite: it returns the trimmed reply, or null without a log
     * line when the reply is null.
     */
    public String deleteFavoriteAnnotation(String annotID){
        String result=null;
        try {

                this.result=null;
                url = BuddyPreferences.getBaseURL().concat("api/annotations/DeleteFavoriteAnnotation/").concat(BuddyPreferences.getUserID())
                                .concat("/").concat(annotID);
                LOG.trace(String.format("deleteFavoriteAnnotation started, url: %s", url));
                String res = null;
                try {
                        res = dc.excutePostConn(url);
                } catch (Exception ex) {
                        LOG.warn("warning", ex);
                }
                LOG.trace(String.format("deleteFavoriteAnnotation ended, result: %s", res));
                result = res.trim();

        } catch (Exception e) {
        }
        return result;
    }
    
    /**
     * The reply is an object whose DetailedAnswer field holds the answers as a JSON array encoded
     * in a string, so that string is parsed again and each entry is wrapped with QuestionWrapper.
     * A JSONException returns the questions wrapped before it.
     */
    public List<Question> getUserAnswerOnQuiz(String userID, String quizID)
	{
    	result = null;
    	
    	new BuddyPreferences(ctx);
    	url = BuddyPreferences.getBaseURL().concat("api/Quizs/GetUserAnswerOnQuiz/").concat(userID).concat("/").concat(quizID);
	    LOG.trace(String.format("GetUserAnswerOnQuiz started, url: %s",url));
	    try
	    {
			result = dc.excuteConn(url);
	    		
	    }
	    catch(Exception ex){LOG.warn("warning",ex);}
	    LOG.trace(String.format("GetUserAnswerOnQuiz ended, result: %s",result));
	    List<Question> questions = new ArrayList<Question>();
    	try {
    		 JSONObject json = new JSONObject(result);
			 JSONArray arr = new JSONArray(json.getString("DetailedAnswer"));
			 for(int i=0;i<arr.length();i++)
			 {
				 Question ques = new Question();
				 ques = QuestionWrapper.wrapQuestions(arr.getJSONObject(i));
				 questions.add(ques);
			 }
	    	 
			 
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
		return questions;		
	}
	
    /**
     * Unlike answerQuiz, the ids and the score go out as strings and no pass flag is sent; the
     * count of ungraded questions must still be numeric.
     */
    public String gradeQuiz(String quizID, String userID, String score, String startDate, String endDate, String questionsJSON, String noOfUngradedQuestions)
    {
    	result = null;
    	url = BuddyPreferences.getBaseURL().concat("api/Quizs/GradeQuiz");
    	LOG.trace(String.format("gradeQuiz started, url: %s",url));
    	JSONObject json = new JSONObject();
    	try
    	{
    		json.put("QuizId", quizID);		    		
    		json.put("UserId",userID);
    		json.put("Score", score);
    		json.put("StartDate", startDate);		    		
    		json.put("EndDate", endDate);		    		        		
    		json.put("DetailedAnswer", questionsJSON);
    		json.put("NumOfUnGradedQuestions", Integer.parseInt(noOfUngradedQuestions));
    		result = dc.excuteJsonPostConn(url,json);	    		
    	}
		catch(Exception ex){LOG.warn("warning",ex);}
    	LOG.trace(String.format("gradeQuiz ended, result: %s",result));
		return result;
    }
    
    /**
     * Strips double quotes from the reply, so "\"1234\"" becomes 1234. Exceptions are dropped
     * without logging, and the method returns whatever result held at that point.
     */
    public String getMyPinCodeByDeviceUUID(String uuid)
    {       	
    	 
         result = null;           
         url = BuddyPreferences.getBaseURL().concat("api/Users/GetMyPinCodeByDeviceUUID/").concat(uuid);
         LOG.trace(String.format("started, url: %s",url));
         try {          	
         	result = dc.excuteConn(url);
         	
         	LOG.debug(String.format("getMyPinCodeByDeviceUUID: result received: %s", result != null));
         	if(result != null)
         		result = result.replace("\"", "");
         } catch (Exception e) {
         }
    	
    	
    	return result;
    	  
    }
    
    /**
     * Wraps each child of the space with SpaceContentDTOWrapper. When the local space with this
     * server id is named "Shared With Me", each child's parent id is set to that space. That space
     * is looked up again for every entry.
     */
    public ArrayList<SpaceContentDTO> getSpacesInfoByParentID(String spaceID){
        LOG.debug(String.format("spaceID: %s",spaceID));
            ArrayList<SpaceContentDTO> dtoList = new ArrayList<SpaceContentDTO>();
            url = BuddyPreferences.getBaseURL().concat("api/spaces/GetSpacesInfoByParentSpaceId/").concat(BuddyPreferences.getUserID()).concat("/")
                            .concat(spaceID);     
            LOG.trace(String.format("getSpacesInfoByParentID started, url: %s",url));
            result = dc.excuteConn(url);
            if(result != null && !result.equals("null"))
            {
            	if(result.trim().equals(20))
            		return null;
            	try
                    {
                    JSONArray arr = new JSONArray(result);
                    for(int i=0; i<arr.length(); i++)
                    {
                            JSONObject jobj = arr.getJSONObject(i);
                            SpaceContentDTO dto = SpaceContentDTOWrapper.wrapDTO(jobj);
                            if(nav.getSpaceByServerID(spaceID).getName().trim().equals("Shared With Me"))
                            		dto.setParentSpaceId(spaceID);
                            dtoList.add(dto);
                    }
                    }
                    catch(JSONException e){LOG.warn("warning", e);}                 
            }
            LOG.trace(String.format("getSpacesInfoByParentID ended, result dtoList: %s",dtoList.toString()));
            return dtoList;
    }
    
    /**
     * Wraps the reply with SpaceWrapper when it is not null; any exception returns null.
     */
    public Space getSpaceInfoById(String userID,String spaceID){
        result=null;
        Space space=null;
        url = BuddyPreferences.getBaseURL().concat("api/spaces/GetSpaceInfoById/").concat(userID).concat("/").concat(spaceID);
        LOG.trace(String.format("getSpaceInfoById started, url: %s",url));
        try
        {
                result = dc.excuteConn(url);
                if(result!=null){
                        JSONObject json = new JSONObject(result);
                        space=SpaceWrapper.wrapSpace(json);
                }
             
        }
        catch(Exception ex){LOG.warn("warning",ex);}        
        LOG.trace(String.format("getSpaceInfoById ended, result: %s",result));
        return space;
    }

    /**
     * Returns the raw reply; the path carries the user id and the space id.
     */
    public String addSpaceToFavs(String userID, String spaceID){
        result = null;
        url = BuddyPreferences.getBaseURL().concat("api/spaces/AddSpaceToFavorites/").concat(userID).concat("/").concat(spaceID);
        LOG.trace(String.format("addSpaceToFavs started, url: %s",url));
        try{ result = dc.excuteConn(url);}
            catch(Exception ex){LOG.warn("warning",ex);}
        LOG.trace(String.format("addSpaceToFavs ended, result: %s",result));
        return result;
    }
    
    /**
     * Counterpart of addSpaceToFavs against the remove endpoint.
     */
    public String removeSpaceFromFavs(String userID, String spaceID){
        result = null;
        url = BuddyPreferences.getBaseURL().concat("api/spaces/RemoveSpaceFromFavorites/").concat(userID).concat("/").concat(spaceID);
        LOG.trace(String.format("removeSpaceFromFavs started, url: %s",url));
        try{ result = dc.excuteConn(url);}
            catch(Exception ex){LOG.warn("warning",ex);}
        LOG.trace(String.format("removeSpaceFromFavs ended, result: %s",result));
        return result;
    }
    
    /**
     * The new label is sent under the JSON key "Objective", the same key editSpaceObjective uses;
     * only the endpoint differs. Both ids must be numeric.
     */
    public ServerResponse editSpaceLabel(String userID,String spaceID,String newLabel){
        result=null;
        ServerResponse serverResponse=null;
        url=BuddyPreferences.getBaseURL().concat("api/spaces/EditSpaceLabel");
        LOG.trace(String.format("editSpaceLabel started, url: %s",url));
        JSONObject json = new JSONObject();
        try {
                json.put("Objective", newLabel);
                json.put("SpaceId", Integer.parseInt(spaceID));
                json.put("UserId", Integer.parseInt(userID));
                result=dc.excuteJsonPostConn(url, json);
                if(result!=null && !result.equals("null")){
                        JSONObject jsonResponse = new JSONObject(result);
                        serverResponse = ServerResponseWrapper.wrapResponse(jsonResponse);
                }
        } catch (Exception e) {
                LOG.warn("warning", e);
        }
        LOG.trace(String.format("editSpaceLabel ended, result: %s",result));
        return serverResponse;
    }
    
    /**
     * Same payload and parsing as editSpaceLabel against the ChangeSpaceObjective endpoint.
     */
    public ServerResponse editSpaceObjective(String spaceID, String userID, String obj){
        result=null;
        ServerResponse serverResponse=null;
        url=BuddyPreferences.getBaseURL().concat("api/spaces/ChangeSpaceObjective");
        LOG.trace(String.format("editSpaceObjective started, url: %s",url));
        JSONObject json = new JSONObject();
        try {
                json.put("Objective", obj);
                json.put("SpaceId", Integer.parseInt(spaceID));
                json.put("UserId", Integer.parseInt(userID));
                result=dc.excuteJsonPostConn(url, json);
                if(result!=null && !result.equals("null")){
                        JSONObject jsonResponse = new JSONObject(result);
                        serverResponse = ServerResponseWrapper.wrapResponse(jsonResponse);
                }
        } catch (Exception e) {
                LOG.warn("warning", e);
        }
        LOG.trace(String.format("editSpaceObjective ended, result: %s",result));
        return serverResponse;
    }
        
    /**
     * Posts the new space with its label, objective, size, parent and type, and returns the
     * trimmed reply. The parent id and the trimmed user id must parse as integers, or the call
     * returns null.
     */
    public String createSpaceWithLabel(String spaceName,String spaceSize,String parentSpaceID,String userID,String isDefault,String obj,String label,int type){
        result=null;
        url=BuddyPreferences.getBaseURL().concat("api/spaces/CreateSpaceWithLabel");
        LOG.trace(String.format("createSpaceWithLabel started, url: %s",url));
        JSONObject json = new JSONObject();
        try {
                json.put("LabelName", label);
                json.put("Objective", obj);
                json.put("SpaceName", spaceName);
                json.put("Size", spaceSize);
                json.put("Parent_Space_Id", Integer.parseInt(parentSpaceID));
                json.put("UserId", Integer.parseInt(userID.trim()));
                json.put("IsDefault", isDefault);
                json.put("type", type);
                result=dc.excuteJsonPostConn(url, json);
                if(result!=null){
                        result=result.trim();
                }
        } catch (Exception e) {
                LOG.warn("warning", e);
        }
        LOG.trace(String.format("createSpaceWithLabel ended, result: %s",result));
        return result;
    }




	private static final int SERVER_CALL_FAILED = 20;


	
	/**
	 * Fetches the user's recent spaces and wraps each with SpaceWrapper. A null or "null" reply
	 * returns an empty list, and a JSONException keeps the spaces wrapped before it.
	 */
	public List<Space> getUserRecentSpaces (){
		List<Space> spacesList = new ArrayList<Space>();
		url = BuddyPreferences.getBaseURL().concat("api/spaces/GetUserRecentSpaces/")
												 .concat(BuddyPreferences.getUserID());
		LOG.trace(String.format("getUserRecentSpaces started, url: %s", url));
		result = dc.excuteConn(url);
		if (result != null && !result.equals("null")) {
			if(result.trim().equals(SERVER_CALL_FAILED)) return null;
		try {
			JSONArray arr = new JSONArray(result);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject jobj = arr.getJSONObject(i);
				Space space = SpaceWrapper.wrapSpace(jobj);
				spacesList.add(space);
			}
		} catch (JSONException e) {
			LOG.warn("warning",e);
		}
		}
		LOG.trace(String.format("getUserRecentSpaces ended, result spacesList: %s",spacesList.toString()));
		return spacesList;
	}
	
	/**
	 * Same flow as getUserRecentSpaces, wrapping each entry with ContentWrapper for the given
	 * space.
	 */
	public List<Content> getUserRecentContent (String spaceId){
		List<Content> contentsList = new ArrayList<Content>();
		List<AnnotationEntity> annots = new ArrayList<AnnotationEntity>();
		url = BuddyPreferences.getBaseURL().concat("api/spaces/GetUserRecentContent/")
												 .concat(BuddyPreferences.getUserID())	
												 .concat("/")
												 .concat(spaceId);
		LOG.trace(String.format("getUserRecentContent started, url: %s", url));
		result = dc.excuteConn(url);
		if (result != null && !result.equals("null")) {
			if(result.trim().equals(SERVER_CALL_FAILED)) return null;
			try {
				JSONArray arr = new JSONArray(result);
				for (int i = 0; i < arr.length(); i++) {
					JSONObject jobj = arr.getJSONObject(i);
					Content dto = ContentWrapper.wrapContent(jobj);
					contentsList.add(dto);
				}
			} catch (JSONException e) {
				LOG.warn("warning", e);
			}
		}
		LOG.trace(String.format("getUserRecentContent ended, result contentslist: %s",contentsList.toString()));
		return contentsList;
	}
	
	/**
	 * Uploads the image as part "img1" and wraps the reply as the updated Space. The local image
	 * file is deleted after the request, but only if nothing threw before that point.
	 */
	public Space addSpaceImage (String path, String userId , String serverSpaceId) throws IOException, JSONException 
	{
		
		
		MultipartEntity reqEntity =  new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		InputStream is = new FileInputStream( path );
		byte[] bytedata = readBytes( is );
	    reqEntity.addPart("img1", new ByteArrayBody( bytedata, "image.png" ));
		url = BuddyPreferences.getBaseURL().concat("api/spaces/EditSpaceThumbnail/")
												 .concat(userId)
												 .concat("/")
												 .concat(serverSpaceId);
		LOG.trace(String.format("addSpaceImage started, url: %s",url));
		String result = dc.excuteMultiPartPostConn(url,reqEntity);
		Space space = null;
		if (result != null ) {
				JSONObject jObj = new JSONObject(result);
				LOG.trace(String.format(" addSpaceImage ended, result: %s",jObj.toString()));
				space = SpaceWrapper.wrapSpace(jObj);	
		} 
		boolean deleteDone =fm.deleteCertainFile(path);
		LOG.debug(String.format("delete done: %b",deleteDone));
		return space;
	}
	
	/**
	 * Saves the thumbnail as "img" plus the local space id with type code 1. It returns false when
	 * the id is null or no local space has this server id.
	 */
	public boolean downloadSpaceImage (String serverSpaceId)
	{
		boolean success = false;
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/spaces/DownloadSpaceThumbnail/")
												 .concat(serverSpaceId);
		LOG.trace(String.format("downloadSpaceImage started, url: %s",url));
		if(serverSpaceId != null)
		{	
			Space space=nav.getSpaceByServerID(serverSpaceId.trim());
			if(space != null)
			{
				FileManager fm = FileManager.getInstance(nav, ctx);
				String imageName = "img" + space.getLocalSpaceId();
				success = fm.downlodThumbnail(url,imageName,1);
			}
		}
		return success;
	}
	
	/**
	 * Saves the thumbnail under the content name followed by its local id, with type code 2, and
	 * returns FileManager's result.
	 */
	public boolean downloadContentImage (Content content)
	{ 
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/contents/DownloadContentThumbnail/")
												 .concat(content.getServerContentID());
		LOG.trace(String.format("downloadContentImage started, url: %s",url));
		FileManager fm = FileManager.getInstance(nav, ctx);
		String imageName = content.getName() + content.getLocalContentId();
		return fm.downlodThumbnail(url,imageName,2);

	}
	
	/**
	 * The path is space, page, last id seen, then user. A null reply makes trim throw inside the
	 * try, so the method returns an empty list.
	 */
	public ArrayList<Feed> getFeedsOnSpace (String spaceID , String pageNo , String lastID){
		result = null;
		ArrayList<Feed> feeds = new ArrayList<Feed>();
		url = BuddyPreferences.getBaseURL().concat("api/Users/GetUserActionLogs/")
				.concat(spaceID)
				.concat("/")
				.concat(pageNo)
				.concat("/")
				.concat(lastID)
				.concat("/")
				.concat(BuddyPreferences.getUserID());
		
		LOG.trace(String.format("getFeedsOnSpace started, url: %s",url));

		try {
			result = dc.excuteConn(url);
			JSONArray resultArray = new JSONArray(result.trim());
			for (int i = 0; i <resultArray.length(); i++) {
				JSONObject jobj = resultArray.getJSONObject(i);
				Feed feed = FeedsWrapper.wrapNewFeeds(jobj);
				feeds.add(feed);
			}
		} catch (Exception e) {
			LOG.warn("getFeedsOnSpace warning", e);;
		}
		
		LOG.trace(String.format("getFeedsOnSpace ended, result: %s",result));
		return feeds;
	}
	
	/**
	 * Returns null for a null or "null" reply; otherwise the reply is wrapped as one annotation.
	 */
	public AnnotationEntity getAnnotationByID (String annotationID)
	{
		AnnotationEntity anE = null;
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/annotations/GetAnnotationById/")
				.concat(annotationID);
		LOG.trace(String.format("getAnnotationByID started, url: %s",url));
		try {
			result = dc.excuteConn(url);
			if(result != null && !result.trim().equals("null"))
			{
				 JSONObject jObj = new JSONObject(result);
				 anE =  AnnotationsWrapper.wrapAnnotation(jObj);
				 LOG.trace(String.format("getAnnotationByID ended with annot %s",anE.toString()));
			}
			
		} catch (Exception e) {
			LOG.warn("warning", e);
		}

		return anE;

		
	}

	/**
	 * The three ids must be numeric and are sent as JSON integers with the new label; the reply is
	 * wrapped as a ServerResponse.
	 */
	public ServerResponse editContentLabel ( String userID, String spaceID, String contentId, String newLabel )
	{
		result = null;
		ServerResponse serverResponse = null;
		url = BuddyPreferences.getBaseURL().concat("api/contents/EditContentLabel");
		LOG.trace(String.format("editContentLabel started, url: %s",url));
		JSONObject json = new JSONObject();
		try {
			json.put("ContentId", Integer.parseInt(contentId));
			json.put("SpaceId",Integer.parseInt(spaceID));
			json.put("UserId", Integer.parseInt(userID));
			json.put("Label", newLabel);
			result = dc.excuteJsonPostConn(url, json);
			if (result != null && !result.equals("null")) {
				JSONObject jsonResponse = new JSONObject(result);
				serverResponse = ServerResponseWrapper.wrapResponse(jsonResponse);
			}
		}catch(Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("editContentLabel ended, result: %s",result));
		return serverResponse;
	}
	
	/**
	 * Returns the raw reply; the last path segment is the space-content id, not the content id.
	 */
	public String addContentToFavs ( String userID, String spaceContentId )
	{
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/contents/AddContentToFavorites/")
												 .concat(userID)
												 .concat("/")											 
												 .concat(spaceContentId);
		LOG.trace(String.format("addContentToFavs started, url: %s",url));
		try {
			result = dc.excuteConn(url);
		}catch(Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("addContentToFavs ended, result: %s",result));
		return result;
	}
	
	/**
	 * Counterpart of addContentToFavs against the remove endpoint, whose path spelling is kept as
	 * the server expects it.
	 */
	public String removeContentFromFavs (String userID, String spaceContentId)
	{
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/contents/RemoveContnentFromFavorites/")
				 						   .concat(userID)
				 						   .concat("/")											 
				 						   .concat(spaceContentId);
		LOG.trace(String.format("removeContentFromFavs started, url: %s",url));
		try {
			result = dc.excuteConn(url);
		}catch(Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("removeContentFromFavs ended, result: %s",result));
		return result;
	}
	
	/**
	 * Returns the server's raw answer about the group and the organization of a certain user.
	 */
	public String getUserGroupAndOrganization(String userID) {
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/users/GetUserGroupAndOrganization/")
				 						   .concat(userID);
		LOG.trace(String.format("getUserGroupAndOrganization started, url: %s",url));
		try {
			result = dc.excuteConn(url);
		}catch(Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("getUserGroupAndOrganization ended, result: %s",result));
		return result;
	}
	

	/**
	 * The stored user id is put in front of the content and space ids. A null or "null" reply
	 * returns null.
	 */
	public Content getContentInfoById (String contentID, String spaceID)
	{
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/contents/GetContentInfoById/").
									    concat(BuddyPreferences.getUserID()).concat("/")
									   .concat(contentID).concat("/").concat(spaceID);
		LOG.trace(String.format("getContentInfoById started, url: %s",url));
		Content content = null;
		try {
			result = dc.excuteConn(url);
			if(result != null && !result.trim().equals("null"))
			{
				LOG.trace(String.format("getContentInfoById result: %s",result));
				JSONObject json = new JSONObject(result);
				content = ContentWrapper.wrapContent(json);
			}
		}catch(Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("getContentInfoById ended, result: %s",result));
		return content;


	}
		
	/**
	 * A file read error is only printed, and the request is still sent; uploaded becomes true
	 * whenever the connector returns a non-null body.
	 */
	public boolean uploadContentThumbnail(String contentID, String spaceID, String bitmapPath) 
	{
		boolean uploaded = false;
		url = BuddyPreferences.getBaseURL().concat("api/Contents/EditContentThumbnail/")
				.concat(BuddyPreferences.getUserID())								
				.concat("/")
				.concat(contentID)
				.concat("/")
				.concat(spaceID);
		
		MultipartEntity reqEntity =  new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		try{
		InputStream is = new FileInputStream( bitmapPath );
		byte[] bytedata = readBytes( is );
	    reqEntity.addPart("img1", new ByteArrayBody( bytedata, "image.png" ));
		} catch (FileNotFoundException e) { e.printStackTrace(); } catch (IOException e) { e.printStackTrace(); }
		
		LOG.trace(String.format("addContentImage started, url: %s",url));
		String result = dc.excuteMultiPartPostConn(url,reqEntity);
		if (result != null ) {
				uploaded = true;
				LOG.trace(String.format(" addContentImage ended, result: %s",result));
		} 
		
		return uploaded;
	}
	
	
	/**
	 * Copies a certain content from one space to another..
	 */
	public ServerResponse copyContent ( String userId , String contentId, String oldSpaceId, String newSpaceId ) 
	{
		
		// The path holds the user, the content, the source space and the target space; the reply
		// is wrapped as a ServerResponse.
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/Contents/CopyContent/")
				.concat(userId)
				.concat("/")
				.concat(contentId)
				.concat("/")
				.concat(oldSpaceId)
				.concat("/")
				.concat(newSpaceId);
		LOG.trace(String.format("copyContent started, url: %s",url));
		ServerResponse response = null;
		try {
			result = dc.excuteConn(url);
			if(result != null && !result.trim().equals("null"))
			{
				JSONObject json = new JSONObject(result);
				response = ServerResponseWrapper.wrapResponse(json);
			}
		}catch(Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("copyContent ended, result: %s",result));
		return response;
	
	}
	
	/**
	 * The new type is passed as a path segment, and the reply is wrapped unless it is null or
	 * "null".
	 */
	public ServerResponse changeSpaceType ( String userID, String spaceID, String newType ) 
	{
		result = null;
		ServerResponse serverResponse = null;
		url = BuddyPreferences.getBaseURL().concat("api/Spaces/ChangeSpaceType/").concat(userID).concat("/").concat(spaceID).concat("/").concat(newType);
		LOG.trace(String.format("changeSpaceType started, url: %s",url));
		try {
			result = dc.excuteConn(url);
			if ( result != null && !result.equals("null")) 
			{
				JSONObject jsonResponse = new JSONObject(result);
				serverResponse = ServerResponseWrapper.wrapResponse(jsonResponse);
			}
			
		} catch (Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("ChangeSpaceType ended, result: %s",result));
		return serverResponse;
	}
	
	/**
	 * Posts the search with paging, the numeric space id and the user id, and maps each hit to a
	 * CommunityEntity. It returns null when the request fails or the reply is "null", and partial
	 * results if mapping fails part-way.
	 */
	public List<CommunityEntity> getUserOrGroupByNameQuery (String query, int pageNo, int pageSize, String serverSpaceId)
	{
	
		List<CommunityEntity> usersAndGroups = null;
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/users/GetUserOrGroupByNameQuery");
		LOG.trace(String.format("getUserOrGroupByNameQuery started, url: %s",url));

		JSONObject json = new JSONObject();
		try {
			json.put("Query", query);
			json.put("PageNo", pageNo);
			json.put("PageSize",pageSize);
			json.put("SpaceId", Integer.parseInt(serverSpaceId));
			json.put("userId", BuddyPreferences.getUserID());
			result = dc.excuteJsonPostConn(url, json);
			if (result != null && !result.equals("null")) {
				JSONArray arr = new JSONArray(result);
				usersAndGroups = new ArrayList<CommunityEntity>();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject jobj = arr.getJSONObject(i);
					CommunityEntity entity = new CommunityEntity();
					entity.setId(jobj.getInt("Id"));
					entity.setName(jobj.getString("Name"));
					entity.setType(jobj.getInt("Type"));
					entity.setShared(jobj.getBoolean("IsShared"));
					entity.setUserClass(jobj.getString("Class"));
					entity.setMembersNo(jobj.getString("MembersNo"));
					entity.setSchool(jobj.getString("School"));
					if(jobj.getString("Username") != null)
						entity.setUserName(jobj.getString("Username"));
					else
						entity.setUserName("");
					usersAndGroups.add(entity);
				}
			}
		}
		catch (Exception e){ LOG.warn("warning", e); }
		
		return usersAndGroups;
		
	}
	
	/**
	 * Same search as getUserOrGroupByNameQuery without a space id, returning null or a list mapped
	 * the same way.
	 */
	public List<CommunityEntity> searchForUserOrGroup (String query, int pageNo, int pageSize)
	{
	
		List<CommunityEntity> usersAndGroups = null;
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/users/SearchForUserOrGroup");
		LOG.trace(String.format("SearchForUserOrGroup started, url: %s",url));
		JSONObject json = new JSONObject();
		try {
			json.put("Query", query);
			json.put("PageNo", pageNo);
			json.put("PageSize",pageSize);
			json.put("userId", BuddyPreferences.getUserID());
			result = dc.excuteJsonPostConn(url, json);
			if (result != null && !result.equals("null")) {
				JSONArray arr = new JSONArray(result);
				usersAndGroups = new ArrayList<CommunityEntity>();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject jobj = arr.getJSONObject(i);
					CommunityEntity entity = new CommunityEntity();
					entity.setId(jobj.getInt("Id"));
					entity.setName(jobj.getString("Name"));
					entity.setType(jobj.getInt("Type"));
					entity.setShared(jobj.getBoolean("IsShared"));
					entity.setUserClass(jobj.getString("Class"));
					entity.setMembersNo(jobj.getString("MembersNo"));
					entity.setSchool(jobj.getString("School"));
					if(jobj.getString("Username") != null)
						entity.setUserName(jobj.getString("Username"));
					else
						entity.setUserName("");
					usersAndGroups.add(entity);
				}
			}
		}
		catch (Exception e){ LOG.warn("warning", e); }
		
		return usersAndGroups;
		
	}
	/**
	 * Shares a space with a user or group, selected by isUser, which goes into the path as "true"
	 * or "false". A permission set equal to Permissions.VIEWER is sent as VIEWER plus one; other
	 * sets go out unchanged.
	 */
	public ServerResponse shareSpaceToUserOrGroup (String userID, int userOrGroupId, String spaceID, long permissionSet,  boolean isUser)
	{
		result = null;
		ServerResponse response = null;
		if(permissionSet == Permissions.VIEWER)
		{	// the viewer permission set is sent incremented by one
			permissionSet ++;
			LOG.debug(String.format("ShareSpace: permissionSet: Viewer %d , after incrementing: %d", Permissions.VIEWER, permissionSet));
		}
		url = BuddyPreferences.getBaseURL().concat("api/spaces/ShareSpaceToUserOrGroup/")
												.concat(userID).concat("/")
												.concat(userOrGroupId+"").concat("/")
												.concat(spaceID).concat("/")
												.concat(permissionSet+"").concat("/")
												.concat(isUser+"");
		LOG.trace(String.format("shareSpaceToUserOrGroup started, url: %s",url));

		try {
			result = dc.excuteConn(url);
			if(result != null && !result.trim().equals("null"))
			{
				response = ServerResponseWrapper.wrapResponse(new JSONObject(result));
			}
			
		}catch(Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("shareSpaceToUserOrGroup ended, result: %s",result));
		return response;

	}
	
	/**
	 * Same path layout as shareSpaceToUserOrGroup, without the permission segment.
	 */
	public ServerResponse unShareSpaceToUserOrGroup (String userID, int userOrGroupId, String spaceID, boolean isUser)
	{
		result = null;
		ServerResponse response = null;
		url = BuddyPreferences.getBaseURL().concat("api/spaces/UnShareSpaceToUserOrGroup/")
				.concat(userID).concat("/")
				.concat(userOrGroupId+"").concat("/")
				.concat(spaceID).concat("/")
				.concat(isUser+"");
		LOG.trace(String.format("unShareSpaceToUserOrGroup started, url: %s",url));

		try {
			result = dc.excuteConn(url);
			if(result != null && !result.trim().equals("null"))
				response = ServerResponseWrapper.wrapResponse(new JSONObject(result));
		}catch(Exception e) {
			LOG.warn("warning", e);
		}
		LOG.trace(String.format("unShareSpaceToUserOrGroup ended, result: %s",result));
		return response;
	}

	
	/**
	 * Keeps its reply in a local variable, leaving the result field unchanged. A failure yields an
	 * empty or partial list of owners.
	 */
	public ArrayList<User> getSpaceOwners (String serverSpaceId) {
		String result = null;
		ArrayList<User> users = new ArrayList<User>();
		url = BuddyPreferences.getBaseURL().concat("api/spaces/GetSpaceOwners/")
				 						   .concat(serverSpaceId);
		LOG.trace(String.format("getSpaceOwners started, url: %s",url));
		try {
			result = dc.excuteConn(url);
			JSONArray arr = new JSONArray(result);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject jobj = arr.getJSONObject(i);
				User user = UsersWrapper.wrapUser(jobj);
				users.add(user);
			}
		} catch (Exception e) { LOG.warn("warning", e); }
		LOG.trace(String.format("getSpaceOwners ended, result: %s",result));
		return users;
	}
	
	/**
	 * The path is user then quiz; entries are wrapped with UserQuizWrapper.
	 */
	public ArrayList<UserQuiz> getUserProgressOnQuiz(String quizID, String userId)
	{
		ArrayList<UserQuiz> userquizzes = new ArrayList<UserQuiz>();
		result = null;
		url = BuddyPreferences.getBaseURL().concat("api/quizs/GetUserProgressOnQuize/").concat(userId).concat("/").concat(quizID);
		LOG.trace(String.format("GetUserProgressOnQuiz started, url: %s",url));
		try {
			result = dc.excuteConn(url);
			JSONArray resultArray = new JSONArray(result.trim());
			for (int i = 0; i < resultArray.length(); i++) {
				JSONObject jobj = resultArray.getJSONObject(i);
				UserQuiz uq = UserQuizWrapper.wrapQuiz(jobj);
				userquizzes.add(uq); 
			}
			
		} catch (Exception e) { LOG.warn("warning", e);  }
		LOG.trace(String.format("GetUserProgressOnQuiz ended, result: %s",result));
		return userquizzes; 
	}

/**
 * This class is responsible to manage all the request that will be sent to cloud server API
 */



    /**
     * This method request and get the count of annotations on a given page number
     * @param userID
     * @param spaceContentID
     * @param pageNo
     * @return the count as an integer
     */
    public int getAnnotationCountOnPage(String userID, String spaceContentID, int pageNo)
    {
        result = null;
        int annotsNo = 0;
        url = BuddyPreferences.getBaseURL()
                .concat("api/Annotations/GetAnnotationCountOnPage/")
                .concat(userID)
                .concat("/")
                .concat(spaceContentID)
                .concat("/")
                .concat(String.valueOf(pageNo));

        LOG.trace(String.format("getAnnotationCountOnPage started, url: %s", url));

        try {
            result = dc.excuteConn(url);
        } catch (Exception e) {
            LOG.warn("warning", e);

        }


        if (result != null && !result.isEmpty())
        {


            LOG.trace(String.format("getAnnotationCountOnPage ended, result: %s", result));
            result = result.replaceAll("\r\n","");
            annotsNo = Integer.parseInt(result.trim());

        }

        return annotsNo;
    }


    /**
     * This method is responsible to perform a request to get a feeds by post Type
     * @param spaceID
     * @param pageNo
     * @param lastID
     * @param type
     * */

    public ArrayList<Feed> getFeedsOnSpaceByType(String spaceID, String pageNo, String lastID,String type) {

        result = null;
        ArrayList<Feed> feeds = new ArrayList<>();
        url = BuddyPreferences.getBaseURL()
                .concat("api/Users/GetUserActionLogsWithType/")
                .concat(spaceID)
                .concat("/")
                .concat(pageNo)
                .concat("/")
                .concat(lastID)
                .concat("/")
                .concat(BuddyPreferences.getUserID())
                .concat("/")
                .concat(type);

        LOG.trace(String.format("getFeedsOnSpaceByType started, url: %s", url));
        try {
            result = dc.excuteConn(url);
            JSONArray resultArray = new JSONArray(result.trim());

            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject jobj = resultArray.getJSONObject(i);

                Feed feed = FeedsWrapper.wrapNewFeeds(jobj);
                feeds.add(feed);
            }
        } catch (Exception e) {
            LOG.warn("getFeedsOnSpaceByType warning", e);
        }

        LOG.trace(String.format("getFeedsOnSpaceByType ended, result: %s", result));
        return feeds;
    }


    /**
     * This method is responsible to perform a request to get all the organization groups
     * according to the pin code of the organization
     *
     * @param pinCode
     * @return the list of the groups as Grade objects.
     */
    public ArrayList<Grade> getAllOrganizationGroups(String pinCode, int type) {
        result = null;
        ArrayList<Grade> groups = new ArrayList<>();
        url = BuddyPreferences.getBaseURL()
                .concat("api/users/GetAllOrganizationGroups/")
                .concat(pinCode)
                .concat("/")
                .concat(String.valueOf(type));

        LOG.trace(String.format("getAllOrganizationGroups started, url: %s", url));

        try {
            result = GetHttpCon.executeAliveConnection(url);


            if (result != null) {
                JSONArray resultArray = new JSONArray(result.trim());

                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject jobj = resultArray.getJSONObject(i);

                    Grade grade = new Grade();
                    grade.setGroupId(jobj.getInt("Id"));
                    grade.setGroupName(jobj.getString("Name"));
                    groups.add(grade);
                }
            }

        } catch (Exception e) {
            LOG.warn("getAllOrganizationGroups warning", e);
        }

        LOG.trace(String.format("getAllOrganizationGroups ended, result: %s", result));

        return groups;
    }


    /**
     * This method is responsible to perform a request to get all the organization groups
     * for a specific user
     *
     * @param userId
     * @return the list of the groups as Grade objects.
     */
    public ArrayList<Grade> getAllOrganizationGroupsByUserId(String userId, int type) {
        result = null;
        ArrayList<Grade> groups = new ArrayList<>();
        url = BuddyPreferences.getBaseURL()
                .concat("api/users/GetAllOrganizationGroupsByUserId/")
                .concat(userId)
                .concat("/")
                .concat(String.valueOf(type));

        LOG.trace(String.format("GetAllOrganizationGroupsByUserId started, url: %s", url));

        try {
            result = dc.excuteConn(url);

            if (result != null) {
                JSONArray resultArray = new JSONArray(result.trim());

                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject jobj = resultArray.getJSONObject(i);

                    Grade grade = new Grade();
                    grade.setGroupId(jobj.getInt("Id"));
                    grade.setGroupName(jobj.getString("Name"));
                    LOG.trace(String.format("Grade %s,  %s", grade.getGroupId(), grade.getGroupName()));
                    groups.add(grade);
                }
            }

        } catch (Exception e) {
            LOG.warn("GetAllOrganizationGroupsByUserId warning", e);
        }

        LOG.trace(String.format("GetAllOrganizationGroupsByUserId ended, result: %s", result));
        return groups;
    }


    /**
     * This method is responsible to perform a request to change the user group
     *
     * @param userId
     * @param newGroupId
     * @return the result of the request.
     */
    public String changeUserGroup(int userId, int newGroupId, int oldGroupId) {
        result = null;
        url = BuddyPreferences.getBaseURL()
                .concat("api/users/ChangeUserGroup/")
                .concat(String.valueOf(userId))
                .concat("/")
                .concat(String.valueOf(newGroupId))
                .concat("/")
                .concat(String.valueOf(oldGroupId));

        LOG.trace(String.format("ChangeUserGroup started, url: %s", url));

        try {
            result = dc.excuteConn(url);

        } catch (Exception e) {
            LOG.warn("warning ", e);
        }

        LOG.trace(String.format("changeUserGroup ended, result: %s", result));
        return result;
    }


    /**
     * This method is responsible to perform a request to leave the space
     *
     * @param userId
     * @param serverSpaceId
     * @return the result of the request.
     */
    public String leaveSpace(int userId, int serverSpaceId) {
        result = null;
        url = BuddyPreferences.getBaseURL()
                .concat("api/spaces/LeaveSpace/")
                .concat(String.valueOf(userId))
                .concat("/")
                .concat(String.valueOf(serverSpaceId));

        LOG.trace(String.format("leaveSpace started, url: %s", url));

        try {
            result = dc.excutePostConn(url, new ArrayList());

        } catch (Exception e) {
            LOG.warn("warning ", e);
        }

        LOG.trace(String.format("leaveSpace ended, result: %s", result));
        return result;
    }


    /**
     * This method is responsible to perform a request to unregister the user from the cloud
     *
     * @param userId
     * @return the result of the request
     */
    public String unregisterCloudId(String userId) {
        result = null;
        url = BuddyPreferences.getBaseURL()
                .concat("api/users/unregisterCloudId/")
                .concat(userId);

        LOG.trace(String.format("unregisterCloudId started, url: %s", url));

        try {
            result = dc.excuteConn(url);


        } catch (Exception e) {
            LOG.warn("unregisterCloudId warning", e);
        }

        LOG.trace(String.format("unregisterCloudId ended, result: %s", result));

        return result;
    }


    /**
     * This method is responsible to perform a request to get all the users on a given assignment
     *
     * @param spaceID
     * @return the users on the assignment
     */
    public ArrayList<User> getUsersOnAssignment(String spaceID, String contentId) {
        result = null;
        ArrayList<User> users = new ArrayList<>();
        url = BuddyPreferences.getBaseURL()
                .concat("api/Users/GetUsersOnAssignment/")
                .concat(BuddyPreferences.getUserID())
                .concat("/")
                .concat(spaceID)
                .concat("/")
                .concat(contentId);

        LOG.trace(String.format("GetUsersOnAssignment started, url: %s", url));

        try {
            result = dc.excuteConn(url);
            JSONArray resultArray = new JSONArray(result.trim());

            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject jobj = resultArray.getJSONObject(i);

                User user = UsersWrapper.wrapUser(jobj);
                users.add(user);
            }
        } catch (Exception e) {
            LOG.warn("GetUsersOnAssignment warning", e);
        }

        LOG.trace(String.format("GetUsersOnAssignment ended, result: %s", result));
        return users;
    }


    /**
     * This method is responsible to perform a request to get all annotations of a user on specific content
     *
     * @param userId
     * @param contentId
     * @return all the annotations of a user
     */
    public ArrayList<AnnotationEntity> getUserAnnotaionsOnAssignment(String userId, String contentId) {
        Content content = nav.getContentByServerSpaceContentId(contentId);

        result = null;
        ArrayList<AnnotationEntity> annotations = new ArrayList<>();
        url = BuddyPreferences.getBaseURL()
                .concat("api/annotations/GetUserAnnotaionsOnContent/")
                .concat(BuddyPreferences.getUserID())
                .concat("/")
                .concat(userId)
                .concat("/")
                .concat(contentId);

        LOG.trace(String.format("getUserAnnotaionsOnAssignment started, url: %s", url));

        try {
            result = dc.excuteConn(url);
        } catch (Exception e)
        {
            LOG.warn("getUserAnnotaionsOnAssignment warning", e);
        }

        if (result != null && !result.equals("null"))
        {
            try {
                JSONArray arr = new JSONArray(result);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jobj = arr.getJSONObject(i);

                    AnnotationEntity annot = AnnotationsWrapper.wrapAnnotation(jobj);
                    annot.setContentID(String.valueOf(content.getLocalContentId()));
                    annotations.add(annot);

                }
            } catch (JSONException e) {
                annotations = new ArrayList<>();
                LOG.warn("warning", e);
            } catch (Exception e) {
                LOG.warn("warning", e);
            }


            LOG.trace(String.format("getUserAnnotaionsOnAssignment ended, result: %s", result));
        } else {
            annotations = new ArrayList<>();
        }


        return annotations;

    }


    /**
     * This method is responsible to perform a request to get all annotations of a given user
     * that mention the current user
     *
     * @param userId
     * @param contentId
     * @return all the annotations of the given user with mention to the current user
     */
    public ArrayList<AnnotationEntity> getAnnotationsMentionedToUserByUserId(String userId, String contentId) {
        Content content = nav.getContentByServerSpaceContentId(contentId);
        result = null;
        ArrayList<AnnotationEntity> annotations = new ArrayList<>();
        url = BuddyPreferences.getBaseURL().concat("api/annotations/GetAnnotationsMentionedToUserByUserId/")
                .concat(userId)
                .concat("/")
                .concat(BuddyPreferences.getUserID())
                .concat("/")
                .concat(contentId);

        LOG.trace(String.format("GetAnnotationsMentionedToUserByUserId started, url: %s", url));

        try {
            result = dc.excuteConn(url);
        } catch (Exception e) {
            LOG.warn("GetAnnotationsMentionedToUserByUserId warning", e);
        }


        if (result != null && !result.equals("null")) {
            try {
                JSONArray arr = new JSONArray(result);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jobj = arr.getJSONObject(i);

                    AnnotationEntity annot = AnnotationsWrapper.wrapAnnotation(jobj);
                    annot.setContentID(String.valueOf(content.getLocalContentId()));
                    annotations.add(annot);
                }
            } catch (JSONException e) {
                annotations = new ArrayList<>();
                LOG.warn("warning", e);
            } catch (Exception e) {

                LOG.warn("warning", e);
            }

            LOG.trace(String.format("GetAnnotationsMentionedToUserByUserId ended, result: %s", result));

        } else {
            annotations = new ArrayList<>();
        }

        return annotations;

    }


    /**
     * contentID is used as the space-content id both for the URL and for the local lookup. A
     * literal "null" reply fails to parse as an array and becomes an empty list; the request
     * itself is sent outside any try.
     */
    public ArrayList<AnnotationEntity> getAnnotationsOnContentPaged(String contentID, String page, String pageSize)
    {
        Content content = nav.getContentByServerSpaceContentId(contentID);
        ArrayList<AnnotationEntity> annotations = new ArrayList<>();
        url = BuddyPreferences.getBaseURL()
                .concat("api/annotations/GetAnnotationsOnContentPaged/")
                .concat(BuddyPreferences.getUserID())
                .concat("/")
                .concat(contentID)
                .concat("/")
                .concat(page)
                .concat("/")
                .concat(pageSize);

        LOG.trace(String.format("GetAnnotationsOnContentPaged started, url: %s", url));


        result = null;

            result = dc.excuteConn(url);


        if (result == null)
        {
            annotations = new ArrayList<>();
        } else {

            try {
                JSONArray arr = new JSONArray(result);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jobj = arr.getJSONObject(i);

                    AnnotationEntity annot = AnnotationsWrapper.wrapAnnotation(jobj);
                    annot.setContentID(String.valueOf(content.getLocalContentId()));
                    annotations.add(annot);
                }
            } catch (Exception e) {
                annotations = new ArrayList<>();
                LOG.warn("warning", e);
            }

            LOG.trace(String.format("GetAnnotationsOnContentPaged ended, result annotations: %s", annotations.toString()));

        }

        return annotations;
    }


    /**
     * The mentioned user's id is the last path segment, and the annotation JSON is the body. A
     * null reply makes trim throw inside the try, and the method returns null.
     */
    public String addAnnotationWithMention(String mentionedUserId, JSONObject jsonObj)
    {
        try {
            result = null;

            url = BuddyPreferences.getBaseURL()
                    .concat("api/annotations/AddAnnotationWithMention/")
                    .concat(mentionedUserId);

            LOG.trace(String.format("AddAnnotationWithMention started, url: %s", url));
            result = dc.excuteJsonPostConn(url, jsonObj);
            LOG.trace(String.format("AddAnnotationWithMention ended, result: %s", result));
            return result.trim();

        } catch (Exception e) {
            LOG.warn("warning", e);
        }

        return null;
    }


    /**
     * This method is responsible to perform a request to get all the groups on a given space
     *
     * @param serverSpaceId
     * @return all the groups
     */
    public ArrayList<Grade> getGroupsOnSpace(String serverSpaceId) {
        ArrayList<Grade> groups = new ArrayList<>();
        result = null;
        url = BuddyPreferences.getBaseURL()
                .concat("api/Spaces/GetGroupsOnSpace/")
                .concat(serverSpaceId);


        LOG.trace(String.format("GetGroupsOnSpace started, url: %s", url));

        try {
            result = dc.excuteConn(url);
            if (result != null) {
                JSONArray arr = new JSONArray(result);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jobj = arr.getJSONObject(i);

                    Grade grade = new Grade();
                    grade.setGroupId(jobj.getInt("Id"));
                    grade.setGroupName(jobj.getString("Name"));
                    groups.add(grade);
                }
            }
        } catch (Exception e) {
            LOG.warn("warning ", e);
        }

        LOG.trace(String.format("GetGroupsOnSpace ended, result: %s", result));
        return groups;
    }


    /**
     * This method is responsible to perform a request to get messages of a chat thread
     *
     * @param threadId
     * @param pageSize
     * @param timeStamp
     * @param up
     * @return all the messages on a thread
     */
    public ArrayList<PrivateMessage> getThreadHistory(String threadId, int pageSize, long timeStamp, boolean up) {
        ArrayList<PrivateMessage> messages = null;
        result = null;
        url = BuddyPreferences.getNewBackEndUrl()
                .concat("sessions/")
                .concat(threadId)
                .concat("/privatemessages/")
                .concat(String.valueOf(pageSize)
                        .concat("/")
                        .concat(String.valueOf(timeStamp)
                                .concat("/")
                                .concat(String.valueOf(up))));


        LOG.trace(String.format("getThreadHistory  started, url: %s", url));

        try {

                result = GetHttpCon.executeAliveConnection(url);
                if (result != null) {
                    JSONArray arr = new JSONArray(result);
                    messages = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jobj = arr.getJSONObject(i);

                        PrivateMessage msg = new PrivateMessage();
                        msg = PrivateMessageWrapper.wrapPrivateMessage(jobj);
                        msg.setThreadId(threadId);
                        messages.add(msg);
                    }

                    LOG.trace(String.format("getThreadHistory ended, result: %s", result));


                }


        } catch (Exception e) {
            LOG.warn("warning ", e);
        }

        return messages;
    }


    /**
     * This method is responsible to perform a request to create a chat session
     *
     * @param creatorId
     * @param creatorName
     * @param creatorGroup
     * @param userId
     * @param userName
     * @param userGroup
     * @param childId
     * @return the created session
     */
    public MessageThread createMessageThread(int creatorId, String creatorName, String creatorGroup, int userId, String userName, String userGroup, String childId) {
        result = null;
        MessageThread thread = null;
        url = BuddyPreferences.getNewBackEndUrl().concat("sessions");

        LOG.trace(String.format("createMessageThread started, url: %s", url));

        JSONObject json = new JSONObject();
        try {
            json.put("userId", creatorId);
            json.put("username", creatorName);
            json.put("groupName", creatorGroup);
            json.put("studentId", childId);

            JSONArray members = new JSONArray();
            JSONObject member = new JSONObject();
            member.put("Id", userId);
            member.put("name", userName);
            member.put("group", userGroup);
            members.put(member);

            json.put("members", members);

            result = PostHttpCon.executeJSONHttpPost(json, url);

            if (result != null && !result.equals("null") && !result.isEmpty() ) {
                JSONObject jsonResponse = new JSONObject(result);
                thread = new MessageThread();
                thread.setThreadId(jsonResponse.getString("id").trim());

                JSONObject creator = jsonResponse.getJSONObject("creator");
                thread.setCreatorId(creator.getInt("id"));
                thread.setCreatorName(creator.getString("name"));
                try {
                    thread.setCreatorGroup(creator.getString("groupName"));
                } catch (Exception e) {
                    thread.setCreatorGroup("");
                }

                try {
                    JSONArray sessionUsers = jsonResponse.getJSONArray("users");
                    if (sessionUsers.length() > 0) {
                        JSONObject user = sessionUsers.getJSONObject(0);

                        thread.setUserName(user.getString("name"));
                        thread.setUserId(user.getInt("id"));
                        try {
                            thread.setUserGroup(user.getString("groupName"));
                        } catch (Exception e) {
                            thread.setUserGroup("");
                        }
                    }
                } catch (Exception e) {
                    LOG.warn("warning", e);
                    return thread;
                }


            } else {
                return thread;
            }

            LOG.trace(String.format("createMessageThread ended, result: %s", result));
        } catch (Exception e) {
            LOG.warn("warning", e);
        }

        return thread;
    }


    /**
     * This method is responsible to perform a request to send a message
     *
     * @param message
     * @return the sent message as returned by the server, or null on failure
     */
    public PrivateMessage sendMessage(final PrivateMessage message) {
        result = null;
        url = BuddyPreferences.getNewBackEndUrl().concat("privatemessages");

        LOG.trace(String.format("sendMessage started, url: %s", url));

        JSONObject json = new JSONObject();

        PrivateMessage msg = null;

        final String threadId = message.getThreadId();
        try {
            json.put("userId", message.getSenderId());
            json.put("username", message.getSenderName());
            json.put("message", message.getMessage());
            json.put("sessionId", message.getThreadId());
            result = PostHttpCon.executeJSONHttpPost(json, url);



            if (result != null && !result.equals("null") && !result.isEmpty() ) {
                JSONObject jsonResponse = new JSONObject(result);
                msg = PrivateMessageWrapper.wrapPrivateMessage(jsonResponse);
                msg.setThreadId(threadId);
                LOG.trace(String.format("sendMessage ended, result: %s", result));
            } else {
                LOG.error("failed to send message ", message.getMessage());
            }
        } catch (Exception e) {
            LOG.warn("warning", e);
            msg = null;
        }
        return msg;
    }


    /**
     * This method is responsible to perform a request to get all the threads of a given user
     *
     * @param userId
     * @param lastUpdateDate
     * @param all
     * @return all the sessions for the user
     */
    public ArrayList<MessageThread> getUserThreads(String userId, long lastUpdateDate, boolean all) {
        ArrayList<MessageThread> threads = null;
        result = null;
        url = BuddyPreferences.getNewBackEndUrl()
                .concat("sessions/user/")
                .concat(userId)
                .concat("/")
                .concat(String.valueOf(lastUpdateDate).concat("/")
                        .concat(String.valueOf(all)));


        LOG.trace(String.format("getUserThreads  started, url: %s", url));

        try {
            result = GetHttpCon.executeAliveConnection(url);

            if (result != null) {
                JSONArray arr = new JSONArray(result);
                threads = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jobj = arr.getJSONObject(i);

                    MessageThread thread = new MessageThread();
                    thread = MessageThreadWrapper.wrapMessageThread(jobj);
                    threads.add(thread);
                }

                LOG.trace(String.format("getUserThreads ended, result: %s", result));
            }

        } catch (Exception e) {
            LOG.warn("warning ", e);
        }

        return threads;
    }


    /**
     * Each parent's userClass is built from localized strings as "<parent> <of> <child name>", and
     * a null reply returns null.
     */
    public ArrayList<User> getChildParents(String childId,String childUserName) {
    	ArrayList<User>parents = null;
        result = null;
        url =BuddyPreferences.getNewBackEndUrl()
                .concat("parent/child/")
                .concat(childId);
        LOG.trace(String.format("getChildParents  started, url: %s", url));
        try {		
            result = GetHttpCon.executeAliveConnection(url);
            if(result != null){
                JSONArray arr = new JSONArray(result);
                parents = new ArrayList<>();

                for ( int i = 0; i < arr.length(); i++ ) {
                	JSONObject jobj = arr.getJSONObject(i);
                	User parent = new User();
                	parent.setUserID(String.valueOf(jobj.getInt("id")));
                	parent.setFirstName(jobj.getString("fullName"));
                	parent.setUserName(jobj.getString("username"));
                	parent.setUserClass(ctx.getString(R.string.parent)+" "+ctx.getString(R.string.of)+" "+childUserName);
                	parents.add(parent);
                }
                LOG.trace(String.format("getChildParents ended, result: %s", result));
            }
        } catch (Exception e) {
            LOG.warn("warning ",e);
        }
        return parents;    	
    }    
    
    /**
     * The group name in each entry's "name" field is stored as the user's class. A null reply
     * returns null.
     */
    public ArrayList<User> getMessagingGroupOrOrgUsers(String userID, int groupID) {
        ArrayList<User> users = null;
        result=null;
        url =BuddyPreferences.getNewBackEndUrl()
                .concat("groups/")
                .concat(String.valueOf(groupID))
                .concat("/users/")
                .concat(userID);
        LOG.trace(String.format("getMessagingGroupOrOrgUsers  started, url: %s", url));
        try {
            result = GetHttpCon.executeAliveConnection(url);

            if(result != null){
                JSONArray arr = new JSONArray(result);
                users = new ArrayList<>();
                
                for ( int i = 0; i < arr.length(); i++ ) {
                	JSONObject jobj = arr.getJSONObject(i);
                	User user = new User();
                	user.setUserID(String.valueOf(jobj.getInt("id")));
                	user.setFirstName(jobj.getString("fullName"));
                    user.setUserClass(jobj.getString("name"));
                	user.setUserName(jobj.getString("username"));
                	users.add(user);
                }
                LOG.trace(String.format("getMessagingGroupOrOrgUsers ended, result: %s", result));                
            }            
        } catch (Exception e) {
            LOG.warn("warning ",e);
        }
        return users;
    }

    /**
     * The query is form-encoded as UTF-8, so "ali b" becomes "ali+b"; if encoding fails, the raw
     * query is used. Results are mapped like getMessagingGroupOrOrgUsers.
     */
    public ArrayList<User> searchMessagingGroupOrOrgUsers(String userID, int groupID, String query) {
        try{
            query = URLEncoder.encode(query,"UTF-8");
        }catch (UnsupportedEncodingException e){
            LOG.error("failed to encode search query",e);
        }
        ArrayList<User> users = null;
        result=null;
        url =BuddyPreferences.getNewBackEndUrl()
                .concat("organization/groups/")
                .concat(String.valueOf(groupID))
                .concat("/users/")
                .concat(userID)
                .concat("/search/")
                .concat(query);

        LOG.trace(String.format("searchMessagingGroupOrOrgUsers  started, url: %s", url));
        try {
            result = GetHttpCon.executeAliveConnection(url);
            if(result != null){
                JSONArray arr = new JSONArray(result);
                users = new ArrayList<>();

                for ( int i = 0; i < arr.length(); i++ ) {
                    JSONObject jobj = arr.getJSONObject(i);
                    User user = new User();
                    user.setUserID(String.valueOf(jobj.getInt("id")));
                    user.setFirstName(jobj.getString("fullName"));
                    user.setUserClass(jobj.getString("name"));
                    user.setUserName(jobj.getString("username"));
                    users.add(user);
                }
                LOG.trace(String.format("searchMessagingGroupOrOrgUsers ended, result: %s", result));
            }

        } catch (Exception e) {
            LOG.warn("warning ",e);
        }
        return users;
    }


    /**
     * Sends a DELETE through DeleteHttpCon and returns the trimmed reply. A null reply makes trim
     * throw inside the try, and the method returns null.
     */
    public String resetMessagesCounter() {
        String done=null;
        try { 
            result=null;
            url = BuddyPreferences.getNewBackEndUrl()
            		.concat("notifications/user/")
            		.concat(BuddyPreferences.getUserID())
            		.concat("/messages");
            LOG.trace(String.format("resetMessagesCounter started, url: %s", url));
            result = DeleteHttpCon.executeHttpDelete(url);
            LOG.trace(String.format("resetMessagesCounter ended, result: %s", result));
            done =  result.trim();
        } catch (Exception e) {
            LOG.warn("warning",e);
        }
        return done; 
    }
    
    /**
     * Returns an empty JSONObject, never null, when the request fails or the reply cannot be
     * parsed.
     */
    public JSONObject getNewAnnouncementsAndMessagesCount() {
        result = null;
        url = BuddyPreferences.getNewBackEndUrl().concat("notifications/user/").concat(BuddyPreferences.getUserID());
        LOG.trace(String.format("getNewAnnouncementsAndMessagesCount started, url: %s", url));
        JSONObject jObj = new JSONObject();
        try {		
            result = GetHttpCon.executeAliveConnection(url);
            LOG.debug(String.format("result: %s", result));
            if(result != null){
                 jObj = new JSONObject(result);
                LOG.debug("Count Json: " + jObj.toString());
            }
        } catch (Exception e) {
            LOG.warn("warning ",e);
        }
        LOG.trace(String.format("getNewAnnouncementsAndMessagesCount ended, result: %s", result));
        return jObj;
    }
    
    /**
     * The path holds user id, delivery time, page size and flag. Each entry is wrapped with the
     * admin variant of AnnouncementWrapper, and failures give an empty or partial list.
     */
    public ArrayList<Announcement> getAdminAnnouncements(int pageSize, String deliveryTime,boolean flag) {
        result = null;
        
        url = BuddyPreferences.getNewBackEndUrl().concat("announcements/user/")
                .concat(BuddyPreferences.getUserID())
                .concat("/")
                .concat(deliveryTime)
                .concat("/")
                .concat(String.valueOf(pageSize))
                .concat("/")
                .concat(String.valueOf(flag));
        LOG.trace(String.format("getAdminAnnouncements started, url: %s", url));
        ArrayList<Announcement> announcementArrayList = new ArrayList<>();
        try{
            result = GetHttpCon.executeAliveConnection(url);
            if(result != null) {
                JSONArray arr = new JSONArray(result);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jobj = arr.getJSONObject(i);
                    announcementArrayList.add(AnnouncementWrapper.wrapAdminJSONToAnnouncement(jobj));
                }
            }
        }catch (Exception e){
            LOG.warn("warning ",e);
        }
        LOG.trace(String.format("getAdminAnnouncements ended, result: %s", result));
        return  announcementArrayList;
    }
    
    /**
     * Same as getAdminAnnouncements keyed by space, using the space variant of the wrapper.
     */
    public ArrayList<Announcement> getSpaceAnnouncements(String spaceIdentifier, int pageSize, String deliveryTime,boolean flag) {
        result = null;

        url = BuddyPreferences.getNewBackEndUrl().concat("announcements/space/")
                .concat(spaceIdentifier)
                .concat("/")
                .concat(deliveryTime)
                .concat("/")
                .concat(String.valueOf(pageSize))              
                .concat("/")
                .concat(String.valueOf(flag));

        LOG.trace(String.format("getSpaceAnnouncements started, url: %s", url));
        ArrayList<Announcement> announcementArrayList = new ArrayList<>();
        try{
            result = GetHttpCon.executeAliveConnection(url);
            if(result != null) {
                JSONArray arr = new JSONArray(result);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jobj = arr.getJSONObject(i);
                    announcementArrayList.add(AnnouncementWrapper.wrapJSONToAnnouncement(jobj));
                }
            }
        }catch (Exception e){
            LOG.warn("warning ",e);
        }
        LOG.trace(String.format("getSpaceAnnouncements ended, result: %s", result));
        return  announcementArrayList;
    }


    /**
     * Any non-null reply is reported as "true" whatever the server sent; null or an exception
     * returns null.
     */
    public String addAnnouncement(Announcement announcement) {
        String addAnnouncement = null;
        try { 
            result=null;
            url = BuddyPreferences.getNewBackEndUrl().concat("announcements/space");
            LOG.trace(String.format("AddAnnouncement started, url: %s", url));
            result = PostHttpCon.executeJSONHttpPost(AnnouncementWrapper.wrapAnnouncementToJson(announcement),url);
            LOG.trace(String.format("AddAnnouncement ended, result: %s", result));
            if (result != null ) {
                result = "true";
            }
            addAnnouncement = result;

        } catch (Exception e) {
            LOG.warn("warning",e);
        }
        return addAnnouncement;
    }
    
    /**
     * DELETE counterpart of resetMessagesCounter for the announcement counter.
     */
    public String resetAnnouncementCounter() {
        String done = null;
        try { 
            result=null;
            url = BuddyPreferences.getNewBackEndUrl()
            		.concat("notifications/user/")
            		.concat(BuddyPreferences.getUserID())
            		.concat("/announcement");
            LOG.trace(String.format("resetAnnouncementCounter started, url: %s", url));            
            result = DeleteHttpCon.executeHttpDelete(url);
            LOG.trace(String.format("resetAnnouncementCounter ended, result: %s", result));
            done = result.trim();
        } catch (Exception e) {
            LOG.warn("warning",e);
        }
        return done;
    }
    
  
    
    /**
     * Returns the raw license reply, or null on failure.
     */
    public String getUserLicenseInfo(String userID) {
        result = null;
        url = BuddyPreferences.getBaseURL().concat("api/users/GetUserLicenseInfo/").concat(userID);
        LOG.trace(String.format("getUserLicenseInfo started, url: %s", url)); 
        try {
            result = dc.excuteConn(url);
        }catch (Exception e){
            LOG.warn("warning ",e);
        }
        LOG.trace(String.format("getUserLicenseInfo ended, result: %s", result)); 
        return result;
    }

    /**
     * Posts the device UUID through PostHttpCon and returns the raw reply, or null on failure.
     */
    public String signUpForFreeTrial(String UUID) {
        try {
            result = null;
            url = BuddyPreferences.getBaseURL().concat("api/users/SignUpTrial");
            LOG.trace(String.format("signUpForFreeTrial started, url: %s", url));
            JSONObject obj = new JSONObject();
            obj.put("DeviceUUID", UUID);
            result = PostHttpCon.executeJSONHttpPost(obj,url);
            LOG.trace(String.format("signUpForFreeTrial ended, result: %s", result));
        } catch (Exception e) {
            LOG.warn("warning",e);
        }
        return result;
    }

    /**
     * Returns the chargeOperationStatus field of the reply. If the reply is not null but lacks
     * that field or is not JSON, result still holds the raw body and that is returned.
     */
    public String upgradeLicense(String promoCode) {
        result = null;
        url = BuddyPreferences.getNewBackEndUrl()
                .concat("charge/")
                .concat(promoCode);

        LOG.trace(String.format("chargeLicense started, url: %s", url));
        try {
            result = dc.excuteConnNewBackEndUrl(url);
            if(result != null){
                JSONObject jObj = new JSONObject(result);
                result = jObj.getString("chargeOperationStatus");
                LOG.trace(String.format("chargeLicense ended, result: %s", result));
            }
        } catch (Exception e) {
            LOG.warn("warning ",e);
        }
        return result;
    }

    /**
     * Same as signUpForFreeTrial with the country added to the JSON body.
     */
    public String signUpForFreeTrialWithCountry(String UUID, String Country) {
        try {
            result = null;
            url = BuddyPreferences.getBaseURL().concat("api/users/SignUpTrialWithCountry");
            LOG.trace(String.format("signUpForFreeTrialWithCountry started, url: %s", url));
            JSONObject obj = new JSONObject();
            obj.put("DeviceUUID", UUID);
            obj.put("Country", Country);
            result = PostHttpCon.executeJSONHttpPost(obj,url);
            LOG.trace(String.format("signUpForFreeTrialWithCountry ended, result: %s", result));
        } catch (Exception e) {
            LOG.warn("warning",e);
        }
        return result;
    }

    /**
     * Reads network time in an AsyncTask so callers do not block: connect to the configured time
     * server, read the date, store it in the static fields and the preferences, then rebuild the
     * internet calendar. Offline, it only rebuilds the calendar from a stored value. Errors are
     * logged, and the finally block disconnects the client.
     */
    private synchronized void getInternetClock() {
        if (!gettingInternetClock) {
            try {
                setInternetClockAsync(new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        gettingInternetClock = true;
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        if(isAlive()){
                            String TIME_SERVER = BuddyPreferences.getTimeServerHost();
                            try {
                                // The date is set to the device time before connecting, so dateTCP
                                // is not null even when the read fails.
                                dateTCP = new Date();
                                timeTCPclient = new TimeTCPClient();
                                try { 
                                    // We want to timeout if a response takes longer than 30 seconds
                                    timeTCPclient.setDefaultTimeout(30000);
                                    timeTCPclient.connect(TIME_SERVER, BuddyPreferences.getTimeServerPort());
                                    
                                    dateTCP = timeTCPclient.getDate();
                                    
                                    if(dateTCP != null){
                                        
                                        timeTCP = dateTCP.getTime();
                                        InternetClockChecked = true;
                                        
                                        LOG.debug("@ServerReq InternetClock oclient.getDate() : " 
                                        		+ String.valueOf(dateTCP));
                                        LOG.debug("@ServerReq InternetClock date.getTime() : " 
                                        		+ timeTCP);

                                    }
                                    
                                    if (dateTCP != null && InternetClockChecked == true) {

                                        setInternetDate(dateTCP);
                                        LOG.debug("@ServerReq InternetClock onPostExecute oclient.getInternetDate() : " 
                                        		+ getInternetDate());

                                        if (timeTCP != 0) {
                                            setInternetTime(timeTCP);
                                            LOG.debug("@ServerReq InternetClock onPostExecute oclient.getInternetTime() : " 
                                            		+ getInternetTime());

                                            BuddyPreferences.setNetCalMills(timeTCP);
                                            BuddyPreferences.setNetUTC_Latest_DailyUpdate(timeTCP);

                                        }
                                        // now with network information
                                        // to return internet time or local time
                                        mintTimeUtils.netCalendar();
                                        
                                        LOG.debug("MintTimeUtils.internetCalendar() : " 
                                        		+ MintTimeUtils.getInternetCalendar());
                                    }
                                } finally {
                                    timeTCPclient.disconnect();
                                }
                            } catch (UnknownHostException ux) {
                                LOG.error("@ServerReq InternetClock UnknownHostException() Message : " 
                                		+ ux.getMessage());
                                LOG.error("@ServerReq InternetClock UnknownHostException() Cause : " 
                                		+ ux.getCause());
                                LOG.error("@ServerReq InternetClock UnknownHostException()" + ux);
                            } catch (EOFException eox) {
                                LOG.error("@ServerReq InternetClock EOFException() Message : " 
                                		+ eox.getMessage());
                                LOG.error("@ServerReq InternetClock EOFException() Cause : " 
                                		+ eox.getCause());
                                LOG.error("@ServerReq InternetClock EOFException()" + eox);
                            } catch (NullPointerException nx) {
                                LOG.error("@ServerReq InternetClock NullPointerException() Message : " 
                                		+ nx.getMessage());
                                LOG.error("@ServerReq InternetClock NullPointerException() Cause : " 
                                		+ nx.getCause());
                                LOG.error("@ServerReq InternetClock NullPointerException()" + nx);
                            }catch (IOException iox) {
                                LOG.error("@ServerReq InternetClock IOException() Message : " 
                                		+ iox.getMessage());
                                LOG.error("@ServerReq InternetClock IOException() Cause : " 
                                		+ iox.getCause());
                                LOG.error("@ServerReq InternetClock IOException()" + iox);
                            } catch (Exception x) {
                                LOG.error("@ServerReq InternetClock Exception() Message : " 
                                		+ x.getMessage());
                                LOG.error("@ServerReq InternetClock Exception() Cause : " 
                                		+ x.getCause());
                                LOG.error("@ServerReq InternetClock Exception()" + x);
                            }
                        }else{
                            LOG.error("isAlive Server Checked Failed" 
                                     + " , @ @ServerReq InternetClock Async");	
                            liveServer = false;

                            // Offline, a stored non-zero network time still lets the internet
                            // calendar be rebuilt from the last reading.
                            if( BuddyPreferences.getNetCalMills() != 0 ){
                                mintTimeUtils.netCalendar();
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        LOG.debug("@ServerReq InternetClock onPostExecute()");
                        gettingInternetClock = false;
                        setInternetClockAsync(null);
                    }
                });
                // The task is started through the static holder; onPostExecute clears the holder
                // and the busy flag so the next call can start a new task.
                getInternetClockAsync().execute(null, null, null);
            } catch (Exception x) {
            	LOG.warn("@ServerReq InternetClock General Exception() Message : " 
                		+ x.getMessage());
                LOG.warn("@ServerReq InternetClock General Exception() Cause : " 
                		+ x.getCause());
                LOG.warn("@ServerReq InternetClock General Exception()" + x);
            }
        } else {
        	LOG.debug("@ServerReq InternetClock can't get it now" 
            		+ " another get request is in progress -2-");
        }
    }



    /**
     * Uploads a file in verified chunks. A fresh upload clears old state, gets a session token,
     * zips and checksums the file; a resumed upload reloads token, path and part count from
     * preferences and seeks past sent chunks. Both then send the remaining chunks, verify each,
     * commit, and return the commit JSON, or null on failure.
     */
    public JSONObject uploadContentDataChunks(String path, String contentID, String localSpaceId) throws IOException, JSONException {
        LOG.trace("OKSR- uploadContentDataChunks ++++STARTED +++");

        LOG.trace("OKSR- uploadContentDataChunks path : " + path);
        LOG.trace("OKSR- uploadContentDataChunks file length : " + new File(path).length());
        LOG.trace("OKSR- uploadContentDataChunks contentID : " + contentID);
        LOG.trace("OKSR- uploadContentDataChunks localSpaceId : " + localSpaceId);

        if (FileManager.isResumeUpload()) {
            LOG.debug("OKSR- sr- Current contentID : " + contentID);
            LOG.debug("OKSR- sr- Stored in bPref contentID : " + BuddyPreferences.getPausedFileLocalContentId());
            if (!contentID.equals(BuddyPreferences.getPausedFileLocalContentId())) {
                FileManager.setResumeUpload(true);
            }
        }

        // A cancel flag left over from an earlier upload is cleared so the cancel check inside the
        // loop reacts only to a cancel pressed during this upload.
        if (FileManager.isCancelUpload()) {
            FileManager.setCancelUpload(false);
        }

        // A new client is made for each upload, replacing the shared static one the time-lock
        // methods also use.
        srOkHttpClient = new OkHttpClient();

        final Intent updateProgress = new Intent();
        final Intent intent = new Intent();

        // The content field is set here, and clearUploadContentDataChunks writes to it later, so
        // clearing refers to this upload.
        content = nav.getContentByServerIDAndLocalSpaceId(contentID, Integer.parseInt(localSpaceId));
        Space parentSpace = nav.getSpaceByLocalID(Integer.parseInt(localSpaceId));
        LOG.debug("OKSR- parentSpace : " + parentSpace);
        LOG.info("OKSR- parentSpace.getServerSpaceId() : " + parentSpace.getServerSpaceId());
        JSONObject jsonToReturn = null;
        final String separator = "/";

        LOG.debug("OKSR- pu- ru- FileManager.isResumeUpload() : " + FileManager.isResumeUpload());

        // #NewUpload-State!
        if (FileManager.isResumeUpload() == false) {
            LOG.debug("OKSR- pu- ru- ============NORMAL=====UPLOAD===== ");
            LOG.debug("OKSR- ================UPLOAD=====INFO==========START======");
            LOG.debug("oksr- content ================UPLOADINFO========ServerReq========");
            LOG.debug("oksr- cnsmr- content.getName() : " + content.getName());
            LOG.debug("oksr- cnsmr- content.getLocalContentId() : " + content.getLocalContentId());
            LOG.debug("oksr- cnsmr- content.getCategory() : " + content.getCategory());
            LOG.debug("oksr- cnsmr- content.getContentStatus() : " + content.getContentStatus());
            LOG.debug("oksr- cnsmr- content.getServerContentID() : " + content.getServerContentID());
            LOG.debug("oksr- cnsmr- content.getSpaceContentID() : " + content.getSpaceContentID());
            LOG.debug("oksr- cnsmr- content.getContentLabel() : " + content.getContentLabel());
            LOG.debug("oksr- content ================UPLOADINFO========ServerReq========");
            LOG.debug("OKSR- ================UPLOAD=====INFO==========END/FIN======");

            LOG.debug("OkSr- nuw- clr- clear before Resuming Upload");
            LOG.debug("OkSr- nuw- clr- calling with contentID : " + contentID);
            // Clearing first wipes the stored resume data and flags of any earlier upload,
            // including FileManager's resume and pause flags, so nothing from it carries into this
            // one.
            clearUploadContentDataChunks(contentID);
            SpaceBrowseGridViewAdapter.setCancelUpload(false);
            LOG.debug("OkSr- nuw- 1- setUploadedFileStatus - uploading");
            LOG.debug("OkSr- nuw- 1- setUploadedFileStatus for the local content : " + content.getLocalContentId());
            BuddyPreferences.setUploadedFileStatus("uploading");
            nav.updateContentStatusWithLocalID(content.getLocalContentId(), "inProgress");

            intent.setAction("updateUI");
            ctx.sendBroadcast(intent);

//          ** Show The Upload Progress Bar !
            updateProgress.setAction("updateProgress");
            updateProgress.putExtra("progress", progress);
            updateProgress.putExtra("serverContentID", contentID);
            ctx.sendBroadcast(updateProgress);
            LOG.debug("OKSR- ui- -1- upload progress: " + progress);

            // The content id and parent space id are saved because the commit step reads them back
            // from preferences rather than from local variables.
            BuddyPreferences.setNewUploadContentID(contentID);
            LOG.info("OKSR- Buddy content : " + BuddyPreferences.getNewUploadContentID());

            BuddyPreferences.setUploadedContent_ParentSpace_ServerSpaceId(parentSpace.getServerSpaceId());

            // ** calling UploadSessionId (uUsId) //
            LOG.trace("oksr- gUsId- : getUploadsessionId(parentSpace, contentID) ", parentSpace, contentID);
            // The session token from NewServerRequests identifies this upload in every chunk
            // request. An empty token marks the upload failed and sets destroyUpload.
            mUploadSessionId = nSr.getUploadsessionId(parentSpace, contentID);
            LOG.trace("oksr- gUsId- : upload_Token/mUploadSessionId : " + mUploadSessionId);

            // **  Get the Upload_Token

            if (mUploadSessionId.equals("") || mUploadSessionId == null || mUploadSessionId.isEmpty()) {
                LOG.warn("OKSR- gUsId- failed to get upload_Token: ERROR");
                setDestroyUpload(true);
                LOG.debug("OkSr- nuw- 2- setUploadedFileStatus - failed");
                BuddyPreferences.setUploadedFileStatus("failed");
                LOG.debug("OkSr- nuw- 2- setUploadedFileStatus - for Content : " + String.valueOf(content.getLocalContentId()));
                newUpUtils.updateUploadOperationInfo(String.valueOf(content.getLocalContentId()));
                intent.setAction("updateUI");
                nav.updateContentStatusWithLocalID(content.getLocalContentId(), "true");
                ctx.sendBroadcast(intent);
                try {
                    throw new Exception("failed to get upload_Token - Unexpected ERROR ");
                } catch (Exception e) {
                    newUpUtils.updateUploadOperationInfo(String.valueOf(content.getLocalContentId()));
                    intent.setAction("updateUI");
                    nav.updateServerContentIdByLocalId(content.getLocalContentId(), "");
                    nav.updateContentStatusWithLocalID(content.getLocalContentId(), "true");
                    ctx.sendBroadcast(intent);
                    LOG.error("OkSr- gUsId- getting Failure cause : " + e.getCause());
                    LOG.error("OkSr- gUsId- getting Failure Message : " + e.getMessage());
                    e.printStackTrace();
                }
            }

            // ** To Get Filename
            file_name = content.getName();
            LOG.debug("OKSR- sr- file_name : " + file_name);
            BuddyPreferences.setPausedFileName(file_name);

            // ** To Get File's path
            try {
                // The zip is built in <external storage>/<app name>/<user>/<contentID>/ as
                // "<content name>.zip", and that path is saved so a resume can reopen it.
                String uploadDirectoryPath =
                        String.valueOf(Environment.getExternalStorageDirectory()).concat("/")
                                .concat(ctx.getString(R.string.app_name)).concat("/")
                                .concat(BuddyPreferences.getUserName()).concat("/")
                                .concat(contentID).concat("/");

                LOG.debug("oksr- zip- uploadDirectoryPath : " + uploadDirectoryPath);

                uploadDirectory = new File(uploadDirectoryPath);
                if (uploadDirectory.exists()) {
                    LOG.warn("This Upload Directory should not be here");
                } else {
                    LOG.warn("This Upload Directory Created");
                    uploadDirectory.mkdir();
                }

                file_localPath = uploadDirectoryPath.concat(file_name).concat(".zip");
                LOG.debug("oksr- zip- file_localPath : " + file_localPath);

                tempfile = new File(file_localPath);
                // A zip left from an earlier attempt is deleted so the archive is built from
                // scratch.
                if (tempfile.exists()) {
                    LOG.warn("OKSR- sr- zip- Compressed file found before even compressing it!!!");
                    tempfile.delete();
                }
                // ** HTML content is zipped as a directory, anything else as a single file
                if (content.getApplicationType().trim().contains("html")) {
                    LOG.debug("OKSR- sr- zip- Compresseing an HTML File");
                    LOG.debug("oksr- String file_localPath : " + file_localPath);
                    LOG.debug("oksr- String path : " + path);
                    CreateZipFileFromSingleFileWithZipOutputStream cs
                            = new CreateZipFileFromSingleFileWithZipOutputStream(file_localPath, path);
                    file = new RandomAccessFile(cs.zipDirectory(new File(file_localPath), new File(path)), "r");
                } else {
                    CreateZipFileFromSingleFileWithZipOutputStream cs
                            = new CreateZipFileFromSingleFileWithZipOutputStream(file_localPath, path);
                    file = new RandomAccessFile(cs.zipFile(), "r");
                }

                BuddyPreferences.setPausedFileLocalPath(file_localPath);
                // The length is saved because getUploadpieces reads it from preferences, not from
                // this field.
                length = file.length();
                BuddyPreferences.setTotalFileLength(length);
                LOG.debug("OkSr- file length : " + length);
                // A zero-length archive cannot be chunked: it is marked failed, and the catch
                // below resets the content's server id and status.
                if (length == 0) {
                    setDestroyUpload(true);
                    LOG.debug("OkSr- nuw- 3- setUploadedFileStatus - failed");
                    BuddyPreferences.setUploadedFileStatus("failed");
                    throw new Exception("OkSr- excp- File Length ERROR Exception ");
                }
            } catch (Exception e) {
                newUpUtils.updateUploadOperationInfo(String.valueOf(content.getLocalContentId()));
                intent.setAction("updateUI");
                nav.updateServerContentIdByLocalId(content.getLocalContentId(), "");
                nav.updateContentStatusWithLocalID(content.getLocalContentId(), "true");
                ctx.sendBroadcast(intent);
                LOG.warn("OkSr- PstMulti - file Zipping Exception!!!!!");
                LOG.warn("OkSr- PstMulti - file Zipping Exception Cause : " + e.getCause());
                LOG.warn("OkSr- PstMulti - file Zipping Exception Message : " + e.getMessage());
                LOG.warn("warning", e);
                e.printStackTrace();
            }

            // ** Calculate TOTAL MD5 CheckSum, up to 3 attempts
            try {
                for (int i = 0; i < 3; i++) {
                    // The checksum is saved to preferences so a resumed upload and the final
                    // commit send the same file checksum.
                    file_checkSum = MD5.calculateMD5(new File(file_localPath));
                    if (!file_checkSum.isEmpty() && file_checkSum != null
                            && file_checkSum != "null" && file_checkSum != "") {
                        LOG.debug("OkSr- file checkSum 1 : " + file_checkSum);
                        BuddyPreferences.setUploadedFileCheckSum(file_checkSum);
                        break;
                    }
                }
                if (file_checkSum.equals("null") || file_checkSum == null) {
                    setDestroyUpload(true);
                    LOG.debug("OkSr- MD5 - file_checkSum- failed");
                    BuddyPreferences.setUploadedFileStatus("failed");
                    newUpUtils.updateUploadOperationInfo(String.valueOf(content.getLocalContentId()));
                    intent.setAction("updateUI");
                    nav.updateServerContentIdByLocalId(content.getLocalContentId(), "");
                    nav.updateContentStatusWithLocalID(content.getLocalContentId(), "true");
                    ctx.sendBroadcast(intent);
                    throw new Exception("OkSr- excp- File Length ERROR Exception ");
                }
            } catch (Exception e) {
                LOG.warn("OkSr- PstMulti - file TOTAL checkSum Exception!!!!!");
                LOG.warn("checkSum Exception getCause :", e.getCause());
                LOG.warn("checkSum Exception getMessage : ", e.getMessage());
                LOG.warn("checkSum Exception", e);
                e.printStackTrace();
            }

            // ** To upload file in Chunks

            ChnkSze = getUploadChunkSize(file.length());
            setChunkSize(ChnkSze);
            BuddyPreferences.setUploadedChunkSize(String.valueOf(ChnkSze));

            LOG.debug("OKSR- upload chunks - lastchunkId : " + lastchunkId);
            // On a new instance lastchunkId is 0, so a fresh upload starts at chunk 1 with no
            // verified parts.
            if (lastchunkId == 0) {
                mChnkNmbr = lastchunkId + 1;
                LOG.trace("OKSR- mChunkNumber @ before upload loop -2- : " + mChnkNmbr);
                uploadedParts = 0;
            } else {
                mChnkNmbr = lastchunkId;
                LOG.trace("OKSR- mChunkNumber @ before upload loop -3- : " + mChnkNmbr);
            }

            remainingLength = length;
            LOG.trace("OKSR- remainingLength = length " + remainingLength);


        } else {
            // #ReNewUpload-State!
            LOG.debug("OKSR- pu- ru- ============PAUSE/RESUME=====UPLOAD===== ");
            LOG.debug("OKSR- ================UPLOAD=====INFO==========START======");
            LOG.debug("oksr- content ================UPLOADINFO========ServerReq========");
            LOG.debug("oksr- cnsmr- content.getName() : " + content.getName());
            LOG.debug("oksr- cnsmr- content.getLocalContentId() : " + content.getLocalContentId());
            LOG.debug("oksr- cnsmr- content.getCategory() : " + content.getCategory());
            LOG.debug("oksr- cnsmr- content.getContentStatus() : " + content.getContentStatus());
            LOG.debug("oksr- cnsmr- content.getServerContentID() : " + content.getServerContentID());
            LOG.debug("oksr- cnsmr- content.getSpaceContentID() : " + content.getSpaceContentID());
            LOG.debug("oksr- cnsmr- content.getContentLabel() : " + content.getContentLabel());
            LOG.debug("oksr- content ================UPLOADINFO========ServerReq========");
            LOG.debug("OKSR- ================UPLOAD=====INFO==========END/FIN======");

            LOG.debug("OKSR- ui- ru- -A- upload progress: " + progress);
            SpaceBrowseGridViewAdapter.setCancelUpload(false);
            BuddyPreferences.setUploadedFileStatus("uploading");
            newUpUtils.updateUploadOperationInfo(String.valueOf(content.getLocalContentId()));
            // A resumed upload reuses the saved session token instead of asking for a new one, so
            // the server can match the new chunks to the parts it already has.
            mUploadSessionId = BuddyPreferences.getPausedUploadToken();
            LOG.trace("OkSr- gUsId- ru- upload_Token/mUploadSessionId : " + mUploadSessionId);

            // ** Get FileName
            file_name = BuddyPreferences.getPausedFileName();
            LOG.debug("OKSR- ru- file_name : " + file_name);


            // ** To Read File Bytes

            file_localPath = BuddyPreferences.getPausedFileLocalPath();
            LOG.debug("OKSR- ru- zip- resumed file_localPath : " + file_localPath);

            // ** To Get File's path
            tempfile = new File(file_localPath);
            if (tempfile.exists()) {
                LOG.trace("OKSR- ru- zip- file found ");
            } else {
                LOG.warn("OKSR- ru- zip- file NOT FOUND!!! ");
                try {
                    setDestroyUpload(true);
                    LOG.debug("OkSr- nuw- 4- setUploadedFileStatus - failed");
                    BuddyPreferences.setUploadedFileStatus("failed");
                    newUpUtils.updateUploadOperationInfo(String.valueOf(content.getLocalContentId()));
                    nav.updateServerContentIdByLocalId(content.getLocalContentId(), "");
                    nav.updateContentStatusWithLocalID(content.getLocalContentId(), "true");
                    ctx.sendBroadcast(intent);
                    throw new Exception("OkSr- excp- File . zip not found ");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            file = new RandomAccessFile(file_localPath, "r");
            LOG.debug("OKSR- ru- resumed file : " + file_name);
            length = file.length();
            BuddyPreferences.setTotalFileLength(length);
            LOG.debug("OKSR- ru- resumed file.length() : " + length);

            file_checkSum = BuddyPreferences.getUploadedFileCheckSum();

            ChnkSze = getUploadChunkSize(file.length());
            setChunkSize(ChnkSze);
            BuddyPreferences.setUploadedChunkSize(String.valueOf(ChnkSze));

            LOG.debug("OKSR- upload chunks - lastchunkId 2- : " + BuddyPreferences.getLastchunkId());
            uploadedParts = BuddyPreferences.getUploadedParts();
            LOG.trace("OKSR- ru- uploadedParts : " + uploadedParts);
            mChnkNmbr = uploadedParts + 1;
            LOG.trace("OKSR- ru- mChnkNmbr : " + mChnkNmbr);

            LOG.info("OKSR- ru @ Stream ");
            // Skips the parts already verified: with 1 MiB chunks and 3 parts sent, the file is
            // moved to byte 3145728, total starts there, and the next chunk is number 4.
            long skip = getChunkSize() * uploadedParts;
            LOG.info("OKSR- ru- Modified Stream , Skiped by : " + skip + " Bytes");
            file.seek(skip);
            total = getChunkSize() * uploadedParts;
            LOG.info("OKSR- ru- Modified total : " + total);
            noOfBytesSent = total;
            LOG.info("OKSR- ru- @Modified file.length : " + length);
            remainingLength = length - total;
            LOG.info("OKSR- ru- Modified remainingLength : " + remainingLength);
            LOG.info("OKSR- ru- Modified total + remainingLength : " + (total + remainingLength));

            // Progress is the share of bytes already sent: 3 MiB of a 5 MiB file gives 60. When it
            // is 0, no progress broadcast is made on resume.
            progress = (int) (((float) noOfBytesSent / length) * 100);
            if (progress == 0) {
                LOG.warn("OKSR- ru- ui- upload progress is equal ZERO , don't updtate progress ");
            } else {
                nav.updateContentStatusWithLocalID(content.getLocalContentId(), "inProgress");
                LOG.debug("oksr- ru- ui- -2- updating file in database with the new Value (inProgress)");
                nSr.progressArr.clear();
                nSr.setNextProgressValue(progress);
                updateProgress.setAction("updateProgress");
                updateProgress.putExtra("progress", progress);
                updateProgress.putExtra("serverContentID", contentID);
                ctx.sendBroadcast(updateProgress);
                nav.updateContentStatusWithLocalID(content.getLocalContentId(), "inProgress");
                intent.setAction("updateUI");
                ctx.sendBroadcast(intent);
                LOG.warn("oksr- ru- ui- -2- upload progress: " + progress);
            }
        }

        pieces = getUploadpieces();
        LOG.debug("oksr- gUPcs- PstMulti - pieces : " + pieces);
        // When every part was uploaded before a pause, the loop is skipped and the code goes
        // straight to the commit check below.
        if (uploadedParts != pieces) {

            commitAllPartUploadSafely = false;
            // Chunk upload URL: new back end, upload path, then user, parent server space and
            // content id.
            String uploadMultipartURL = BuddyPreferences.getNewBackEndUrl().concat(BuddyPreferences.getNewUploadURL()
                    .concat(separator).concat(BuddyPreferences.getUserID())
                    .concat(separator).concat(parentSpace.getServerSpaceId())
                    .concat(separator).concat(contentID));


            try {

                LOG.trace("oksr- *<try Upload Chunk>* ***STRT***: ");
                mChunkNumber = mChnkNmbr;
                while (mChunkNumber <= pieces) {
                    LOG.debug("oksr- chunkId++ " + mChunkNumber);

                    // The chunk number is saved before the send, so the commit and a resume see
                    // the last chunk that was attempted.
                    BuddyPreferences.setPausedChunkNumber(String.valueOf(mChunkNumber));
                    BuddyPreferences.setLastchunkId(mChunkNumber);

                    LOG.trace("OKSR- mChunkNumber " + mChunkNumber);
                    LOG.debug("OKSR- remainingLength : " + remainingLength);
                    // The final chunk is cut to what is left, e.g. a 2.5 MiB file with 1 MiB
                    // chunks gives a third chunk of 524288 bytes. The comparison uses the nominal
                    // size ChnkSze because chunkSize may already be smaller.
                    if (remainingLength < ChnkSze) {
                        LOG.info("OKSR- remainingLength < chunkSize");
                        setChunkSize((int) remainingLength);
                        BuddyPreferences.setUploadedChunkSize(String.valueOf(getChunkSize()));
                    }
                    LOG.debug("OKSR- chunkSize : " + getChunkSize());
                    buffer = new byte[getChunkSize()];

                    // ** For File Stream Offset
                    try {
                        // Reads from the file's current position, which moves forward by the bytes
                        // read, so the next pass continues where this one ended.
                        file.read(buffer);
                    } catch (Exception excpS) {
                        LOG.warn("offset fail!!" + excpS);
                        excpS.printStackTrace();
                    }

                    total += getChunkSize();
                    LOG.debug("OKSR- total += chunkSize : " + total);
                    spaceProgress += getChunkSize();
                    LOG.debug("OKSR- spaceProgress += chunkSize : " + spaceProgress);

                    noOfSpaceBytesSent += getChunkSize();
                    LOG.info("OKSR- total : " + total);
                    LOG.debug("OKSR- remainingLength : " + remainingLength);
                    LOG.debug("OKSR- chunkSize : " + getChunkSize());
                    LOG.debug("OKSR- total file.length() : " + file.length());


                    LOG.trace("OKSR-  Prepairing chunkId# " + mChunkNumber + "for upload");
                    try {
                        // Each chunk's MD5 goes out with the chunk so the server can check it; it
                        // is also saved to preferences.
                        chunk_checkSum = MD5.calculateChunkMD5(buffer);
                        BuddyPreferences.setUploadedChunkCheckSum(chunk_checkSum);
                    } catch (Exception e) {
                        LOG.warn("OkSr- chunk_checkSum Exception!!! : " + e);
                    }

//                  ** Chunk Upload ** //

                    remainingLength = remainingLength - getChunkSize();
                    LOG.trace("OKSR- remainingLength = remainingLength - chunkSize; " + remainingLength);
                    LOG.debug("OKSR- chunkId: " + mChunkNumber);
                    LOG.debug("OKSR- chunkSize: " + getChunkSize());
                    LOG.debug("OKSR- pieces: " + pieces);
                    LOG.debug("OKSR- uploadedParts: " + uploadedParts);
                    // Recording the chunk number on the content and in the static field lets
                    // pauseUpload save it.
                    content.setLastChunckUploaded(String.valueOf(mChunkNumber));
                    lastchunckuploaded = String.valueOf(mChunkNumber);

                    LOG.trace("oksr- CAU- : upload_Token/mUploadSessionId : " + mUploadSessionId);
                    LOG.info("OkSr- excuteNewMultiPartPostConnChunks() " + mChunkNumber);
                    try {
                        retryUpload = 1;
                        setUploadInProgress(true);
                        resultInternal = nSr.okHttpUpRun(uploadMultipartURL, mUploadSessionId, String.valueOf(mChunkNumber), buffer,
                                chunk_checkSum, file_name, contentID, localSpaceId, content.getName(), parentSpace, remainingLength);

                        LOG.info("OkSr- resultInternal : " + resultInternal);
                        // A non-empty reply raises retryUpload past 3 to leave the loop. An empty
                        // reply while offline marks the upload failed and throws, and while online
                        // the counter is raised until the loop ends.
                        while (retryUpload <= 3) {
                            if (resultInternal != null && !resultInternal.equals("") && !resultInternal.isEmpty()) {
                                retryUpload = 4;
                                LOG.debug("OKSR- excuteNewMultiPartPostConnChunks: GOOD");
                                continue;
                            }
                            if (isAlive()) {
                                LOG.warn("NEW UPLOAD MECHANISM Chunk Retry");
                                retryUpload++;
                                continue;
                            }
                            LOG.warn("OKSR- excuteNewMultiPartPostConnChunks: ERROR -1-");
                            LOG.debug("OkSr- nuw- 5- setUploadedFileStatus - failed");
                            BuddyPreferences.setUploadedFileStatus("failed");
                            newUpUtils.updateUploadOperationInfo(String.valueOf(content.getLocalContentId()));

                            nav.updateServerContentIdByLocalId(content.getLocalContentId(), "");
                            nav.updateContentStatusWithLocalID(content.getLocalContentId(), "true");
                            ctx.sendBroadcast(intent);
                            throw new Exception("excuteNewMultiPartPostConnChunks-1: ERROR");
                        }
                    } catch (Exception reqExcep) {
                        LOG.warn("OKSR- excuteNewMultiPartPostConnChunks: ERROR -2-");
                        LOG.warn("OKSR- excuteNewMultiPartPostConnChunks: ERROR -2- reqExcep " + reqExcep.getCause());
                        LOG.warn("OKSR- excuteNewMultiPartPostConnChunks: ERROR -2- reqExcep " + reqExcep.getMessage());
                        LOG.warn("OKSR- excuteNewMultiPartPostConnChunks: ERROR -2- reqExcep " + reqExcep);
                        // After a send error, an online device pauses the upload and sets
                        // resumeChunk so it can continue later; offline, the upload is marked
                        // failed. Both cases end in the outer catch.
                        if (isAlive()) {
                            setResumeChunk(true);
                            FileManager.setPauseUpload(true);
                            fm.pauseUpload(content.getLocalContentId());
                            throw new Exception("OKSR- vu- pu- excuteNewMultiPartPostConnChunks File upload Paused");
                        } else {

                            setDestroyUpload(true);
                            LOG.debug("OkSr- nuw- 6- setUploadedFileStatus - failed");
                            BuddyPreferences.setUploadedFileStatus("failed");
                            newUpUtils.updateUploadOperationInfo(String.valueOf(content.getLocalContentId()));

                            nav.updateServerContentIdByLocalId(content.getLocalContentId(), "");
                            nav.updateContentStatusWithLocalID(content.getLocalContentId(), "true");
                            ctx.sendBroadcast(intent);
                            // show warning
                            LOG.warn("OkSr- DHC- warning, upload reqExcep Exception");
                            LOG.warn("OkSr- DHC- warning, Upload reqExcep Cause : " + reqExcep.getCause());
                            LOG.warn("OkSr- DHC- warning, upload reqExcep Message : " + reqExcep.getMessage());
                            reqExcep.printStackTrace();
                            throw new Exception("excuteNewMultiPartPostConnChunks-2-: ERROR");
                        }
                    }

                    String resultToReturn = resultInternal;
                    // The chunk reply must be JSON; anything else throws JSONException to the
                    // outer catch.
                    jsonToReturn = new JSONObject(resultToReturn);
                    LOG.debug("OKSR- mu- 2- jsonToReturn :" + jsonToReturn);

                    if (FileManager.isCancelUpload() == false) {
                        if (SpaceBrowseGridViewAdapter.isCancelUpload() == false) {

                            // ** Checking for Chunk Verification Operation //

                            setVerifyUploadInProgress(true);
                            // The setter returns the value it stores, so this condition is true
                            // and the verification block runs.
                            if (setVerifyUploadInProgress(true)) {
                                verifyUpload = NewServerRequests.verifyUpload(resultToReturn);
                                // a successful re-upload leaves this block and goes on with the next chunk
                                ChunkRetry:
                                {
                                    if (verifyUpload == false) {
                                        retryUpload = 1;
                                        // A failed verification is retried up to three times
                                        // unless a pause was requested, in which case the upload
                                        // is marked paused and stopped.
                                        if (FileManager.isPauseUpload() == false) {
                                            do {
                                                if (retryUpload > 3) {
                                                    break ChunkRetry;
                                                }
                                                LOG.warn("OKSR- vu- ChunkRetry# : " + retryUpload);
                                                retryUpload++;

                                                resultInternal = nSr.okHttpUpRun(uploadMultipartURL, mUploadSessionId, String.valueOf(mChunkNumber), buffer,
                                                        chunk_checkSum, file_name, contentID, localSpaceId, content.getName(), parentSpace, remainingLength);
                                                verifyUpload = NewServerRequests.verifyUpload(resultRetryInternal);
                                                if (verifyUpload == true) {
                                                    uploadedParts++;
                                                    LOG.debug("OKSR- vu- Chunk Reuploaded Successfully : uploadedParts");
                                                    break ChunkRetry;
                                                }
                                            } while (retryUpload != 3 || verifyUpload);

                                            setVerifyUploadInProgress(false);
                                            setDestroyUpload(true);
                                            LOG.warn("OKSR- vu- destroyUpload: " + isDestroyUpload());
                                            LOG.error("OKSR- vu- destroyUpload:\n" +
                                                    "<!>,<!>,<!>,<!>,<!>,<!>,<!>,<!>,<!>,<!>,<!>,<!>,<!>");

                                            LOG.debug("OkSr- nuw- 8- setUploadedFileStatus - failed");
                                            BuddyPreferences.setUploadedFileStatus("failed");
                                            newUpUtils.updateUploadOperationInfo(String.valueOf(content.getLocalContentId()));
                                            nav.updateContentStatusWithLocalID(content.getLocalContentId(), "true");
                                            ctx.sendBroadcast(intent);
                                            throw new Exception("OKSR- vu- Upload chunk failed - Last Chunk Retried 3 times");
                                        }
                                        LOG.warn("OKSR- vu- sr- Pause button pressed so , NO Chunk Retry");
                                        try {
                                            LOG.debug("OkSr- nuw- 9- setUploadedFileStatus - paused");
                                            setVerifyUploadInProgress(false);
                                            BuddyPreferences.setUploadedFileStatus("paused");
                                            newUpUtils.updateUploadOperationInfo(String.valueOf(content.getLocalContentId()));
                                        } catch (Exception ex) {
                                            LOG.warn("OKSR- excp- -2- NewUploadOperation Exception");
                                            ex.getCause();
                                            ex.getMessage();
                                            ex.printStackTrace();
                                        }
                                        fm.pauseUpload(content.getLocalContentId());
                                        throw new Exception("OKSR- vu- Upload chunk failed - & NO-retry");
                                    }

                                    LOG.debug("OKSR- vu- uploadedParts (old) : " + uploadedParts);
                                    // A verified chunk raises the part count. If a pause was
                                    // requested meanwhile, the count is saved with resumeChunk
                                    // set, so the next resume starts at the following chunk.
                                    uploadedParts++;
                                    LOG.debug("OKSR- vu- uploadedParts (new) : " + uploadedParts);
                                    LOG.debug("oksr- vu- -2- FileManager.isPauseUpload() : " + FileManager.isPauseUpload());
                                    if (FileManager.isPauseUpload()) {
                                        setResumeChunk(true);
                                        LOG.debug("OKSR- vu- pu- Paused but Start from Next ");
                                        BuddyPreferences.setUploadedParts(uploadedParts);
                                        setUploadInProgress(false);
                                        setVerifyUploadInProgress(false);
                                        LOG.debug("OKSR- ui- -1- Pause");
                                        nav.updateContentStatusWithLocalID(content.getLocalContentId(), "paused");
                                        ctx.sendBroadcast(intent);
                                        try {
                                            LOG.debug("OkSr- nuw- 7- setUploadedFileStatus - paused");
                                            BuddyPreferences.setUploadedFileStatus("paused");
                                            newUpUtils.updateUploadOperationInfo(String.valueOf(content.getLocalContentId()));
                                        } catch (Exception ex) {
                                            LOG.warn("OKSR- excp- -1- NewUploadOperation Exception");
                                            ex.getCause();
                                            ex.getMessage();
                                            ex.printStackTrace();
                                        }
                                        throw new Exception("OKSR- vu- pu- File upload Paused");
                                    }
                                }

                                LOG.debug("OKSR- vu- pu- ru- uploadedParts : " + uploadedParts);
                                // Saving the count after every verified chunk is what lets a later
                                // resume skip the parts already on the server.
                                BuddyPreferences.setUploadedParts(uploadedParts);
                                setUploadInProgress(false);
                                setVerifyUploadInProgress(false);
                                try {
                                    LOG.debug("OkSr- nuw- 10- setUploadedFileStatus - uploading");
                                    BuddyPreferences.setUploadedFileStatus("uploading");
                                    newUpUtils.updateUploadOperationInfo(String.valueOf(content.getLocalContentId()));
                                } catch (Exception ex) {
                                    LOG.warn("OKSR- excp- -3- NewUploadOperation Exception");
                                    ex.getCause();
                                    ex.getMessage();
                                    ex.printStackTrace();
                                }
                            }

                            if (uploadedParts == pieces) {
                                // all chunks Uploaded & Verified Successfully, so they can be committed
                                LOG.debug("OKSR- vu- -1- Now you can Commit the uploaded chunks");
                                commitAllPartUploadSafely = true;
                            }
                            LOG.trace("OKSR- for (------------------------------------------------------) -finish-");
                            LOG.trace("OKSR- for (int chunkId = lastchunkId; chunkId < pieces; chunkId++) -finish-");
                            mChunkNumber++;
                        } else {
                            LOG.debug("OKSR- vu- SpaceBrowseGridViewAdapter.isCancelUpload() : " + SpaceBrowseGridViewAdapter.isCancelUpload());
                            LOG.debug("OkSr- nuw- 11- setUploadedFileStatus - cancel");
                            BuddyPreferences.setUploadedFileStatus("cancel");
                            newUpUtils.updateUploadOperationInfo(String.valueOf(content.getLocalContentId()));
                            setVerifyUploadInProgress(false);
                            setDestroyUpload(true);
                            nav.updateServerContentIdByLocalId(content.getLocalContentId(), "");
                            nav.updateContentStatusWithLocalID(content.getLocalContentId(), "true");
                            ctx.sendBroadcast(intent);
                            throw new Exception("OKSR- excp- clr- -1 Cancel Upload pressed");
                        }

                    } else {

                        LOG.debug("OKSR- vu- fm.isCancelUpload() : " + FileManager.isCancelUpload());
                        LOG.debug("OkSr- nuw- 12- setUploadedFileStatus - cancel");
                        BuddyPreferences.setUploadedFileStatus("cancel");
                        newUpUtils.updateUploadOperationInfo(String.valueOf(content.getLocalContentId()));
                        setVerifyUploadInProgress(false);
                        setDestroyUpload(true);
                        intent.setAction("updateUI");
                        nav.updateContentStatusWithLocalID(content.getLocalContentId(), "true");
                        ctx.sendBroadcast(intent);
                        throw new Exception("OKSR- excp- clr- -2 Cancel Upload pressed");
                    }
                }
                LOG.trace("OKSR- *<try Upload Chunk>* ***FINISH***");

            } catch (Exception e) {

                // The exception handler picks the outcome in order: a destroyed upload fails and
                // clears its saved state; a pause keeps it; an offline device is paused with
                // resumeChunk set; anything else is marked failed and cleared.
                if (isDestroyUpload()) {
                    LOG.warn("OKSR- excp- -2- chunk upload couldn't be uploded after " + retryUpload + " retries");
                    intent.setAction("updateUI");
                    nav.updateContentStatusWithLocalID(content.getLocalContentId(), "true");
                    ctx.sendBroadcast(intent);
                    LOG.debug("OkSr- nuw- 13- setUploadedFileStatus - failed");
                    BuddyPreferences.setUploadedFileStatus("failed");
                    clearUploadContentDataChunks(contentID);
                    jsonToReturn = null;
                } else if (!isResumeChunk() && FileManager.isPauseUpload()) {
                    // Pause Button Pressed before finishing the last chunk upload
                    fm.pauseUpload(content.getLocalContentId());
                    LOG.warn("OKSR- excp- -3- pu- Upload is paused & you Must retry lastchunk.");
                    AlertBuilder.showLongToast(ctx, "Upload Paused UploadPaused Upload Paused");
                } else if (isResumeChunk() && FileManager.isPauseUpload()) {
                    fm.pauseUpload(content.getLocalContentId());
                    LOG.warn("OKSR- excp- -3- pu- Upload PAUSE");
                } else {
                    if (!isAlive()) {
                        // #GotConnectionError
                        LOG.debug("OKSR- excp- -0- ConnectionError: ");

                        setUploadInProgress(false);
                        setVerifyUploadInProgress(false);
                        setResumeChunk(true);
                        fm.pauseUpload(content.getLocalContentId());

                    } else {
                        LOG.error("OKSR- excp- -5- *Upload <try>* !!!!FAILED!!!!: ");
                        intent.setAction("updateUI");
                        nav.updateContentStatusWithLocalID(content.getLocalContentId(), "true");
                        ctx.sendBroadcast(intent);
                        LOG.debug("OkSr- nuw- 14- setUploadedFileStatus - failed");
                        BuddyPreferences.setUploadedFileStatus("failed");
                        LOG.debug("OkSr- ru- nuw- 0- changing file status ");
                        newUpUtils.updateUploadFileStatus(String.valueOf(content.getLocalContentId()));
                        clearUploadContentDataChunks(contentID);
                        jsonToReturn = null;
                    }
                }
                LOG.warn("OKSR- excp- mu- 5- warning : ");
                LOG.warn("OKSR- excp- e.getCause();" + e.getCause());
                LOG.warn("OKSR- excp- e.getCause();" + e.getMessage());
                LOG.warn("OKSR- excp- e : ", e);
                e.getCause();
                e.getMessage();
                e.printStackTrace();
            }

        }

        // This repeats the check made inside the loop because a resume that found all parts
        // uploaded never entered the loop.
        if (uploadedParts == pieces) {
            LOG.debug("OKSR- CAU- -2- Now you can Commit the uploaded chunks");
            commitAllPartUploadSafely = true;
        }

        LOG.debug("OKSR- CAU- commitAllPartUploadSafely : " + commitAllPartUploadSafely);
        if (commitAllPartUploadSafely) {

            LOG.debug("OKSR- CAU- Commiting the uploads +++START+++");
            LOG.debug("OKSR- CAU- updateProgress: " + progress);
            updateProgress.setAction("updateProgress");
            updateProgress.putExtra("progress", 99);
            updateProgress.putExtra("serverContentID", contentID);
            ctx.sendBroadcast(updateProgress);
            LOG.debug("OKSR- CAU- updateProgress: " + progress);

//            ** Commit User ID
            String newUploadedContentUserID = BuddyPreferences.getUserID();
            LOG.debug("OKSR- CAU- UserID : " + newUploadedContentUserID);

//            ** Commit Space Server ID
            String newUploadedContentSpaceServerID = BuddyPreferences.getUploadedContent_ParentSpace_ServerSpaceId();
            LOG.debug("OKSR- CAU- newUploadedContentSpaceServerID : " + newUploadedContentSpaceServerID);

//            ** Commit Content ID
            String newUploadedContentID = BuddyPreferences.getNewUploadContentID();
            LOG.debug("OKSR- CAU- newUploadedContentID : " + newUploadedContentID);

//            ** Commit Upload Token
            String uploadToken = BuddyPreferences.getPausedUploadToken();
            LOG.debug("OKSR- CAU- upload_Token : " + uploadToken);

//            ** Commit Chunk Number
            String chnkNum = BuddyPreferences.getPausedChunkNumber();
            LOG.debug("OKSR- CAU- chunk_numbers: " + chnkNum);


//            ** Commit Total File CheckSum
            String file_checkSum = BuddyPreferences.getUploadedFileCheckSum();
            LOG.debug("OKSR- CAU- file_checkSum: " + file_checkSum);

//            ** Commit Filename
            file_name = BuddyPreferences.getPausedFileName();
            LOG.debug("OKSR- CAU- fileName: " + file_name);

//            ** Commit Total Filesize
            String total_size = String.valueOf(length);
            LOG.debug("OKSR- CAU- total_size: " + total_size);

//          ** Calling getCommitAllUploadOperation ** //
            LOG.debug("OKSR- CAU- getCommitAllUploadOperation: Called");
            try {

                // getCommitAllUploadOperation returns whether the server accepted the parts; its
                // reply body is read from NewServerRequests.commitResultInternal just below.
                setUploadedCorrectlty(NewServerRequests.getCommitAllUploadOperation(newUploadedContentUserID, newUploadedContentSpaceServerID,
                        newUploadedContentID, uploadToken, chnkNum, file_checkSum, file_name, total_size));

                if (isUploadedCorrectlty() == true) {
                    LOG.debug("OKSR- sr- CAU- uploadedCorrectlty : " + isUploadedCorrectlty());
                    LOG.debug("OkSr- nuw- 16- setUploadedFileStatus - done");
                    BuddyPreferences.setUploadedFileStatus("done");
                    LOG.debug("OkSr- CAU- ru- nuw- 2- changing file status ");
                    try {
                        jsonToReturn = new JSONObject(NewServerRequests.commitResultInternal);
                        LOG.debug("OKSR- sr- CAU- uploadedCorrectlty , Finalize");
                        LOG.debug("OKSR- sr- CAU- jsonToReturn : " + jsonToReturn);
                    } catch (JSONException e) {
                        LOG.warn("OKSR- sr- CAU- uploadedCorrectlty , JSONException !");
                        e.printStackTrace();
                    }
                    newUpUtils.updateUploadFileStatus(String.valueOf(content.getLocalContentId()));
                    setUploadedCorrectlty(true);
                    FileManager.setPauseUpload(false);
                } else {
                    LOG.debug("OKSR- sr- CAU- uploadedCorrectlty : " + isUploadedCorrectlty());
                    intent.setAction("updateUI");
                    nav.updateServerContentIdByLocalId(content.getLocalContentId(), "");
                    nav.updateContentStatusWithLocalID(content.getLocalContentId(), "true");
                    ctx.sendBroadcast(intent);
                    intent.setAction("updateUI");
                    ctx.sendBroadcast(intent);
                    LOG.debug("OkSr- nuw- 15- setUploadedFileStatus - failed");
                    BuddyPreferences.setUploadedFileStatus("failed");
                    LOG.debug("OkSr- ru- nuw- 1- changing file status ");
                    newUpUtils.updateUploadFileStatus(String.valueOf(content.getLocalContentId()));
                    setDestroyUpload(true);
                    setUploadedCorrectlty(false);
                    throw new Exception("OKSR- CAU- clr- Upload failed at Since Commit failed");
                }


            } catch (Exception e) {
                if (!isUploadedCorrectlty()) {
                    LOG.warn("OKSR- CAU- uploadedCorrectlty Exception");
                    LOG.warn("OKSR- CAU- uploadedCorrectlty Exception Cause : " + e.getCause());
                    LOG.warn("OKSR- CAU- uploadedCorrectlty Exception Message : " + e.getMessage());
                    setUploadedCorrectlty(false);
                    setDestroyUpload(true);
                    nav.updateServerContentIdByLocalId(content.getLocalContentId(), "");
                    nav.updateContentStatusWithLocalID(content.getLocalContentId(), "true");
                    ctx.sendBroadcast(intent);
                    LOG.debug("OkSr- nuw- 17- setUploadedFileStatus - failed");
                    BuddyPreferences.setUploadedFileStatus("failed");
                    LOG.debug("OkSr- ru- nuw- 3- changing file status ");
                    newUpUtils.updateUploadFileStatus(String.valueOf(content.getLocalContentId()));
                    e.printStackTrace();
                }
            }
        }

        // After the commit: success with a JSON body is returned; success without one is treated
        // as a failure; a pause returns the current value; an offline device is paused; anything
        // else is failed and cleared.
        if (isUploadedCorrectlty()) {
//          ** Show Completed if uploadedCorrectlty
            LOG.debug("OKSR- ui-4 uploadedCorrectlty: " + isUploadedCorrectlty());
            nav.updateContentStatusWithLocalID(content.getLocalContentId(), "true");
            ctx.sendBroadcast(intent);
            LOG.debug("OkSr- nuw- 18- setUploadedFileStatus - done");
            BuddyPreferences.setUploadedFileStatus("done");
            LOG.debug("OkSr- ru- nuw- 4- changing file status ");
            newUpUtils.updateUploadFileStatus(String.valueOf(content.getLocalContentId()));
            // The paused-file counter is lowered only while it is above 1.
            if (FileManager.getNumberOfPausedFiles() > 1) {
                LOG.debug("OkSr- pu-ru CAU-  since uploadedCorrectlty, decreasing Number of Paused files by 1 ");
                FileManager.setNumberOfPausedFiles(FileManager.getNumberOfPausedFiles() - 1);
            }
            if (jsonToReturn != null) {
                LOG.trace("OKSR- upload Done =FIN= & jsonToReturn : " + jsonToReturn);
                return jsonToReturn;
            } else {
                setUploadedCorrectlty(false);
                intent.setAction("updateUI");
                nav.updateServerContentIdByLocalId(content.getLocalContentId(), "");
                nav.updateContentStatusWithLocalID(content.getLocalContentId(), "true");
                ctx.sendBroadcast(intent);
                setDestroyUpload(true);
                LOG.warn("OkSr- nuw- 19-A- setUploadedFileStatus - failed");
                BuddyPreferences.setUploadedFileStatus("failed");
                LOG.warn("OkSr- ru- nuw- 5-A- changing file status ");
                newUpUtils.updateUploadFileStatus(String.valueOf(content.getLocalContentId()));
                clearUploadContentDataChunks(contentID);
                jsonToReturn = null;
            }
        } else if (!isUploadedCorrectlty() && FileManager.isPauseUpload()) {
            LOG.debug("OKSR- ui-2 in Pause State");
            return jsonToReturn;
        } else if (!isAlive()) {
            // #GotConnectionError
            LOG.debug("OKSR- excp- -0- ConnectionError: ");

            setUploadInProgress(false);
            setVerifyUploadInProgress(false);
            setResumeChunk(true);
            fm.pauseUpload(content.getLocalContentId());

        } else if (!isUploadedCorrectlty()) {
            LOG.debug("OKSR- ui-3 Was Not Uploaded Correctly");
            intent.setAction("updateUI");
            nav.updateServerContentIdByLocalId(content.getLocalContentId(), "");
            nav.updateContentStatusWithLocalID(content.getLocalContentId(), "true");
            ctx.sendBroadcast(intent);
            setDestroyUpload(true);
            LOG.debug("OkSr- nuw- 19- setUploadedFileStatus - failed");
            BuddyPreferences.setUploadedFileStatus("failed");
            LOG.debug("OkSr- ru- nuw- 5- changing file status ");
            newUpUtils.updateUploadFileStatus(String.valueOf(content.getLocalContentId()));
            clearUploadContentDataChunks(contentID);
            jsonToReturn = null;
        }
        LOG.debug("OKSR- excp- mu- 6- *Main Upload* jsonToReturn :" + jsonToReturn);
        LOG.trace("OKSR- uploadContentDataChunks ----END/FIN----");
        return jsonToReturn;
    }



    //=====================================================================================================
    //---------------------------- Pause / Cancel / Resume upload Methods -----------------------------
    //---------------------------------------------------------------------------------------------------

    /**
     * Use this method to pause an upload.
     * This method records the last chunk uploaded for the content and closes the file being uploaded.
     */
    public void pauseUpload(int localContentID){
        LOG.debug("OkSr- clr- pu- Pause/Cancel the Upload - Step3 - Start++");
        LOG.debug("OkSr- pu- pausing the Upload - localContentID : "+localContentID);

        nav.updateContentLastChunck(localContentID, lastchunckuploaded);
        LOG.debug("OkSr- pu- pausing the Upload - updateContentLastChunck : "+lastchunckuploaded);

        if(file != null){
            LOG.debug("OkSr- pu- pausing the Upload - stream != null ");
            try{
                file.close();
                LOG.debug("OkSr- pu- pausing the Upload - file.close() ");
            }catch (IOException ioex){
                LOG.warn("OkSr- pu- pauseUpload() - IOException", ioex);
                ioex.printStackTrace();
            }finally {
                try{
                    file.close();
                    LOG.debug("OkSr- pu- pausing the Upload - file.close()-2-");
                }catch (IOException ioex){
                    LOG.warn("OkSr- pu- pauseUpload() - IOException-2-", ioex);
                    ioex.printStackTrace();
                }
            }
        }

        LOG.debug("OkSr- clr- pu- Pause/Cancel the Upload - Step3 ---END/FIN---");
    }

    /**
     * This method Resumes the upload of a paused file
     */
    public void resumeUpload(int localContentID){
        LOG.debug("OkSr- ru- Resume the Upload - Step3 - Start++");
        LOG.info("OkSr- ru- GETTING Resume INFO from hMap & SERVER ");

        if(!isUploadInProgress()){
            //Sets the managed content ID for the upload operation to newUpUtils
            //and gets the content info from the uploadHashMap
            LOG.debug("OkSr- ru- nUW.getResumeData()");
            try {
                LOG.debug("OkSr- ru- getUploadResumeInfo() from hMap");
                newUpUtils.getUploadOperationInfo(String.valueOf(localContentID));
                //changes the resume status of data
                LOG.debug("OkSr- nuw- 20- setUploadedFileStatus - uploading");
                BuddyPreferences.setUploadedFileStatus("uploading");
                LOG.debug("OkSr- ru- nuw- changing file status ");

                newUpUtils.updateUploadFileStatus(String.valueOf(localContentID));

                //mark the upload as resuming
                setResumeChunk(true);
            }catch (Exception ex){
                LOG.warn("OKSR- excp- ru- clr -0- NewUploadOperation Exception");
                ex.getCause();
                ex.getMessage();
                ex.printStackTrace();
            }

            LOG.debug("OkSr- ru- gURInfo- getUploadResumeInfo() from SERVER");
            //Returns status of the file and last uploaded chunk from server
            LOG.debug("OkSr- ru- gURInfo- getUploadResumeInfo() for content : "+localContentID);
            nSr.getUploadResumeInfo();

        }
        LOG.info("OkSr- ru- GOT-GOT Resume INFO from hMap & SERVER ");
        LOG.debug("OkSr- ru- Resume the Upload - Step3 ---END/FIN---");
    }

    //auto-detect chunk size from the file length
    private synchronized int getUploadChunkSize(long flLength){
        LOG.trace("OKSR- gCS- getChunkSize() +++STARTED/Demarrer+++");

        if (flLength <= (1048576)){
            ChnkSze = 524288;
            setChunkSize(ChnkSze);
            BuddyPreferences.setUploadedChunkSize(String.valueOf(ChnkSze));
            LOG.debug("OkSr- gCS- 0.5Mb:Chunk getChunkSize of file length "+flLength+" is "+getChunkSize());
        }else  if ((1048576 < flLength) && (flLength <= (10485760))){
            ChnkSze = 1048576;
            setChunkSize(ChnkSze);
            BuddyPreferences.setUploadedChunkSize(String.valueOf(ChnkSze));
            LOG.debug("OkSr- gCS- 1Mb:Chunk getChunkSize of file length "+flLength+" is "+getChunkSize());
        }else  if ((10485760 < flLength) && (flLength <= (52428800))){
            ChnkSze = 5242880;
            setChunkSize(ChnkSze);
            BuddyPreferences.setUploadedChunkSize(String.valueOf(ChnkSze));
            LOG.debug("OkSr- gCS- 5Mb:Chunk getChunkSize of file length "+flLength+" is "+getChunkSize());
        }else  if (52428800 < flLength){
            ChnkSze = 10485760;
            setChunkSize(ChnkSze);
            BuddyPreferences.setUploadedChunkSize(String.valueOf(ChnkSze));
            LOG.debug("OkSr- gCS- 10Mb:Chunk getChunkSize of file length "+flLength+" is "+getChunkSize());
        }else {
            ChnkSze = 1048576;
            setChunkSize(ChnkSze);
            BuddyPreferences.setUploadedChunkSize(String.valueOf(ChnkSze));
            LOG.debug("OkSr- gCS- 1Mb @ else:Chunk getChunkSize of file length "+flLength+" is "+getChunkSize());
        }

        LOG.trace("OKSR- gCS- getChunkSize() ---END/FIN---");
        return getChunkSize();
    }

    /**
     * Computes the chunk count from the file length stored in preferences, rounded up: 2.5 MiB
     * with 1 MiB chunks gives 3. It calls getUploadChunkSize, so chunkSize is reset to the full
     * size as a side effect, and a zero length gives 0 pieces.
     */
    int getUploadpieces(){
        LOG.trace("OKSR- gUPcs- getUploadpieces() +++STARTED/Demarrer+++");

        long flSize = BuddyPreferences.getTotalFileLength();
        int uploadChunkSize = getUploadChunkSize(flSize);

        double fileLength = (double) flSize;
        double chunkSize = (double) uploadChunkSize;

        mathCeil =  Math.ceil(fileLength/chunkSize);
        int pieces = (int) mathCeil;
        LOG.trace("OKSR- gUPcs- pieces : "+pieces);
        LOG.trace("OKSR- gUPcs- getUploadpieces ---END/FIN---");
        return pieces;
    }

    /**
     * Resets an upload to a clean state: its entry in the upload map, the content's last chunk,
     * the saved upload preferences, the checksums, length, progress and retry counter, the upload
     * count in UploadDownloadQueue, and the pause, resume, cancel and verify flags.
     */
    public synchronized void clearUploadContentDataChunks(String ContentID){
        LOG.trace("OKSR- clr- clearUploadContentDataChunks +++STARTED/Demarrer+++");
        LOG.debug("OKSR- clr- clearing for ContentID : "+ContentID);
        //method for clearing any data left from an upload.
        //Clear Upload Map
        LOG.trace("OKSR- clr- =========================== ");
        LOG.trace("OKSR- clr- cleanUploadMap ===GO=== ");
        try {
            newUpUtils.cleanUploadMap(ContentID);
        }catch (Exception clrExp){
            LOG.error("OkSr- clr- cleanmap Failure cause : "+clrExp.getCause());
            LOG.error("OkSr- clr- cleanmap Failure Message : "+clrExp.getMessage());
            clrExp.printStackTrace();
        }

        LOG.trace("OKSR- clr- =========================== ");
        LOG.trace("OKSR- clr- Others ===GO=== ");
        // Uses the content field, which is the empty Content from the constructor when no upload
        // has run on this instance.
        content.setLastChunckUploaded("0");
        nav.updateContentLastChunck(content.getLocalContentId(), "");

        LOG.trace("OKSR- clr- =========================== ");
        LOG.trace("OKSR- clr- BuddyPreferences ===GO=== ");
        BuddyPreferences.setPausedFileName("");
        BuddyPreferences.setPausedFileLocalPath("");
        BuddyPreferences.setPausedFileLocalContentId("");
        BuddyPreferences.setUploadedFileCheckSum("");
        BuddyPreferences.setTotalFileLength(0L);
        BuddyPreferences.setPausedChunkNumber("");
        BuddyPreferences.setUploadedChunkSize("");
        BuddyPreferences.setLastchunkId(0);
        BuddyPreferences.setUploadedChunkCheckSum("");
        BuddyPreferences.setPausedUploadToken("");
        BuddyPreferences.setUploadedParts(0);
        BuddyPreferences.setNewUploadContentID("");
        BuddyPreferences.setUploadedContent_ParentSpace_ServerSpaceId("");
        BuddyPreferences.setUploadedFileStatus("");

        LOG.trace("OKSR- clr- Strings ===GO=== ");
        file_checkSum="";
        commitReturn="";

        LOG.trace("OKSR- clr- Arithmetical ===GO=== ");
        length = 0L;
        retryUpload = 1;
        progress = 0L;
        UploadDownloadQueue.setUploadsNo(0);

        LOG.trace("OKSR- clr- Booleans ===GO=== ");
        this.lock = false;
        commitAllPartUploadSafely = false;
        setDestroyUpload(false);
        FileManager.setResumeUpload(false);
        FileManager.setPauseUpload(false);

        if(SpaceBrowseGridViewAdapter.isCancelUpload()){ SpaceBrowseGridViewAdapter.setCancelUpload(false); }
        NewServerRequests.setGetResumeInfo(false);
        setVerifyUploadInProgress(false);
        setUploadInProgress(false);
        setResumeChunk(false);

        LOG.trace("OKSR- clr- Booleans lock : "+lock);
        LOG.trace("OKSR- clr- Booleans commitAllPartUploadSafely : "+commitAllPartUploadSafely);
        LOG.trace("OKSR- clr- Booleans FileManager.isResumeUpload() : "+FileManager.isResumeUpload());
        LOG.info("OKSR- clr- Booleans FileManager.isCancelUpload() : "+FileManager.isCancelUpload());
        LOG.trace("OKSR- clr- Booleans FileManager.isPauseUpload() : "+FileManager.isPauseUpload());
        LOG.trace("OKSR- clr- Booleans NewServerRequests.isGetResumeInfo() : "+NewServerRequests.isGetResumeInfo());
        LOG.trace("OKSR- clr- Booleans isVerifyUploadInProgress : "+isVerifyUploadInProgress());
        LOG.trace("OKSR- clr- Booleans isUploadInProgress : "+isUploadInProgress());
        LOG.trace("OKSR- clr- Booleans isResumeChunk : "+isResumeChunk());
        LOG.trace("OKSR- clr- Booleans SpaceBrowseGridViewAdapter.isCancelUpload() : "+SpaceBrowseGridViewAdapter.isCancelUpload());

        LOG.trace("OKSR- clr- clearUploadContentDataChunks ---END/FIN---");

    }

    public boolean isVerifyUploadInProgress() {
        return verifyUploadInProgress;
    }

    /**
     * Returns the value it stores so it can be called inside an if condition.
     */
    boolean setVerifyUploadInProgress(boolean verifyUploadInProgress) {
        this.verifyUploadInProgress = verifyUploadInProgress;
        return verifyUploadInProgress;
    }

    public boolean isResumeChunk() {
        return resumeChunk;
    }

    public void setResumeChunk(boolean resumeChunk) {
        this.resumeChunk = resumeChunk;
    }

    public boolean isUploadedCorrectlty() {
        return uploadedCorrectlty;
    }

    private void setUploadedCorrectlty(boolean uploadedCorrectlty) {
        this.uploadedCorrectlty = uploadedCorrectlty;
    }

    public boolean isUploadInProgress() {
        return uploadInProgress;
    }

    private void setUploadInProgress(boolean uploadInProgress) {
        this.uploadInProgress = uploadInProgress;
    }

    public boolean isDestroyUpload() {
        return destroyUpload;
    }

    private void setDestroyUpload(boolean destroyUpload) {
        this.destroyUpload = destroyUpload;
    }

    int getChunkSize() {
        return chunkSize;
    }

    private void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public boolean isTimeLockUpdated(){
        return timeLockUpdated;
    }

    public void setTimeLockUpdated(boolean timeLockUpdated) {
        ServerRequests.timeLockUpdated = timeLockUpdated;
    }

    public double getNextDownloadProgress() {
        return nextDownloadProgress;
    }

    /**
     * Moves the progress threshold ahead of session by a step that shrinks as files grow: up to 1
     * MiB +15, up to 5 MiB +8, up to 10 MiB +6, up to 25 MiB +4, up to 50 MiB +2, larger +1.
     * Results of 100 or more become 99. For a 3 MB file, 40 becomes 48; a size of 0 adds no step.
     */
    private void setNextDownloadProgress(double session, double contentTotalLength) {

        double mySession = Math.abs(session);

        if(mySession == 0 && contentTotalLength==0){
            mySession = 0d;
        }
        if((0d < contentTotalLength) && contentTotalLength <= 1048576d){
            mySession += 15; //fifteen
        }
        if((1048576d < contentTotalLength) && (contentTotalLength <= 5242880d)){
            mySession += 8;
        }
        if((5242880d < contentTotalLength) && (contentTotalLength <= 10485760d)){
            mySession += 6;
        }
        if((10485760d < contentTotalLength) && (contentTotalLength <= 26214400d)){
            mySession += 4;
        }
        if((26214400d < contentTotalLength) && (contentTotalLength <= 52428800d)){
            mySession += 2;
        }
        if(52428800d < contentTotalLength){
            mySession +=1; //one
        }
        nextDownloadProgress = (mySession >= 100) ? 99d : mySession;
        nextDownloadProgress = Math.abs(nextDownloadProgress);

    }



    /**
     * Decodes the server's permission set into seven feature locks (sound, messaging, session
     * creation, session auto-accept, space creation, space sharing, sign-out) with
     * PermissionsHelper.canDoAction, and stores each in preferences.
     */
    private void verifyFeatureLock(long flag) {
        LOG.debug("verifyFeatureLock <<<START>>>");
        boolean Lock_Sound = PermissionsHelper.canDoAction(flag, Permissions.LOCKSOUND);
        LOG.debug("PermissionsHelper - Lock_Sound : "+Lock_Sound);
        BuddyPreferences.setLockSound(Lock_Sound);
        LOG.debug("BuddyPreferences - Lock_Sound : "+BuddyPreferences.isLockSound());
        LOG.debug("============================================================================");

        boolean Lock_Messaging_Send = PermissionsHelper.canDoAction(flag, Permissions.LOCKMESSAGING);
        LOG.debug("PermissionsHelper - Lock_Messaging_Send : "+Lock_Messaging_Send);
        BuddyPreferences.setLock_Messaging_Send(Lock_Messaging_Send);
        LOG.debug("BuddyPreferences - Lock_Messaging_Send : "+BuddyPreferences.isLock_Messaging_Send());
        LOG.debug("============================================================================");


        boolean Lock_Session_Create = PermissionsHelper.canDoAction(flag, Permissions.LOCKSESSIONCREATION);
        LOG.debug("PermissionsHelper - Lock_Session_Create : "+Lock_Session_Create);
        BuddyPreferences.setLock_Session_Create(Lock_Session_Create);
        LOG.debug("BuddyPreferences - Lock_Session_Create : "+BuddyPreferences.isLock_Session_Create());
        LOG.debug("============================================================================");


        boolean Lock_Session_AutoAccept = PermissionsHelper.canDoAction(flag, Permissions.LOCKSESSIONAUTOACCEPT);
        LOG.debug("PermissionsHelper - Lock_Session_AutoAccept : "+Lock_Session_AutoAccept);
        BuddyPreferences.setLock_Session_AutoAccept(Lock_Session_AutoAccept);
        LOG.debug("BuddyPreferences - Lock_Session_AutoAccept : "+BuddyPreferences.isLock_Session_AutoAccept());
        LOG.debug("============================================================================");


        boolean Lock_Space_Create = PermissionsHelper.canDoAction(flag, Permissions.LOCKSPACECREATE);
        LOG.debug("PermissionsHelper - Lock_Space_Create : "+Lock_Space_Create);
        BuddyPreferences.setLock_Space_Create(Lock_Space_Create);
        LOG.debug("BuddyPreferences - Lock_Space_Create : "+BuddyPreferences.isLock_Space_Create());
        LOG.debug("============================================================================");


        boolean Lock_Space_Share = PermissionsHelper.canDoAction(flag, Permissions.LOCKSPACESHARE);
        LOG.debug("PermissionsHelper - Lock_Space_Share : "+Lock_Space_Share);
        BuddyPreferences.setLock_Space_Share(Lock_Space_Share);
        LOG.debug("BuddyPreferences - Lock_Space_Share : "+BuddyPreferences.isLock_Space_Share());
        LOG.debug("============================================================================");


        boolean Lock_SignOut = PermissionsHelper.canDoAction(flag, Permissions.LOCKSIGNOUT);
        LOG.debug("PermissionsHelper - Lock_SignOut : "+Lock_SignOut);
        BuddyPreferences.setLock_SignOut(Lock_SignOut);
        LOG.debug("BuddyPreferences - Lock_SignOut : "+BuddyPreferences.isLock_SignOut());
        LOG.debug("============================================================================");
        LOG.debug("verifyFeatureLock >>>END/FIN<<<");
    }


	/**
	 * When online, fetches the group's time-lock schedule without blocking; the callback stores
	 * days, lock, release and daily-check times, server time, feature locks and the admin
	 * password. enqueue returns before the callback runs, so the isTimeLockUpdated check at the
	 * end sees the flag as left by an earlier reply.
	 */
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

			srOkHttpClient.setConnectTimeout(60, TimeUnit.SECONDS); // connect
																	// timeout
			srOkHttpClient.setReadTimeout(30, TimeUnit.SECONDS); // socket
																	// timeout

			srOkHttpClient.newCall(request).enqueue(new Callback() {

				@Override
				public void onResponse(Response response) throws IOException {

					// For time-lock users, each reply, successful or not, first starts the parent
					// lock fetch and, unless a clock task is running, the network clock read.
					if (BuddyPreferences.isTimeLock_User()) {

						// only for Time-Lock users
						getParentTimeLock();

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

							tmUrlResult = response.body().string();

							// the raw response carries the admin password, so only its length is logged
							LOG.debug("getUserTimeLock-SrRequ  tmUrlResult length : "
									+ tmUrlResult.length());

							JSONObject jsonToReturn = new JSONObject();

							jsonToReturn = new JSONObject(tmUrlResult);

							// A second copy of the reply without adminPassword is the only one
							// logged.
							JSONObject loggableJson = new JSONObject(tmUrlResult);
							loggableJson.remove("adminPassword");
							LOG.debug("getUserTimeLock-SrRequ jsonToReturn : "
									+ loggableJson);

							// The day keys are read as the server spells them, e.g. "san" for
							// Sunday and "thr" for Thursday, and stored as one flag per weekday.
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

							// Lock and release times arrive as hour and minute pairs and are
							// stored separately in preferences.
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

							// A server time of 0 is ignored, keeping the previously stored server
							// time.
							if (currentServerTime != 0) {
								LOG.debug("getUserTimeLock-SrRequ old ServerTime : "
										+ BuddyPreferences.getServerUTC());
								BuddyPreferences
										.setServerUTC(currentServerTime);
								BuddyPreferences.setServerUTC_Latest_DailyUpdate(currentServerTime);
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

							// The flag is set before the cloud calendar is rebuilt, and the minute
							// of that calendar is recorded for later checks.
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

							// A user flagged as a bad student is cleared when the sign-out lock is
							// on and this app is an active device admin.
							if (BuddyPreferences.isBadStudent()) {

								if (BuddyPreferences.isLock_SignOut()) {

									if (AdminReceiver.isUserAdmin()) {

										BuddyPreferences.setBadStudent(false);
									}
								}
							}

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
			
			if (isTimeLockUpdated()) {

				mintTimeMngr.shallMintLock();
			}
		} else {
			setTimeLockUpdated(false);
		}

		LOG.trace("getUserTimeLock ----END/FIN---- ");
	}

	/**
	 * Reports a lock state change through GetHttpCon; any non-null reply counts as success.
	 */
	public boolean sendLockStatus(String lockerId, String userId, boolean isLocked, int lockType) {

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
	 * When online, fetches the parent lock for this user without blocking. The parent flag is set
	 * only when the reply has locked true and lockType 1; any other answer clears it. Parse errors
	 * leave the flag as it was.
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
	 * Posts to the save-assignment endpoint with user, content and status as path segments, and
	 * returns the raw reply.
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
	 * Reads the assignment status through GetHttpCon and returns the raw reply, or null on
	 * failure.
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
	 * Posts the user id and content id through PostHttpCon and returns the raw reply, or null on
	 * failure.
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




    /**
     * Reports a viewing session with a duration of end minus start, e.g. start 1000 and end 61000
     * give 60000. Online, the record is posted in a one-item list and the method returns whether a
     * reply came back. Offline, it is appended to a local file and false is returned. Non-numeric
     * ids or times throw NumberFormatException to the caller.
     */
    public boolean userViewedContent(String userid,String contentid,String spaceid,String starttime,String endtime,String timezone)
    {
        long user_viewed_content_duration = Long.parseLong(endtime) -Long.parseLong(starttime);

        if(isAlive())
        {

            Log.d(TAG, "userViewedContent() called with: " + "userID = [" + userid + "], currentServerContentID = [" + contentid + "], curentSpaceContentID = [" + spaceid + "], startTimeMillis = [" + starttime + "], endTime = [" + endtime + "], timeZone = [" + timezone + "]" + "  duration : " +user_viewed_content_duration);

            result = null;
            url = BuddyPreferences.getBaseURL().concat("api/Contents/UserViewedContent");
            url = url.replaceAll(" ", "%20");

            LOG.trace(String.format("started, url: %s", url));

            UserViewedContentModel userViewedContent = new UserViewedContentModel();
            userViewedContent.setUserId(Integer.parseInt(userid));
            userViewedContent.setContentId(Long.parseLong(contentid));
            userViewedContent.setSpaceId(Long.parseLong(spaceid));
            userViewedContent.setStartTime(Long.parseLong(starttime));
            userViewedContent.setEndTime(Long.parseLong(endtime));
            userViewedContent.setDuration(user_viewed_content_duration);
            userViewedContent.setTimeZone(Long.parseLong(timezone));

            UserViewedContentModelRequestBudy regBuddy = new UserViewedContentModelRequestBudy();
            List<UserViewedContentModel> array = new ArrayList<>();
            array.add(userViewedContent);
            regBuddy.setUserViewedContentDtos(array);
            Gson gson = new Gson();
            try
            {
                // construct object to pass
                JSONObject jsonObject = new JSONObject(gson.toJson(regBuddy));
                result = PostHttpCon.executeJSONHttpPost(jsonObject, url);

            }
            catch (Exception e)
            {
                LOG.warn("warning", e);
            }

            boolean tempresult;
            if (result != null)
            {
                tempresult = true;
            }
            else
            {
                tempresult = false;
            }

            LOG.trace(String.format("UserViewedContent ended, result: %s   %s ", result,String.valueOf(tempresult)));

            return tempresult;
        }
        else
        {
            // offline: keep the record in a local file for a later cached request
            UserViewedContentModel userViewedContent = new UserViewedContentModel();
            userViewedContent.setUserId(Integer.parseInt(userid));
            userViewedContent.setContentId(Long.parseLong(contentid));
            userViewedContent.setSpaceId(Long.parseLong(spaceid));
            userViewedContent.setStartTime(Long.parseLong(starttime));
            userViewedContent.setEndTime(Long.parseLong(endtime));
            userViewedContent.setDuration(user_viewed_content_duration);
            userViewedContent.setTimeZone(Long.parseLong(timezone));

            Gson gson = new Gson();
            String jsonArray = gson.toJson(userViewedContent);

            Log.i(TAG, "userViewedContent: array string : "+jsonArray);


            writeToJsonFileInInternalMemory(jsonArray.toString());

            return false;
        }



    }



    /**
     * Takes JSON in the wrapper format written by writeToJsonFileInInternalMemory and passes it
     * through Gson, so only the known fields are posted. Returns true when a reply arrives.
     */
    public boolean userViewedContentCashedReq(String dataJson)
    {

            result = null;
            url = BuddyPreferences.getBaseURL().concat("api/Contents/UserViewedContent");
            url = url.replaceAll(" ", "%20");
            LOG.trace(String.format("started, url: %s", url));
            boolean tempresult = false;

            Gson gson = new Gson();

            try
            {
                UserViewedContentModelRequestBudy obj = gson.fromJson(dataJson,UserViewedContentModelRequestBudy.class);
                JSONObject jsonObject = new JSONObject(gson.toJson(obj));
                result = PostHttpCon.executeJSONHttpPost(jsonObject, url);
            }
            catch (Exception e)
            {
                LOG.warn("warning", e);
            }



            if (result != null)
            {
                tempresult = true;
            }
            else
            {
                tempresult = false;
            }

            LOG.trace(String.format("UserViewedContent ended, result: %s   %s ", result,String.valueOf(tempresult)));

            return tempresult;

    }


    /**
     * Adds one viewing record to user_viewed_content.json in internal storage. If the file exists,
     * its wrapper is read, the record appended and the whole wrapper written back; otherwise a new
     * wrapper with this record is written. The file is overwritten each time, not appended to.
     */
    private void writeToJsonFileInInternalMemory(String jsonString)
    {
        File file = new File(ctx.getFilesDir() + File.separator + "user_viewed_content.json");


        String jsonAraystringTotal ;

        Gson gson = new Gson();
        if (file.exists())
        {
            jsonAraystringTotal = Utilities.readFileFromInternalMemory(ctx, "user_viewed_content.json");
            UserViewedContentModelRequestBudy regBuddy = gson.fromJson(jsonAraystringTotal, UserViewedContentModelRequestBudy.class);
            UserViewedContentModel jsonArray = gson.fromJson(jsonString, UserViewedContentModel.class);
            regBuddy.getUserViewedContentDtos().add(jsonArray);
            jsonAraystringTotal = gson.toJson(regBuddy);

        }
        else
        {

            UserViewedContentModelRequestBudy regBuddy = new UserViewedContentModelRequestBudy();
            UserViewedContentModel jsonArray = gson.fromJson(jsonString, UserViewedContentModel.class);
            List<UserViewedContentModel> array = new ArrayList<>();
            array.add(jsonArray);
            regBuddy.setUserViewedContentDtos(array);
            jsonAraystringTotal = gson.toJson(regBuddy);
        }



        BufferedWriter writer = null;


        try {
            writer = new BufferedWriter(new FileWriter(
                    file));
            writer.write(jsonAraystringTotal);
            writer.close();


        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
