package com.CalviTia.Networking;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.CalviTia.Adapters.SpaceBrowseGridViewAdapter;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CreateZipFileFromSingleFileWithZipOutputStream;
import com.CalviTia.Utils.MD5;
import com.CalviTia.Utils.NewUploadUtils;
import com.CalviTia.buddy.R;
import com.squareup.okhttp.OkHttpClient;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zips one content item, uploads it in numbered chunks, has each chunk verified and then commits
 * the whole upload. Progress is kept in BuddyPreferences so a paused upload can resume at the next
 * unverified chunk. uploadedParts and file_localPath are static, so every instance shares them.
 */
public class ServerRequests {

    static String lastchunckuploaded;
    static int uploadedParts = 0;
    static OkHttpClient srOkHttpClient = new OkHttpClient();
    static String file_localPath = "";

    byte[] buffer;
    RandomAccessFile file;
    File tempfile;
    File uploadDirectory;

    final Logger LOG = LoggerFactory.getLogger(ServerRequests.class);

    boolean commitAllPartUploadSafely = false;
    boolean verifyUpload = false;
    int ChnkSze = 0;
    int lastchunkId = 0;
    int mChunkNumber = 1;
    int mChnkNmbr = 0;
    int pieces = 0;
    int retryUpload = 1;

    long total = 0;
    long spaceProgress = 0;
    long remainingLength = 0;
    long progress = 0;
    long length = 0;
    long noOfBytesSent = 0;
    long noOfSpaceBytesSent = 0;

    String mUploadSessionId = "";
    String file_checkSum = "";
    String chunk_checkSum = "";
    String file_name = "";
    String resultInternal = "";
    String resultRetryInternal = "";

    private Context ctx;
    private Navigator nav;
    private FileManager fm;
    NewServerRequests nSr;
    NewUploadUtils newUpUtils;
    Content content;

