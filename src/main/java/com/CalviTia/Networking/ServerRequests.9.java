package com.CalviTia.Networking;

import com.CalviTia.Adapters.SpaceBrowseGridViewAdapter;
import com.CalviTia.Entities.Content;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Permissions.Permissions;
import com.CalviTia.Permissions.PermissionsHelper;
import com.CalviTia.Services.UploadDownloadQueue;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.NewUploadUtils;
import java.io.IOException;
import java.io.RandomAccessFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives the pause, resume and reset steps of a chunked upload and stores permission locks in
 * BuddyPreferences. Upload state lives in instance fields, in static fields and in
 * BuddyPreferences, and clearUploadContentDataChunks resets all three.
 */
public class ServerRequests {

    private Navigator nav;
    Content content;
    final Logger LOG = LoggerFactory.getLogger(ServerRequests.class);

    boolean commitAllPartUploadSafely = false;

    /**
     * Static, so every instance reads and writes the same last-chunk marker.
     */
    static String lastchunckuploaded;
    boolean lock = false;
    double mathCeil = 0; // Used to hold value matching chunks number using fileLength & ChunkSize
    int ChnkSze = 0, retryUpload = 1;
    long progress = 0L;
    long length = 0L;

    NewUploadUtils newUpUtils;
    NewServerRequests nSr;

    String file_checkSum="", commitReturn="";
    private boolean resumeChunk = false, destroyUpload = false, verifyUploadInProgress = false, uploadedCorrectlty = false;
    private boolean uploadInProgress = false; //When upload is in process => Don't interfere
    RandomAccessFile file;
    private int chunkSize;
    /**
     * Static, so the flag is shared by all instances even though it is read and written through
     * instance methods.
     */
    private static boolean timeLockUpdated;
    private double nextDownloadProgress = 0d;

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

        // The last chunk is recorded before the file is closed, so the resume point is stored even
        // when closing throws.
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

        // Does nothing but log while an upload is running. clearUploadContentDataChunks clears the
        // flag again.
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
            // Outside the try block, so it runs whether or not the local resume data could be
            // read.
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
     * Number of chunks for the file length stored in BuddyPreferences. It rounds up, so a partly
     * filled last chunk still counts. For example, 12582912 bytes uses 5242880-byte chunks, and
     * ceil(2.4) gives 3 pieces. A stored length of 0, as left by clearUploadContentDataChunks,
     * gives 0 pieces.
     */
    int getUploadpieces(){
        LOG.trace("OKSR- gUPcs- getUploadpieces() +++STARTED/Demarrer+++");

        long flSize = BuddyPreferences.getTotalFileLength();
        int uploadChunkSize = getUploadChunkSize(flSize);

        double fileLength = (double) flSize;
        double chunkSize = (double) uploadChunkSize;

        // The unrounded ratio is kept in mathCeil as well as returned as an int.
        mathCeil =  Math.ceil(fileLength/chunkSize);
        int pieces = (int) mathCeil;
        LOG.trace("OKSR- gUPcs- pieces : "+pieces);
        LOG.trace("OKSR- gUPcs- getUploadpieces ---END/FIN---");
        return pieces;
    }

    /**
     * Resets every piece of upload state: the upload map, the content's last chunk,
     * BuddyPreferences, the counters and the flags. Each step runs even if an earlier one fails,
     * because only the map cleanup can throw and it is caught.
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
        // The content object gets "0" while the stored record gets an empty string. The record is
        // looked up by the content field's id, not by the ContentID argument.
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
        // The retry counter goes back to 1, not 0.
        retryUpload = 1;
        progress = 0L;
        // This sets the shared upload counter in UploadDownloadQueue to zero, not just this
        // upload's count.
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
        // Once this flag is cleared, resumeUpload no longer skips its work.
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
     * Returns the value it was given, so a caller can set and test the flag in one expression.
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
     * Advances the shown progress by a step that shrinks as the content grows. The step is 15 up
     * to 1 MiB, 8 up to 5 MiB, 6 up to 10 MiB, 4 up to 25 MiB, 2 up to 50 MiB and 1 above that. A
     * total of 0 or less adds nothing. For example, session 40 with 3145728 bytes gives 48.
     */
    private void setNextDownloadProgress(double session, double contentTotalLength) {

        // A negative session is treated by its magnitude.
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
        // Anything at or above 100 is held at 99, so this value never reports completion. For
        // example, 97 plus 15 gives 99.
        nextDownloadProgress = (mySession >= 100) ? 99d : mySession;
        nextDownloadProgress = Math.abs(nextDownloadProgress);

    }



    /**
     * Checks each lock bit in the flag and stores the result in BuddyPreferences. Every call
     * overwrites all seven settings, so a bit that is absent clears its lock.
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
}
