/*
 * Sends a file to an HTTP backend in chunks through one shared OkHttp client and reports upload
 * progress to the app by broadcast Intents. getUploadsessionId fetches an upload token,
 * okHttpUpRun posts each chunk synchronously, verifyUpload checks the server's JSON reply for a
 * chunk, getUploadResumeInfo checks the last chunk after a pause, and getCommitAllUploadOperation
 * asks the server to join the parts and compares length and checksum. The asynchronous calls pass
 * results back through static fields, each guarded by a lock object and a boolean flag that the
 * caller waits on for up to 62 seconds. Chunk progress runs from the custom request body's writeTo
 * into transferred, which throttles broadcasts with setNextProgressValue.
 */
package com.CalviTia.Networking;

import android.content.Context;
import android.content.Intent;

import com.CalviTia.Entities.Space;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.AppAktvtyStatus;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okio.BufferedSink;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton holder: most request results, flags and locks are static and shared across calls,
 * while per-upload progress state (bytes sent, progress, content being uploaded) lives on the
 * single instance, so at most one upload's progress can be tracked at a time.
 */
public class NewServerRequests {

    static final Logger OkSr_LOG = LoggerFactory.getLogger(NewServerRequests.class);
    /**
     * Volatile so that the double-checked null test in getNewServerRequestsInstance sees a fully
     * built instance without taking the lock.
     */
    private static volatile NewServerRequests singletonInstance = null;

    /**
     * Reply of the most recent commit request, set by the commit callback and read right after in
     * the same callback; it is reset to null at the start of each response.
     */
    static JSONObject jsonToReturn;
    /**
     * One client for every request in this class; the timeout setters called before each
     * asynchronous call change it for all later calls too.
     */
    static OkHttpClient srOkHttpClient = new OkHttpClient();
    /**
     * Upload token from the last getUploadsessionId call, or reloaded from stored preferences by
     * getUploadResumeInfo; reset to empty on any failure.
     */
    static String mUploadSessionId = "";
    static String file_name = "";
    static String resultInternal = "";
    static String temp_mcn = "";
    static int chunksToRecover = 0;
    static String[] recoverChunks;
    /**
     * True only while getUploadResumeInfo runs; it is set at its start and cleared just before it
     * returns.
     */
    static boolean getResumeInfo = false;
    static boolean getAllChunksResumeInfo = false;
    static boolean gettingAllResumeInfo = false;
    /**
     * Outcome of the last commit attempt, written by the commit callbacks under commitAllLocker
     * and returned by getCommitAllUploadOperation.
     */
    static boolean uploadedCorrectlty = false;
    static boolean MintServerAlivelock = false;
    /**
     * Each of these flags is true while its asynchronous request is pending; the callback clears
     * it under the matching lock object and calls notifyAll, and the waiting caller checks it
     * under the same lock before waiting, so a callback that finishes first is not missed.
     */
    static boolean getUploadsessionIdLocker = false;
    static boolean ResumeInfoLock = false;
    static boolean CommitLock = false;
    static boolean finalizeUploadLock = false;
    /**
     * Monitors paired with the flags above; only wait and notifyAll are called on them.
     */
    static Object isAliveLocker = new Object();
    static Object sessionIdLocker = new Object();
    static Object getResumeInfoLocker = new Object();
    static Object commitAllLocker = new Object();
    static Object finalizeUploadLocker = new Object();
    /**
     * Length and checksum read from the last commit reply; they stay 0 and empty when the reply
     * has no such fields.
     */
    static int ServerFileLength = 0;
    static String ServerCheckSum = "";
    /**
     * Raw commit reply body, or the value "fail" set only by the commit onFailure callback, which
     * is what makes getCommitAllUploadOperation retry.
     */
    static String commitResultInternal = "";
    private boolean mintServerAlive = false;
    /**
     * Context used for broadcasts and for building ServerRequests; static, so the latest context
     * passed in replaces it for every caller.
     */
    private static Context nSrRqCtx;
    /**
     * Request last built by getUploadsessionId, getUploadResumeInfo or the commit method; shared,
     * so it holds whichever was built most recently.
     */
    private static Request request;
    private Space upSpace;
    private String upContentId, upContentName, upContentlocalSpaceId;
    /**
     * nextProgressValue is the percentage at which transferred will next broadcast; progress is
     * the current percentage of the whole file.
     */
    private long nextProgressValue=0, progress=0;
    /**
     * Both Intents are reused for every broadcast, so extras from one call are overwritten by the
     * next.
     */
    final Intent updateProgress = new Intent();
    final Intent spaceProgressIntent = new Intent();
    /**
     * Cleared only when a fresh, non-resumed upload starts with chunk 1.
     */
    final ArrayList<Long> progressArr = new ArrayList<Long>(); // used to get unique values from progress
    FileManager fm;
    /**
     * noOfBytesSent counts bytes of the whole file so far; noOfSpaceBytesSent counts only bytes
     * written since the last space progress broadcast.
     */
    private long noOfBytesSent = 0, noOfSpaceBytesSent = 0;
    /**
     * Slice size in bytes used by the custom request body; progress is recomputed after every
     * slice.
     */
    private final int UP_BYTE_COUNT = 512; 
    /**
     * Chunk size in bytes, parsed from the stored chunk size string; 0 means not yet loaded.
     */
    protected long upChunkSize =0;

    /**
     * method to obtain singleton instance of NewServerRequests
     * null ==> create a new object
     * not null ==> update context
     *
     * @param ctx Context used to construct app
     * @return instance of NewServerRequests
     */
    public static NewServerRequests getNewServerRequestsInstance(Context ctx) {

        /**
         * obtain singleton instance
         * if val = null
         * create a new singletonInstance NewServerRequests
         * else
         * update context of singletonInstance
         */
        if (singletonInstance == null) {

            // Second null check inside the lock keeps two threads that both saw null from each
            // creating an instance; the monitor used is FileManager.class.
            synchronized (FileManager.class) {
                if (singletonInstance == null) {
                    singletonInstance = new NewServerRequests(ctx);
                }
            }
        } else {
            // The context only changes here when the instance already exists; on first creation
            // the constructor stores it.
            nSrRqCtx = ctx;
        }

        return singletonInstance;
    }

    /**
     * Writes the static context field through this, so the value is shared by all uses of the
     * class.
     */
    private NewServerRequests(Context mOkSrctx) {
        this.nSrRqCtx = mOkSrctx;
    }

    /**
     * method that converts double value to byte array
     * @param x double value to be converted
     * @return byte[] of double value
     */
    public static byte[] toByteArray(double x) {
        // Eight bytes hold one IEEE 754 double; ByteBuffer writes them in big-endian order by
        // default.
        byte[] bytes = new byte[8];
        ByteBuffer.wrap(bytes).putDouble(x);
        return bytes;
    }

    /**
     * method that converts byte[] to double
     * @param bytes b[ to be converted
     * @return double value of passed b[]
     */
    public static double toDouble(byte[] bytes) {
        // Reads the first eight bytes in big-endian order; an array shorter than eight bytes makes
        // getDouble throw BufferUnderflowException.
        return ByteBuffer.wrap(bytes).getDouble();
    }