    /**
     * Uploads the content identified by contentID in space localSpaceId. Returns the commit
     * response, or a parsed chunk response when paused, or null on failure. Most failures are
     * reported through status broadcasts and preferences instead of exceptions. localSpaceId must
     * be numeric, or Integer.parseInt throws.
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

        // A cancel left over from an earlier upload is cleared. Otherwise the cancel check inside
        // the chunk loop would stop this upload at once.
        if (FileManager.isCancelUpload()) {
            FileManager.setCancelUpload(false);
        }

        // The shared static client is replaced on every call.
        srOkHttpClient = new OkHttpClient();

        final Intent updateProgress = new Intent();
        final Intent intent = new Intent();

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
            // Leftover chunk state for this content is cleared, so a fresh upload starts from
            // chunk 1.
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

            // The content id and parent space id are stored here for the commit step, which reads
            // them back from preferences.
            BuddyPreferences.setNewUploadContentID(contentID);
            LOG.info("OKSR- Buddy content : " + BuddyPreferences.getNewUploadContentID());

            BuddyPreferences.setUploadedContent_ParentSpace_ServerSpaceId(parentSpace.getServerSpaceId());

            // ** calling UploadSessionId (uUsId) //
            LOG.trace("oksr- gUsId- : getUploadsessionId(parentSpace, contentID) ", parentSpace, contentID);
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
                // Zip target directory: <external storage>/<app name>/<user name>/<contentID>/.
                // For example, a content named "notes" is zipped to that directory plus
                // "notes.zip".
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
                // A leftover zip is deleted so the archive is built from scratch.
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

                // The zip path is stored so a resumed upload can reopen the same archive without
                // zipping again.
                BuddyPreferences.setPausedFileLocalPath(file_localPath);
                length = file.length();
                BuddyPreferences.setTotalFileLength(length);
                LOG.debug("OkSr- file length : " + length);
                // An empty archive is treated as a zipping failure. The throw lands in the catch
                // below, which resets the content.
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
                // Up to three attempts are made. The first non-empty checksum is kept and stored
                // for the commit step.
                for (int i = 0; i < 3; i++) {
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
            // With lastchunkId at 0 the upload begins at chunk 1 and the shared verified-part
            // counter is reset.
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
            // A resume reuses the token, file name, zip path and checksum stored during the first
            // run, instead of requesting or computing them again.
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
            // If the zip is missing, this open throws FileNotFoundException out of the method
            // after the failure status above was set.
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
            // Chunk numbers start at 1, while uploadedParts counts verified chunks. After 3
            // verified parts, the upload resumes with chunk 4.
            mChnkNmbr = uploadedParts + 1;
            LOG.trace("OKSR- ru- mChnkNmbr : " + mChnkNmbr);

            LOG.info("OKSR- ru @ Stream ");
            // The resume offset is chunk size × verified chunks. For example, a chunk size of 1000
            // with 3 verified parts seeks to byte 3000 and leaves length − 3000 remaining. Both
            // factors are int, so the product is exact only while it stays below 2^31. The offset
            // is also correct only if getUploadChunkSize returns the same size for this zip length
            // as it did in the first run.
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

            // Percentage of the zip already sent. For example, 3000 of 10000 bytes gives 30. A
            // zero result leaves the bar as it is instead of resetting it to 0.
            progress = (int) (((float) noOfBytesSent / length) * 100);
            if (progress == 0) {
                LOG.warn("OKSR- ru- ui- upload progress is equal ZERO , don't updtate progress ");
            } else {
                nav.updateContentStatusWithLocalID(content.getLocalContentId(), "inProgress");
                LOG.debug("oksr- ru- ui- -2- updating file in database with the new Value (inProgress)");
                // The progress history is emptied first, so the resumed value becomes the next
                // value shown.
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

        // pieces is the total number of chunks. When uploadedParts already equals it, no chunk is
        // sent again.
        pieces = getUploadpieces();
        LOG.debug("oksr- gUPcs- PstMulti - pieces : " + pieces);
        if (uploadedParts != pieces) {

            commitAllPartUploadSafely = false;
            // Chunk URL: backend URL + upload path + "/" + user id + "/" + server space id + "/" +
            // contentID.
            String uploadMultipartURL = BuddyPreferences.getNewBackEndUrl().concat(BuddyPreferences.getNewUploadURL()
                    .concat(separator).concat(BuddyPreferences.getUserID())
                    .concat(separator).concat(parentSpace.getServerSpaceId())
                    .concat(separator).concat(contentID));


            try {

                LOG.trace("oksr- *<try Upload Chunk>* ***STRT***: ");
                mChunkNumber = mChnkNmbr;
                while (mChunkNumber <= pieces) {
                    LOG.debug("oksr- chunkId++ " + mChunkNumber);

                    // The chunk number is stored before the send, so a pause or failure records
                    // the chunk that was in flight. At commit this stored value is read back as
                    // the chunk count, which equals pieces when every chunk succeeded.
                    BuddyPreferences.setPausedChunkNumber(String.valueOf(mChunkNumber));
                    BuddyPreferences.setLastchunkId(mChunkNumber);

                    LOG.trace("OKSR- mChunkNumber " + mChunkNumber);
                    LOG.debug("OKSR- remainingLength : " + remainingLength);
                    // Only the final chunk is smaller than the standard size. It is shrunk to the
                    // bytes left, so the buffer holds exactly the tail. For example, 2500 bytes
                    // with a chunk size of 1000 are sent as 1000, 1000 and 500. The smaller size
                    // is written to preferences, and a resume recomputes it at the top of the
                    // method.
                    if (remainingLength < ChnkSze) {
                        LOG.info("OKSR- remainingLength < chunkSize");
                        setChunkSize((int) remainingLength);
                        BuddyPreferences.setUploadedChunkSize(String.valueOf(getChunkSize()));
                    }
                    LOG.debug("OKSR- chunkSize : " + getChunkSize());
                    buffer = new byte[getChunkSize()];

                    // ** For File Stream Offset
                    try {
                        // Reads from the current file position, which moves forward by what was
                        // read. Consecutive chunks therefore follow each other, starting at the
                        // seek offset on resume.
                        file.read(buffer);
                    } catch (Exception excpS) {
                        LOG.warn("offset fail!!" + excpS);
                        excpS.printStackTrace();
                    }

                    // These byte counters move forward before the server has accepted the chunk.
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
                        // The chunk checksum is sent with the chunk. If calculating it throws, the
                        // previous chunk's checksum stays in chunk_checkSum.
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
                    // The last chunk sent is recorded on the content and in the shared static
                    // field before the send.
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
                        // A non-empty response ends this loop by pushing the counter past 3. An
                        // empty response with isAlive() false marks the content failed and throws
                        // into the handler below.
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
                        // When isAlive() is true the error is turned into a pause with resumeChunk
                        // set. The outer handler then keeps the stored progress, so a later resume
                        // can retry from the saved part count.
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
                    // Each chunk response is parsed here. A response that is not JSON throws, and
                    // the handler below treats the upload as failed unless a pause or destroy
                    // state applies.
                    jsonToReturn = new JSONObject(resultToReturn);
                    LOG.debug("OKSR- mu- 2- jsonToReturn :" + jsonToReturn);

                    // Either cancel flag stops the upload before the next chunk. One is the
                    // FileManager flag and the other is the grid adapter's flag. Both paths throw
                    // after marking the content cancelled.
                    if (FileManager.isCancelUpload() == false) {
                        if (SpaceBrowseGridViewAdapter.isCancelUpload() == false) {

                            // ** Checking for Chunk Verification Operation //

                            setVerifyUploadInProgress(true);
                            if (setVerifyUploadInProgress(true)) {
                                verifyUpload = NewServerRequests.verifyUpload(resultToReturn);
                                // a successful re-upload leaves this block and goes on with the next chunk
                                ChunkRetry:
                                {
                                    if (verifyUpload == false) {
                                        retryUpload = 1;
                                        // Re-sending a rejected chunk happens only while no pause
                                        // is requested. Otherwise the upload is marked paused and
                                        // the exception leaves the chunk loop without counting
                                        // this chunk.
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
                                            // Reaching this point means the retries ran out
                                            // without a verified chunk. destroyUpload is set, so
                                            // the outer handler clears the chunk state.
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
                                    uploadedParts++;
                                    LOG.debug("OKSR- vu- uploadedParts (new) : " + uploadedParts);
                                    LOG.debug("oksr- vu- -2- FileManager.isPauseUpload() : " + FileManager.isPauseUpload());
                                    // A pause is honoured only after the current chunk was
                                    // verified and counted. The saved uploadedParts then includes
                                    // it, and a resume starts with the next chunk.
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
                                // This persists the verified count after each chunk, and the
                                // resume path reads it back.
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

                            // All chunks are verified. Setting the flag lets the commit step run
                            // once the loop ends.
                            if (uploadedParts == pieces) {
                                // all chunks Uploaded & Verified Successfully, so they can be committed
                                LOG.debug("OKSR- vu- -1- Now you can Commit the uploaded chunks");
                                commitAllPartUploadSafely = true;
                            }
                            LOG.trace("OKSR- for (------------------------------------------------------) -finish-");
                            LOG.trace("OKSR- for (int chunkId = lastchunkId; chunkId < pieces; chunkId++) -finish-");
                            // The chunk number advances only after verification succeeded. Any
                            // failure leaves the loop by an exception instead.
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

                // Exceptions from the chunk loop are sorted by state. Destroyed uploads are
                // cleared and return null. A pause without resumeChunk means the last chunk has to
                // be sent again. A pause with resumeChunk continues from the next chunk. A lost
                // connection is kept resumable. Anything else is a failure and is cleared.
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
                    // With isAlive() false the state is kept paused and resumable rather than
                    // failed, so the stored parts stay usable.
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

        // This also covers a resumed upload whose chunks were all verified before the pause. In
        // that case the chunk loop is skipped and the upload goes straight to commit.
        if (uploadedParts == pieces) {
            LOG.debug("OKSR- CAU- -2- Now you can Commit the uploaded chunks");
            commitAllPartUploadSafely = true;
        }

        LOG.debug("OKSR- CAU- commitAllPartUploadSafely : " + commitAllPartUploadSafely);
        if (commitAllPartUploadSafely) {

            LOG.debug("OKSR- CAU- Commiting the uploads +++START+++");
            LOG.debug("OKSR- CAU- updateProgress: " + progress);
            updateProgress.setAction("updateProgress");
            // The bar is held at 99 while the commit runs. Success is reported only through the
            // status updates after it.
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

                setUploadedCorrectlty(NewServerRequests.getCommitAllUploadOperation(newUploadedContentUserID, newUploadedContentSpaceServerID,
                        newUploadedContentID, uploadToken, chnkNum, file_checkSum, file_name, total_size));

                if (isUploadedCorrectlty() == true) {
                    LOG.debug("OKSR- sr- CAU- uploadedCorrectlty : " + isUploadedCorrectlty());
                    LOG.debug("OkSr- nuw- 16- setUploadedFileStatus - done");
                    BuddyPreferences.setUploadedFileStatus("done");
                    LOG.debug("OkSr- CAU- ru- nuw- 2- changing file status ");
                    try {
                        // The commit response replaces the last chunk's response. If it fails to
                        // parse, jsonToReturn keeps the last chunk's JSON.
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
                // Only failures before the success flag is set are treated as a failed commit. An
                // exception after success keeps the upload marked as done.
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

        // Final outcome. A success with a response returns it. A success without a response is
        // reset as failed. A pause returns whatever was last parsed. A lost connection stays
        // resumable. Anything else is failed and cleared.
        if (isUploadedCorrectlty()) {
//          ** Show Completed if uploadedCorrectlty
            LOG.debug("OKSR- ui-4 uploadedCorrectlty: " + isUploadedCorrectlty());
            nav.updateContentStatusWithLocalID(content.getLocalContentId(), "true");
            ctx.sendBroadcast(intent);
            LOG.debug("OkSr- nuw- 18- setUploadedFileStatus - done");
            BuddyPreferences.setUploadedFileStatus("done");
            LOG.debug("OkSr- ru- nuw- 4- changing file status ");
            newUpUtils.updateUploadFileStatus(String.valueOf(content.getLocalContentId()));
            // The count is decremented only while it is above 1, so this path never lowers it
            // below 1.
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
}