    /**
     * Accessors for the static getResumeInfo flag set during getUploadResumeInfo.
     */
    static boolean isGetResumeInfo() {
        return getResumeInfo;
    }

    static void setGetResumeInfo(boolean getResumeInfo) {
        NewServerRequests.getResumeInfo = getResumeInfo;
    }

    public static boolean isGettingAllResumeInfo() {
        return gettingAllResumeInfo;
    }

    public static void setGettingAllResumeInfo(boolean gettingAllResumeInfo) {
        NewServerRequests.gettingAllResumeInfo = gettingAllResumeInfo;
    }

    /**
     * Blocks the calling thread until the token request completes or 62 seconds pass, then returns
     * the token, or an empty string on a down server, HTTP error, network failure or timeout;
     * synchronized so two callers on this instance cannot overlap.
     */
    public synchronized String getUploadsessionId(Space parentSpace, String contentID) {

        OkSr_LOG.trace("Oksr- gUsId- getUploadsessionId ++++START++++ ");

        // A fresh ServerRequests is used only for its isAlive check before any request is sent.
        ServerRequests sr = new ServerRequests(nSrRqCtx);
        // The flag is raised and the token reset before the call is queued, so a timed-out wait
        // still returns the empty value rather than a stale token.
        getUploadsessionIdLocker = true;
        mUploadSessionId = "";
        BuddyPreferences.setPausedUploadToken(mUploadSessionId);

        if (sr.isAlive()) {
            //Setup the request
            String separator="/";

            // Builds backend URL + upload session path + "/" + user ID + "/" + server space ID +
            // "/" + content ID, for example base/path/42/7/99 for user 42, space 7 and content 99.
            String uploadTokenURL = BuddyPreferences.getNewBackEndUrl().concat(BuddyPreferences.getNewUploadSessionURL().concat(separator).concat(BuddyPreferences.getUserID()).concat(separator).concat(parentSpace.getServerSpaceId()).concat(separator).concat(contentID));
            OkSr_LOG.trace("OkSr - gUsId- : getUploadsessionId - uploadURL : " + uploadTokenURL);
            request = new Request.Builder().url(uploadTokenURL).get().build();

            // 60 seconds to connect and 30 to read; the caller's 62-second wait below is just over
            // the connect timeout.
            srOkHttpClient.setConnectTimeout(60, TimeUnit.SECONDS);
            srOkHttpClient.setReadTimeout(30, TimeUnit.SECONDS);

            OkSr_LOG.trace("OkSr - gUsId- : getUploadsessionId - calling call back ");
            // Runs asynchronously on OkHttp's thread; the outcome reaches the caller only through
            // mUploadSessionId and the flag.
            srOkHttpClient.newCall(request).enqueue(new Callback() {

                public void onResponse(Response response) throws IOException {

                    // Holding sessionIdLocker while writing the token and clearing the flag keeps
                    // the waiting caller from reading a half-finished result.
                    synchronized (sessionIdLocker) {

                        if (!response.isSuccessful()) {

                            try {
                                OkSr_LOG.warn("OkSr - gUsId- Error: " + response.body().string());
                                OkSr_LOG.warn("OkSr - gUsId- Server Code: " + response.code());
                                OkSr_LOG.warn("OkSr - gUsId- Server Message: " + response.message());
                                mUploadSessionId = "";
                                BuddyPreferences.setPausedUploadToken(mUploadSessionId);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                OkSr_LOG.trace("OkSr - gUsId- : response.isSuccessful() ? : " + response.isSuccessful());
                                // The whole response body text is taken as the token and also
                                // stored as the paused-upload token for later resume.
                                mUploadSessionId = response.body().string();
                                BuddyPreferences.setPausedUploadToken(mUploadSessionId);
                                OkSr_LOG.trace("OkSr - gUsId- : mUploadSessionId received");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Clearing the flag before notifyAll lets a caller that has not yet
                        // started waiting skip the wait entirely.
                        getUploadsessionIdLocker = false;
                        sessionIdLocker.notifyAll();
                    }
                }

                /**
                 * Failure call back method
                 * @param request rec
                 * @param e throwable
                 */
                public void onFailure(Request request, IOException e) {

                    OkSr_LOG.warn("OkSr- gUsId- onFailure!!! Unexpected code failed to get upload_Token/mUploadSessionId");
                    synchronized (sessionIdLocker) {
                        mUploadSessionId = "";
                        BuddyPreferences.setPausedUploadToken(mUploadSessionId);
                        getUploadsessionIdLocker = false;
                        OkSr_LOG.warn("OkSr- gUsId- Failure Cause : " + e.getCause());
                        OkSr_LOG.warn("OkSr- gUsId- Failure Message : " + e.getMessage());
                        e.printStackTrace();
                        sessionIdLocker.notifyAll();
                    }
                }
            });
        } else {

            // When the server is not alive no request is sent; the flag is cleared here so the
            // wait below returns at once.
            synchronized (sessionIdLocker) {

                OkSr_LOG.warn("OkSr - gUsId-  isNewServerAlive == false ");
                OkSr_LOG.warn("OkSr - gUsId-  returning mUploadSessionId empty ");
                mUploadSessionId = "";
                BuddyPreferences.setPausedUploadToken(mUploadSessionId);
                getUploadsessionIdLocker = false;
                sessionIdLocker.notifyAll();
            }
        }
        synchronized (sessionIdLocker) {
            try {
                // Waits only if the callback has not already cleared the flag; a spurious or
                // timed-out wake-up simply returns the current token value.
                if (getUploadsessionIdLocker)
                    sessionIdLocker.wait(62000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        OkSr_LOG.trace("OkSr - gUsId-  getUploadsessionId() ----END/FIN---- ");
        return mUploadSessionId;
    }

    /**
     * Checks on the server whether the last uploaded chunk of the paused upload is intact
     * and rolls the uploaded parts counter back when it is not.
     */
    public synchronized void getUploadResumeInfo() {

        OkSr_LOG.trace("OkSr- ru- gURInfo- getUploadResumeInfo ++++START++++ ");
        OkSr_LOG.debug("OkSr- ru- gURInfo- 1- isGetResumeInfo : " + isGetResumeInfo());
        // Marks the resume check as in progress for other code that polls isGetResumeInfo; it is
        // cleared at the end of this method.
        setGetResumeInfo(true);
        OkSr_LOG.debug("OkSr- ru- gURInfo- 2- isGetResumeInfo : " + isGetResumeInfo());

        // Raised before any request so the wait at the end holds until a callback or the
        // no-request branch clears it.
        ResumeInfoLock = true;
        ServerRequests sr = new ServerRequests(nSrRqCtx);

        OkSr_LOG.info("OkSr- -SR- ru- gURInfo- Waiting older chunks to finish ...");
        // Spins on the CPU until ServerRequests reports that no chunk upload or verification is
        // running, so the counters checked below are no longer changing.
        while (sr.isUploadInProgress() || sr.isVerifyUploadInProgress()) {} //wait for the upload to finish

        String separator="/";
        final String uplodedContentID=BuddyPreferences.getNewUploadContentID();
        final String uplodedServerSpaceID=BuddyPreferences.getUploadedContent_ParentSpace_ServerSpaceId();
        String uploadInfoURL=BuddyPreferences.getNewBackEndUrl().concat(BuddyPreferences.getNewUploadResumeInfoURL().concat(separator).concat(BuddyPreferences.getUserID()).concat(separator).concat(uplodedServerSpaceID).concat(separator).concat(uplodedContentID));
        // Token, file name, chunk number, checksum and length all come from stored preferences, so
        // this works after the app restarts and the in-memory values are gone.
        mUploadSessionId = BuddyPreferences.getPausedUploadToken();
        OkSr_LOG.debug("OkSr- ru- gURInfo- upload_Token/mUploadSessionId loaded");

        file_name = BuddyPreferences.getPausedFileName();
        OkSr_LOG.debug("OkSr- ru- gURInfo- file_name :  " + file_name);

        //mcn: must be used to check last upload
        final String mcn = String.valueOf(BuddyPreferences.getUploadedParts());
        OkSr_LOG.debug("OKSR- vu- pu- ru- gURInfo- uploadedParts : " + BuddyPreferences.getUploadedParts());

        final String chunkCheckSum=BuddyPreferences.getUploadedChunkCheckSum();
        OkSr_LOG.debug("OkSr- ru- gURInfo- chunkCheckSum : " + chunkCheckSum);

        final String chunkLength=BuddyPreferences.getUploadedChunkSize();
        OkSr_LOG.debug("OkSr- ru- gURInfo- chunkLength : " + chunkLength);

        OkSr_LOG.debug("OkSr- ru- gURInfo- sr.isResumeChunk() : " + sr.isResumeChunk());

        // With no resume-chunk flag and at most one paused file, no request is made and the stored
        // part count is kept as is; the lock is cleared here so the final wait does not block.
        if (!sr.isResumeChunk() && FileManager.getNumberOfPausedFiles() <= 1) {

            synchronized (getResumeInfoLocker) {
                ResumeInfoLock = false;
                OkSr_LOG.debug("OkSr- ru- gURInfo- Resuming from the LAST chunk :  " + mcn);
                getResumeInfoLocker.notifyAll();
            }
        } else {
            OkSr_LOG.info("OkSr- ru- gURInfo - Although pause/cancel last chunk " + mcn + " uploaded w Success");

            try {
                // GET on the resume info URL with the token, chunk number and URL-encoded file
                // name as headers; URL-encoding keeps spaces and non-ASCII names valid as header
                // values.
                request = new Request.Builder()
                        .url(uploadInfoURL)
                        .get()
                        .header("upload_Token", mUploadSessionId)
                        .addHeader("chunk_number", mcn)
                        .addHeader("file_name", URLEncoder.encode(file_name, "UTF-8"))
                        .build();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The callback adjusts both part counters: the static ServerRequests.uploadedParts and
            // the stored one; the upload then resumes from whatever count is left.
            srOkHttpClient.newCall(request).enqueue(new Callback() {

                       /**
                        * Success Call back
                        * @param response resp
                        */
                       public void onResponse(Response response) {

                           OkSr_LOG.debug("OkSr- ru- gURInfo- Callback +START+ ");
                           synchronized (getResumeInfoLocker) {

                               // Any non-successful HTTP status is treated as the chunk not being
                               // on the server, so the count drops by one; for example 5 stored
                               // parts become 4.
                               if (!response.isSuccessful()) {
                                   //check server file
                                   OkSr_LOG.debug("OkSr- ru- gURInfo- The uploaded chunk was Not found");
                                   ///file->re upload (resume from chunk)
                                   OkSr_LOG.debug("OkSr- ru- gURInfo- ServerRequests.uploadedParts (old) : " + ServerRequests.uploadedParts);

                                   // Decrement then clamp at 0, so a count of 0 stays 0 instead of
                                   // going negative.
                                   ServerRequests.uploadedParts--;
                                   if (ServerRequests.uploadedParts <= 0) {
                                       ServerRequests.uploadedParts = 0;
                                   }
                                   OkSr_LOG.debug("OkSr- ru- gURInfo- ServerRequests.uploadedParts (new) : " + ServerRequests.uploadedParts);

                                   OkSr_LOG.debug("OkSr- ru- gURInfo- uploadedParts BP (old) : " + BuddyPreferences.getUploadedParts());
                                   BuddyPreferences.setUploadedParts(BuddyPreferences.getUploadedParts() - 1);
                                   if (BuddyPreferences.getUploadedParts() <= 0) {
                                       BuddyPreferences.setUploadedParts(0);
                                   }
                                   // Also caps the stored count at the number of pieces
                                   // ServerRequests reports, so resume never starts past the end
                                   // of the file.
                                   if (BuddyPreferences.getUploadedParts() > sr.getUploadpieces()) {
                                       BuddyPreferences.setUploadedParts(sr.getUploadpieces());
                                   }
                                   OkSr_LOG.debug("OkSr- ru- gURInfo- uploadedParts BP (new) : " + BuddyPreferences.getUploadedParts());

                                   OkSr_LOG.debug("OkSr- ru- gURInfo- uploadedParts : " + ServerRequests.uploadedParts);
                               } else {

                                   // Only status 200 is parsed; any other successful status falls
                                   // to the else branch and is handled like a missing chunk.
                                   if (response.code() == 200) {

                                       try {
                                           resultInternal = response.body().string();
                                           String resultToReturn = resultInternal;
                                           OkSr_LOG.debug("OkSr- ru- resultToReturn : " + resultToReturn);
                                           // Local variable shadows the static jsonToReturn, so
                                           // this check does not touch the commit reply; if
                                           // parsing fails it stays null and the field reads below
                                           // throw, leaving length 0 and checksum empty.
                                           JSONObject jsonToReturn = null;
                                           String ServerChunkCheckSum = "";
                                           int ServerChunkLength = 0;
                                           try {
                                               jsonToReturn = new JSONObject(resultToReturn);
                                           } catch (JSONException e) {
                                               OkSr_LOG.error("OkSr- ru- gURInfo- jsonToReturn wrapping ERROR : ");
                                               e.printStackTrace();
                                           }

                                           OkSr_LOG.debug("OkSr- ru- gURInfo- jsonToReturn: " + jsonToReturn);

                                           try {
                                               ServerChunkCheckSum = jsonToReturn.getString("checksum");
                                               OkSr_LOG.debug("OkSr- ru- gURInfo- ServerChunkCheckSum: " + ServerChunkCheckSum);
                                               ServerChunkLength = jsonToReturn.getInt("length");
                                               OkSr_LOG.debug("OkSr- ru- gURInfo- ServerChunkLength: " + ServerChunkLength);
                                           } catch (Exception e) {
                                               OkSr_LOG.error("OkSr- excp- ru- gURInfo- failed to wrap jsonToReturn");
                                               e.printStackTrace();
                                           }

                                           OkSr_LOG.trace("OkSr- ru- gURInfo- ServerChunkLength : " + String.valueOf(ServerChunkLength));
                                           OkSr_LOG.trace("OkSr- ru- gURInfo- LocalChunkLength : " + chunkLength);
                                           OkSr_LOG.trace("OkSr- ru- gURInfo- ServerChunkCheckSum : " + ServerChunkCheckSum);
                                           OkSr_LOG.trace("OkSr- ru- gURInfo- LocalChunkCheckSum : " + chunkCheckSum);

                                           // The server length is compared as a string with the
                                           // stored chunk size, e.g. 524288 matches "524288", and
                                           // the checksums must be equal too; both must match for
                                           // the chunk to count as uploaded.
                                           if (String.valueOf(ServerChunkLength).equals(chunkLength) && ServerChunkCheckSum.equals(chunkCheckSum)) {

                                               OkSr_LOG.debug("OkSr- ru- gURInfo- The uploaded chunk was found 7 in a good shape");

                                               // Rewrites the same count, so a good chunk keeps its
                                               // place; only the upper clamp below can change it.
                                               BuddyPreferences.setUploadedParts(BuddyPreferences.getUploadedParts());

                                               if (BuddyPreferences.getUploadedParts() > sr.getUploadpieces()) {
                                                   BuddyPreferences.setUploadedParts(sr.getUploadpieces());
                                               }
                                               OkSr_LOG.debug("OkSr- ru- gURInfo- :-) Chunk # : " + mcn + " was uploaded Successfuly :-)");
                                           } else {
                                               //re send
                                               OkSr_LOG.debug("OkSr- ru- gURInfo- :-( Chunk # : " + mcn + " was NOT uploaded Successfuly :-(");

                                               OkSr_LOG.debug("OkSr- ru- gURInfo- ServerRequests.uploadedParts (old) : " + ServerRequests.uploadedParts);

                                               // Mismatched length or checksum is handled like a
                                               // missing chunk: both counters drop by one, clamped
                                               // between 0 and the piece count.
                                               ServerRequests.uploadedParts--;
                                               if (ServerRequests.uploadedParts <= 0) {
                                                   ServerRequests.uploadedParts = 0;
                                               }
                                               OkSr_LOG.debug("OkSr- ru- gURInfo- ServerRequests.uploadedParts (new) : " + ServerRequests.uploadedParts);

                                               OkSr_LOG.debug("OkSr- ru- gURInfo- uploadedParts BP (old) : " + BuddyPreferences.getUploadedParts());
                                               BuddyPreferences.setUploadedParts(BuddyPreferences.getUploadedParts() - 1);
                                               if (BuddyPreferences.getUploadedParts() <= 0) {
                                                   BuddyPreferences.setUploadedParts(0);
                                               }

                                               if (BuddyPreferences.getUploadedParts() > sr.getUploadpieces()) {
                                                   BuddyPreferences.setUploadedParts(sr.getUploadpieces());
                                               }
                                               OkSr_LOG.debug("OkSr- ru- gURInfo- uploadedParts BP (new) : " + BuddyPreferences.getUploadedParts());
                                               OkSr_LOG.debug("OkSr- ru- gURInfo- uploadedParts : " + ServerRequests.uploadedParts);

                                           }
                                       } catch (IOException e) {
                                           OkSr_LOG.error("OkSr- excp- ru- gURInfo- failed to wrap jsonToReturn");
                                           e.printStackTrace();
                                       }
                                   } else {

                                       // Successful status other than 200, for example 204, also
                                       // means the chunk will be sent again.
                                       OkSr_LOG.debug("OkSr- ru- gURInfo- The uploaded chunk was Not found");

                                       OkSr_LOG.debug("OkSr- ru- gURInfo- ServerRequests.uploadedParts (old) : " + ServerRequests.uploadedParts);

                                       ServerRequests.uploadedParts--;

                                       if (ServerRequests.uploadedParts <= 0) {
                                           ServerRequests.uploadedParts = 0;
                                       }
                                       OkSr_LOG.debug("OkSr- ru- gURInfo- ServerRequests.uploadedParts (new) : " + ServerRequests.uploadedParts);

                                       OkSr_LOG.debug("OkSr- ru- gURInfo- uploadedParts BP (old) : " + BuddyPreferences.getUploadedParts());

                                       BuddyPreferences.setUploadedParts(BuddyPreferences.getUploadedParts() - 1);

                                       if (BuddyPreferences.getUploadedParts() <= 0) {
                                           BuddyPreferences.setUploadedParts(0);
                                       }
                                       if (BuddyPreferences.getUploadedParts() > sr.getUploadpieces()) {
                                           BuddyPreferences.setUploadedParts(sr.getUploadpieces());
                                       }
                                       OkSr_LOG.debug("OkSr- ru- gURInfo- uploadedParts BP (new) : " + BuddyPreferences.getUploadedParts());

                                       OkSr_LOG.debug("OkSr- ru- gURInfo- uploadedParts : " + ServerRequests.uploadedParts);

                                       ///file->re upload (resume from chunk)
                                   }
                               }

                               OkSr_LOG.debug("OkSr- ru- gURInfo- Callback -END- ");
                               // Cleared and notified at the end of every response path, so the
                               // caller below wakes whatever branch ran.
                               ResumeInfoLock = false;
                               getResumeInfoLocker.notifyAll();
                               OkSr_LOG.debug("OkSr- ru- gURInfo- ResumeInfoLock : " + ResumeInfoLock);
                        }
                    }

                    /**
                     * Failure call back method
                     * @param request rec
                     * @param e throwable
                     */
                    public void onFailure(Request request, IOException e) {

                        OkSr_LOG.debug("OkSr- ru- gURInfo- getUploadResumeInfo()- onFailure !!!! ");

                        // On a network failure the counters are left unchanged; only the lock is
                        // released so the caller stops waiting.
                        synchronized (getResumeInfoLocker) {
                            ResumeInfoLock = false;
                            getResumeInfoLocker.notifyAll();
                            e.printStackTrace();
                        }
                    }
                });
        }
        OkSr_LOG.info("OkSr- ru- gURInfo- getting ResumeInfoLocker..." + ResumeInfoLock);

        // Returns after the callback clears the flag or after 62 seconds, whichever comes first;
        // on timeout the counters may still change later when the callback runs.
        synchronized (getResumeInfoLocker) {
            try {
                if (ResumeInfoLock)
                    getResumeInfoLocker.wait(62000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }

        OkSr_LOG.debug("OkSr- ru- gURInfo-  isGetResumeInfo : " + isGetResumeInfo());

        // Cleared after the wait, so isGetResumeInfo stays true for the whole time the resume
        // check is pending.
        setGetResumeInfo(false);

        OkSr_LOG.trace("OkSr- ru- gURInfo-  getUploadResumeInfo() ----END/FIN---- ");
    }

    /**
     * Asks the server to commit all uploaded parts and compares the resulting
     * file length and checksum with the local ones. Retried up to 3 times on request failure.
     *
     * @param userID
     * @param SpaceServerID
     * @param contentID
     * @param upload_Token
     * @param chunk_number
     * @param checksum
     * @param file_name
     * @param total_size
     * @return true if the committed file matches the local one
     * @throws Exception
     */
    public static boolean getCommitAllUploadOperation(String userID, String SpaceServerID, String contentID, final String upload_Token, final String chunk_number, final String checksum, String file_name, String total_size) throws Exception {


        // Up to three attempts; a new attempt is made only when the previous one ended in
        // onFailure, and setting i to 4 ends the loop after any other outcome.
        for (int i = 1; i < 4; i++) {
            commitResultInternal = "";
            uploadedCorrectlty = false;

            OkSr_LOG.trace("OkSr- CAU- getCommitalluploadoperation ++++START++++ ");
            // Raised before the request is queued so the wait below cannot miss a callback that
            // finishes quickly.
            CommitLock = true;

            String separator="/";
            String uplodedServerSpaceID=BuddyPreferences.getUploadedContent_ParentSpace_ServerSpaceId();
            OkSr_LOG.trace("OkSr- CAU- : uplodedServerSpaceID : " + uplodedServerSpaceID);

            String uplodedContentID=BuddyPreferences.getNewUploadContentID();
            OkSr_LOG.trace("OkSr- CAU- : uplodedContentID : " + uplodedContentID);

            // URL is backend URL + commit path + "/" + userID + "/" + SpaceServerID + "/" +
            // contentID, all from the parameters.
            String allUploadCommitURL=BuddyPreferences.getNewBackEndUrl().concat(BuddyPreferences.getNewUploadCommitURL().concat(separator).concat(userID).concat(separator).concat(SpaceServerID).concat(separator).concat(contentID));
            OkSr_LOG.trace("OkSr- CAU- : allUploadCommitURL : " + allUploadCommitURL);

            final String TotalSize=total_size;
            final String fileCheckSum=checksum;
            final String temp_fileName=file_name;

            OkSr_LOG.trace("OkSr- CAU- upload_Token set");
            OkSr_LOG.trace("OkSr- CAU- chunk_numbers : " + chunk_number);
            OkSr_LOG.trace("OkSr- CAU- checksum : " + checksum);
            OkSr_LOG.trace("OkSr- CAU- file_name : " + file_name);
            OkSr_LOG.trace("OkSr- CAU- total_size : " + TotalSize);

            // GET carrying the token, the chunk number list, the whole-file checksum, URL-encoded
            // file name and total size as headers; URL-encoding can throw
            // UnsupportedEncodingException, which leaves the method through its throws clause.
            request = new Request.Builder()
                    .url(allUploadCommitURL)
                    .header("upload_Token", upload_Token)
                    .addHeader("chunk_numbers", chunk_number)
                    .addHeader("checksum", checksum)
                    .addHeader("file_name", URLEncoder.encode(file_name, "UTF-8"))
                    .addHeader("total_size", total_size)
                    .get()
                    .build();

            OkSr_LOG.info("OkSr- CAU- upload_Token set");
            OkSr_LOG.info("OkSr- CAU- chunk_numbers : " + chunk_number);
            OkSr_LOG.info("OkSr- CAU- checksum : " + checksum);
            OkSr_LOG.info("OkSr- CAU- file_name : " + file_name);
            OkSr_LOG.info("OkSr- CAU- total_size : " + TotalSize);

            // Same timeouts as the token request; they are set on the shared client, so they stay
            // in force for later calls.
            srOkHttpClient.setConnectTimeout(60, TimeUnit.SECONDS);
            srOkHttpClient.setReadTimeout(30, TimeUnit.SECONDS);

            // Asynchronous; the callback writes the outcome into static fields that the loop reads
            // after waiting.
            srOkHttpClient.newCall(request).enqueue(new Callback() {

                                                      /**
                                                       * Success Call back
                                                       * @param response resp
                                                       * @throws IOException
                                                       */
                                                      public void onResponse(Response response) throws IOException {

                                                          synchronized (commitAllLocker) {

                                                              OkSr_LOG.trace("OkSr- CAU- : response : " + response.toString());
                                                              // Resetting the shared reply fields first means a
                                                              // failed parse or an error reply leaves 0 and empty
                                                              // values rather than the previous attempt's results.
                                                              jsonToReturn = null;
                                                              ServerCheckSum = "";
                                                              ServerFileLength = 0;

                                                              // An HTTP error stores the body but never sets
                                                              // "fail", so it is not retried; with jsonToReturn
                                                              // still null the field reads below throw and the
                                                              // result stays false.
                                                              if (!response.isSuccessful()) {

                                                                  try {
                                                                      OkSr_LOG.error("OkSr- CAU- : commit all parts failed !!! ");
                                                                      commitResultInternal = response.body().string();
                                                                      OkSr_LOG.trace("OkSr- CAU- gURInfo : response.body().string() : " + commitResultInternal);
                                                                      OkSr_LOG.warn("OkSr - CAU- Server Code: " + response.code());
                                                                      OkSr_LOG.warn("OkSr - CAU- Server Message: " + response.message());
                                                                      uploadedCorrectlty = false;
                                                                  } catch (IOException e) {
                                                                      e.printStackTrace();
                                                                  }
                                                              } else {

                                                                  try {
                                                                      OkSr_LOG.trace("OkSr- CAU- : response.isSuccessful() ? : " + response.isSuccessful());
                                                                      commitResultInternal = response.body().string();
                                                                      OkSr_LOG.trace("OkSr- CAU- :CommitAllUploadOperation result : " + commitResultInternal);

                                                                      try {
                                                                          jsonToReturn = new JSONObject(commitResultInternal);
                                                                          OkSr_LOG.debug("OkSr- CAU- jsonToReturn: 1- " + jsonToReturn);
                                                                      } catch (JSONException e) {
                                                                          OkSr_LOG.warn("OkSr- CAU- Excp- jsonToReturn: " + jsonToReturn);
                                                                          e.printStackTrace();
                                                                      }
                                                                      OkSr_LOG.debug("OkSr- CAU- jsonToReturn: 2- " + jsonToReturn);

                                                                  } catch (IOException e) {
                                                                      e.printStackTrace();
                                                                  }
                                                              }

                                                              // Runs for both branches; on error replies or bad
                                                              // JSON the exception is caught and the comparison
                                                              // below sees length 0 and an empty checksum.
                                                              try {
                                                                  OkSr_LOG.debug("OkSr- CAU- jsonToReturn: 3- " + jsonToReturn);
                                                                  ServerCheckSum = jsonToReturn.getString("checksum");
                                                                  OkSr_LOG.debug("OkSr- CAU- ServerCheckSum: " + ServerCheckSum);
                                                                  ServerFileLength = jsonToReturn.getInt("length");
                                                                  OkSr_LOG.debug("OkSr- CAU- ServerFileLength: " + ServerFileLength);
                                                              } catch (Exception e) {
                                                                  OkSr_LOG.warn("OkSr- CAU- failed to wrap jsonToReturn");
                                                                  OkSr_LOG.debug("OkSr- CAU- try - Exception : " + e.getMessage());
                                                                  e.printStackTrace();
                                                              }

                                                              OkSr_LOG.trace("OkSr- CAU- ServerFileLength : " + String.valueOf(ServerFileLength));
                                                              OkSr_LOG.trace("OkSr- CAU- LocalFileLength : " + TotalSize);

                                                              OkSr_LOG.trace("OkSr- CAU- ServerCheckSum : " + ServerCheckSum);
                                                              OkSr_LOG.trace("OkSr- CAU- LocalCheckSum : " + fileCheckSum);

                                                              // Compares the server length as text with the
                                                              // total_size string, e.g. 3145728 matches "3145728";
                                                              // a different number format in total_size would not
                                                              // match.
                                                              if (String.valueOf(ServerFileLength).equals(TotalSize) && ServerCheckSum.equals(fileCheckSum)) {//files are the same if the server and local file length AND checksum matches
                                                                  uploadedCorrectlty = true;
                                                                  OkSr_LOG.info("OkSr- CAU- uploadedCorrectlty -1- : " + uploadedCorrectlty);
                                                                  OkSr_LOG.info("OkSr- CAU- :-) :-) File : " + temp_fileName + " Uploaded Successfuly :-) :-)");

                                                              } else {
                                                                  uploadedCorrectlty = false;
                                                                  OkSr_LOG.info("OkSr- CAU- uploadedCorrectlty -2- : " + uploadedCorrectlty);
                                                                  OkSr_LOG.info("OkSr- CAU- :-( :-( Files Uploaded Went bad :-(  :-(");
                                                              }

                                                              // Re-entering commitAllLocker is allowed because
                                                              // Java monitors are reentrant; the flag is cleared
                                                              // before notifyAll so the waiting loop can go on.
                                                              synchronized (commitAllLocker) {
                                                                  CommitLock = false;
                                                                  commitAllLocker.notifyAll();
                                                              }
                                                          }
                                                      }

                                                      /**
                                                       * Failure call back method
                                                       * @param request rec
                                                       * @param e throwable
                                                       */
                                                      public void onFailure(Request request, IOException e) {

                                                          OkSr_LOG.debug("OkSr- CAU- -getCommitAllUploadOperation()- onFailure !!!! ");

                                                          synchronized (commitAllLocker) {
                                                              // The "fail" marker is the only value that makes the
                                                              // loop try again.
                                                              commitResultInternal = "fail";
                                                              uploadedCorrectlty = false;
                                                              CommitLock = false;
                                                              commitAllLocker.notifyAll();
                                                              e.printStackTrace();
                                                          }
                                                          OkSr_LOG.debug("OkSr- CAU- -getCommitAllUploadOperation()- onFailure Cause : " + e.getCause());
                                                          OkSr_LOG.debug("OkSr- CAU- -getCommitAllUploadOperation()- onFailure Message : " + e.getMessage());
                                                          OkSr_LOG.debug("OkSr- CAU- -getCommitAllUploadOperation()- onFailure : " + e);
                                                      }


                                                  }
            );

            OkSr_LOG.info("OkSr- CAU- uploadedCorrectlty -3- : " + uploadedCorrectlty);
            OkSr_LOG.info("OkSr- CAU- While Block -2 Waiting...");

            // Waits at most 62 seconds; if it times out, commitResultInternal is still empty, so
            // no retry happens and false is returned.
            synchronized (commitAllLocker) {
                try {
                    if (CommitLock)
                        commitAllLocker.wait(62000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
            // Example: a network failure on attempt 1 sets "fail" and the loop goes to attempt 2;
            // a reply on attempt 2 sets i to 4 and the loop ends.
            if (commitResultInternal.equals("fail")) {

                OkSr_LOG.warn("OkSr- CAU- failed due to Commit Request Failure, try again : " + i + "/3");
            } else {
                i = 4;
            }
        }
        OkSr_LOG.trace("OkSr- CAU-  getCommitAllUploadOperation() ----END/FIN---- ");
        // Holds the last attempt's result; it is false after three network failures or a timeout
        // because each attempt resets it first.
        return uploadedCorrectlty;
    }

    public static void finalizeUploadOperation(String serverSpaceId, String newContentID, String upload_Token) {
    }

    /**
     * Method that Verify upload success and integrity
     *
     * @param resultToReturn String value
     * @return True if upload is verified, false if otherwise
     */
    public static boolean verifyUpload(String resultToReturn) {
        OkSr_LOG.trace("OkSr- vu- verifyUpload ++++START++++ ");
        new ServerRequests(nSrRqCtx);
        JSONObject jsonToReturn = null;
        int ServerFileLength = 0;
        String serverCheckSum = "";
        boolean verifyResult;

        // Chunk size and checksum stored before the upload are the local reference values for this
        // check.
        final String localChunkSize = BuddyPreferences.getUploadedChunkSize();
        OkSr_LOG.debug("OKSR- vu- localChunkSize: " + localChunkSize);

        final String localChunck_checkSum = BuddyPreferences.getUploadedChunkCheckSum();

        // A body that is not JSON leaves jsonToReturn null; the next block then throws and keeps
        // the defaults of length 0 and an empty checksum.
        try {
            OkSr_LOG.debug("OKSR- vu- resultToReturn: " + resultToReturn);
            jsonToReturn = new JSONObject(resultToReturn);
        } catch (JSONException e) {
            OkSr_LOG.debug("OKSR- vu- wrapping string resultToReturn to JSON jsonToReturn Failed!!! ");
            e.printStackTrace();
        }

        OkSr_LOG.debug("OKSR- vu- jsonToReturn: " + jsonToReturn);
        OkSr_LOG.debug("OKSR- vu- prepaire to Verify the uploaded part");
        try {
            serverCheckSum = jsonToReturn.getString("checksum");
            OkSr_LOG.debug("OKSR- vu- ServerCheckSum for uploaded part: " + serverCheckSum);
            ServerFileLength = jsonToReturn.getInt("length");
            OkSr_LOG.debug("OKSR- vu- ServerFileLength for uploaded part: " + ServerFileLength);
        } catch (Exception e) {
            OkSr_LOG.warn("OKSR- vu- failed to wrap jsonToReturn @ verifyUpload");
            OkSr_LOG.debug("OKSR- vu- try - Exception : " + e.getMessage());
            e.printStackTrace();
        }

        OkSr_LOG.debug("OKSR- vu- Server chunk length: " + ServerFileLength);
        OkSr_LOG.debug("OKSR- vu- Local chunk length: " + localChunkSize);
        OkSr_LOG.debug("OKSR- vu- ServerCheckSum: " + serverCheckSum);
        OkSr_LOG.debug("OKSR- vu- Local chunk_checkSum: " + localChunck_checkSum);

        // Compares the server length as text with the stored size string and the checksums; both
        // must match for true, e.g. 1048576 and "1048576" with equal checksums.
        if (String.valueOf(ServerFileLength).equals(localChunkSize) && serverCheckSum.equals(localChunck_checkSum)) {//files are the same if the server and local chunk length AND checksum matches
            OkSr_LOG.debug("OkSr- vu- - verifyUpload : Good :) ");
            verifyResult = true;
        } else {
            OkSr_LOG.warn("OkSr- vu- - verifyUpload : Bad :( please Retry ");
            verifyResult = false;
        }

        OkSr_LOG.trace("OkSr- vu- - verifyUpload ----END/FIN---- ");
        return verifyResult;
    }

    /**
     * Multipart Upload  to Server
     * noOfBytesSent (long) = (parts Uploaded | parts to be verified -1)
     * uploads one part synchronously and returns the server's answer
     *
     * @param uploadMultipartURL
     * @param mUploadSessionId
     * @param mcn
     * @param buffer
     * @param file_checkSum
     * @param file_name
     * @param contentID
     * @param contentLocalSpaceId
     * @param contentName
     * @param parentSpace
     * @param remainingLength
     * @return uploadResult
     */
    public String okHttpUpRun(String uploadMultipartURL, final String mUploadSessionId, String mcn, byte[] buffer,
                              String file_checkSum, final String file_name, final String contentID,
                              final String contentLocalSpaceId, final String contentName, final Space parentSpace, long remainingLength) {
        OkSr_LOG.trace("OkSr- okHttpUpRun- - UploadChunk +++START+++ ");

        // Empty string is returned on an HTTP error or an exception, so callers can tell failure
        // from a server reply.
        String uploadResult = "";
        final MediaType MEDIA_TYPE_ZIP = MediaType.parse("application/zip");

        // Only the first chunk of a fresh, non-resumed upload resets the byte count, progress
        // history and progress, and caches the chunk size. Later chunks use upChunkSize set here,
        // or, if it is still 0, read it from the stored chunk size.
        if (mcn.equals(String.valueOf(1)) && !FileManager.isResumeUpload()) {
            // Parsing with Integer.parseInt means a non-numeric stored chunk size throws
            // NumberFormatException here.
            upChunkSize = Integer.parseInt(BuddyPreferences.getUploadedChunkSize());
            noOfBytesSent = 0;
            progressArr.clear();
            progress = 0;
        } else {

            // Falls back to the app context when no context was ever set, so broadcasts from
            // transferred have a receiver context.
            if (nSrRqCtx == null) {
                nSrRqCtx = AppAktvtyStatus.getMintAppContext();
            }
            OkSr_LOG.debug("OkSr- okHttpUpRun- No of Chunks Not = 1 ");
            // Loads the chunk size once; then, for example, mcn "3" with upChunkSize 1048576 gives
            // noOfBytesSent = 2 × 1048576 = 2097152, and with a 10485760-byte file progress =
            // (int)(2097152 / 10485760 × 100) = 20.
            if (upChunkSize == 0) {
                upChunkSize = Integer.parseInt(BuddyPreferences.getUploadedChunkSize());
            }
            // updating noOfBytesSent: sum of previous chunks
            noOfBytesSent = (Integer.parseInt(mcn) - 1) * upChunkSize;

            // updating progress related datum
            progress = (int) ((float) (noOfBytesSent) / BuddyPreferences.getTotalFileLength() * 100);

            OkSr_LOG.debug("OkSr- okHttpUpRun- No of Chunks Not = 1 BuddyPreferences.getUploadedChunkSize() : " + BuddyPreferences.getUploadedChunkSize());
            OkSr_LOG.debug("OkSr- okHttpUpRun- No of Chunks Not = 1 noOfBytesSent : " + noOfBytesSent);
            OkSr_LOG.debug("OkSr- okHttpUpRun- No of Chunks Not = 1 progress : " + progress);

        }

        // Only logged; this case takes the same byte and progress recalculation as any other chunk
        // after the first.
        if (!mcn.equals(String.valueOf(1)) && FileManager.isResumeUpload()) {
            OkSr_LOG.warn("!mcn.equals(String.valueOf(1)) && FileManager.isResumeUpload()");
        }

        // checking abnormality in update progress
        if (progress > getNextProgressValue()) {
            // If the recomputed progress has already passed the target, for example after resuming
            // at 40% while the target was 15, the target moves to progress plus its size step so
            // broadcasts continue.
            setNextProgressValue(progress);
            OkSr_LOG.warn("OkSr- okHttpUpRun - ru- ui- -5-  updating progress out of the normal -A_-");
        }
        // Stored on the instance for transferred, which reads them while the request body is
        // written.
        upContentId = contentID;
        upContentlocalSpaceId = contentLocalSpaceId;
        upContentName = contentName;
        upSpace = parentSpace;

        OkSr_LOG.debug("OkSr- okHttpUpRun- URL : " + uploadMultipartURL);
        OkSr_LOG.debug("OkSr- okHttpUpRun- upload_Token/mUploadSessionId set");
        OkSr_LOG.debug("OkSr- okHttpUpRun- mcn : " + mcn);
        OkSr_LOG.debug("OkSr- okHttpUpRun- file_checkSum : " + file_checkSum);
        OkSr_LOG.debug("OkSr- okHttpUpRun- file_name : " + file_name);

        try {
            // The form holds two parts with the same buffer: the custom part that reports progress
            // as it is written, and a plain "file" form-data part carrying the file name.
            RequestBody requestBody = new MultipartBuilder().type(MultipartBuilder.FORM)
                    .addPart(createCustomRequestBody(MEDIA_TYPE_ZIP, buffer))
                    .addFormDataPart("file", file_name,
                            RequestBody.create(MEDIA_TYPE_ZIP, buffer))
                    .build();
            // Token, chunk number, checksum and URL-encoded file name go in headers; the chunk
            // number is the string passed in, starting at "1".
            Request upRequest = new Request.Builder()
                    .header("upload_Token", mUploadSessionId)
                    .header("chunk_number", mcn)
                    .header("checksum", file_checkSum)
                    .header("file_name",URLEncoder.encode(file_name, "UTF-8"))
                    .url(uploadMultipartURL)
                    .post(requestBody)
                    .build();
            OkSr_LOG.debug("OkSr- okHttpUpRun upRequest : " + upRequest.toString());
            // Synchronous Call
            final Response response = srOkHttpClient.newCall(upRequest).execute();

            // An HTTP error is only logged and the empty uploadResult is returned; reading the
            // body here consumes it.
            if (!response.isSuccessful()) {
                OkSr_LOG.error("OkSr- okHttpUpRun !response.isSuccessful()");
                OkSr_LOG.error("OkSr- okHttpUpRun response.code() : " + response.code());
                OkSr_LOG.error("OkSr- okHttpUpRun response.message() : " + response.message());
                OkSr_LOG.error("OkSr- okHttpUpRun response.body().string(): " + response.body().string());

            } else {
                OkSr_LOG.debug("OkSr- okHttpUpRun isSuccessful()");
                // The reply body is returned unparsed; verifyUpload is what reads its checksum and
                // length fields.
                uploadResult = response.body().string();
                OkSr_LOG.debug("OkSr- okHttpUpRun isSuccessful() uploadResult : " + uploadResult);
            }
        } catch (UnsupportedEncodingException e) {
            OkSr_LOG.error("OkSr- okHttpUpRun UnsupportedEncodingException Message : " + e.getMessage());
            OkSr_LOG.error("OkSr- okHttpUpRun UnsupportedEncodingException Cause " + e.getCause());
            OkSr_LOG.error("OkSr- okHttpUpRun UnsupportedEncodingException : " + e);
        } catch (IOException io) {
            OkSr_LOG.error("OkSr- okHttpUpRun IOException" + io.getMessage());
            OkSr_LOG.error("OkSr- okHttpUpRun IOException" + io.getCause());
            OkSr_LOG.error("OkSr- okHttpUpRun IOException" + io);
        }
        OkSr_LOG.trace("OkSr- okHttpUpRun- - UploadChunk ----END/FIN---- ");
        return uploadResult;
    }

    /**
     * Method that Creates and Overrides a custom Request body that has progress callback that can be reported back to Ui thread
     *
     * @param contentType
     * @param buffer
     * @return requestBody
     */
    private RequestBody createCustomRequestBody(final MediaType contentType, final byte[] buffer) {
        // Wraps the buffer so that writing it reports progress; contentLength lets OkHttp send a
        // fixed Content-Length for this part.
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                return buffer.length;
            }


            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try {
                    Long fileLength = Long.valueOf(contentLength());
                    OkSr_LOG.debug("OkSr- okHttpUpRun - createCustomRequestBody - buffer length" + buffer.length);
                    OkSr_LOG.debug("OkSr- okHttpUpRun -upload -C-");

                    // write in UP_BYTE_COUNT slices, reporting progress after each one
                    for (int offset = 0; offset < buffer.length; offset += UP_BYTE_COUNT) {
                        // Example: a 1300-byte buffer is written as 512, 512 and 276 bytes, with
                        // transferred called after each slice.
                        int count = Math.min(UP_BYTE_COUNT, buffer.length - offset);
                        sink.write(buffer, offset, count);
                        sink.flush();
                        // Flushing before reporting makes each progress step follow bytes actually
                        // handed to the sink.
                        transferred(count);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        };
    }

    /**
     * reports uploading progress to UI thread for broadcast receiver
     *
     * @param num no of bytes to be sent ( BUFFER SIZE )
     */
    private void transferred(long num) {

        new ServerRequests(AppAktvtyStatus.getMintAppContext());
        // Both counters grow with every slice; the space counter is reset to 0 after each space
        // broadcast below.
        noOfBytesSent = noOfBytesSent + num;
        noOfSpaceBytesSent = noOfSpaceBytesSent + num;

        // While paused and not resumed, bytes are still counted but no progress is broadcast.
        if (FileManager.isPauseUpload() && !FileManager.isResumeUpload()) {

            // upload is paused

        } else {

            if (!FileManager.isCancelUpload()) {

                // upload is not canceled    so sending updated progress values
                if (progress == 0) {
                    // At 0% the target is set to 0 plus the size step, so the first broadcast
                    // comes at that step, for example 15% for a 3 MB file.
                    setNextProgressValue((int) progress);
                }

                // checking abnormality in update progress
                if (progress > getNextProgressValue()) {
                    // Moves a target that progress jumped over; for example progress 16 against
                    // target 15 sets the target to 31 for a 3 MB file.
                    setNextProgressValue(progress);
                    OkSr_LOG.debug("OkSr- okHttpUpRun - ru- ui- -5-  updating progress out of the normal -B_-");
                }
                // Integer percentage of the whole file, truncated; for example 1572864 of 3145728
                // bytes gives 50.
                progress = (int) ((float) (noOfBytesSent) / BuddyPreferences.getTotalFileLength() * 100);
                progress = Math.abs(progress);

                // Broadcasts only when progress lands exactly on the target, so most slices send
                // nothing.
                if (progress == getNextProgressValue())// send the progress if the progress is updated
                {
                    OkSr_LOG.debug("OkSr- okHttpUpRun - ru- ui- -5- progress == getNextProgressValue() for contentID : " + upContentId);
                    OkSr_LOG.debug("OkSr- okHttpUpRun - ru- ui- -5- progress == getNextProgressValue() for content Name : " + upContentName);
                    OkSr_LOG.debug("OkSr- okHttpUpRun - ru- ui- -5- progress == getNextProgressValue() == " + progress);
                    OkSr_LOG.debug("OkSr- okHttpUpRun - progressArr : " + progressArr);
                    // progressArr keeps any percentage from being broadcast twice within one
                    // upload, for example when a chunk is resent.
                    if (!progressArr.contains(progress)) {

                        progressArr.add(progress);

                            /*
                             * updating the progress
                             */
                        updateProgress.setAction("updateProgress");
                        // The receiver gets the percentage with the server content ID and local
                        // space ID, so it can tell which upload the value belongs to.
                        updateProgress.putExtra("progress", (int) progress);
                        updateProgress.putExtra("serverContentID", upContentId);
                        updateProgress.putExtra("localSpaceId", upContentlocalSpaceId);
                        nSrRqCtx.sendBroadcast(updateProgress);
                        OkSr_LOG.debug("okSr- ui- -3- upload progress for contentID: " + upContentId);
                        OkSr_LOG.debug("okSr- ui- -3- upload progress for content Name: " + upContentName);
                        OkSr_LOG.debug("okSr- ui- -3- upload progress: " + progress);

                        // After a broadcast the target advances by the size step, e.g. from 15 to
                        // 30 for a 3 MB file.
                        setNextProgressValue(progress);
                    }
                }

                // For a space whose status is 2, every slice also sends the bytes written since
                // the last space broadcast, at most 512, under the key "progress".
                if (upSpace.getSpaceStatus() == 2) {

                    spaceProgressIntent
                            .setAction("updateSpaceProgress");
                    spaceProgressIntent.putExtra("serverContentID", upContentId);
                    spaceProgressIntent.putExtra("localSpaceId", upContentlocalSpaceId);
                    spaceProgressIntent
                            .putExtra("progress", (int) noOfSpaceBytesSent);
                    nSrRqCtx.sendBroadcast(spaceProgressIntent);
                    // Reset so the next space broadcast carries only the bytes of the following
                    // slice.
                    noOfSpaceBytesSent = 0;

                }

            }
        }
    }


    /**
     * gets the next progress value ( used to limit sending progress to same value again and again to ui thread )
     *
     * @return integer value indicating percentage of progress
     */
    private long getNextProgressValue() {
        return nextProgressValue;
    }

    /**
     * method used to set next progress value
     *
     * @param progress updated progress value
     */
    protected synchronized void setNextProgressValue(long progress) {

        // Step size depends on file length so that small files get fewer, larger steps: up to 1
        // MiB +20, up to 5 MiB +15, up to 10 MiB +10, up to 50 MiB +5, up to 100 MiB +3, and +1
        // above that.
        long length = BuddyPreferences.getTotalFileLength();
        // Exactly one of these ranges matches any length; for example an 8 MiB file at progress 42
        // gets a target of 52.
        if (length <= 1024 * 1024)
            progress += 20;
        if (1024 * 1024 < length && length <= (1024 * 1024 * 5))
            progress += 15;
        if ((1024 * 1024 * 5) < length && length <= (1024 * 1024 * 10))
            progress += 10;
        if ((1024 * 1024 * 10) < length && length <= (1024 * 1024 * 50))
            progress += 5;
        if ((1024 * 1024 * 50) < length && length <= (1024 * 1024 * 100))
            progress += 3;
        if ((1024 * 1024 * 100) < length)
            progress += 1;
        // Example: a 6 MiB file at progress 95 would get 105, which is capped to 99.
        if (progress >= 100) {//to ensure it's 99 before finalized then it goes to 100 anyways
            progress = 99;
        }

        // Keeps the target non-negative, since transferred compares it with a progress value that
        // is also made non-negative.
        progress = Math.abs(progress);
        // Written under this instance's monitor; getNextProgressValue reads it without locking.
        nextProgressValue = progress;
        OkSr_LOG.debug("OkSr- NextProgressValue will be : " + nextProgressValue);
    }

}
