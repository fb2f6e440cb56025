/*
 * Keeps, on a single lazily created instance, a map from a content id to the JSON text of one
 * chunked upload's resume record. updateUploadOperationInfo copies the current upload fields from
 * BuddyPreferences into that map. getUploadOperationInfo copies a stored record back into
 * BuddyPreferences, and updateUploadFileStatus rewrites only its "fileStatus" key. cleanUploadMap
 * walks the map; for each record marked done, failed or cancel, it finalizes the upload on the
 * server, deletes local temp files and drops the record. With an empty map and a cancel flag set,
 * it does the same from the preference values alone. The public instance methods are synchronized
 * on the one instance, so their map work runs one call at a time.
 */
package com.CalviTia.Utils;

import android.content.Context;
import android.os.AsyncTask;

import com.CalviTia.Adapters.SpaceBrowseGridViewAdapter;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.NewServerRequests;
import com.CalviTia.Networking.ServerRequests;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only getInstance can create an object, since the constructor is private; all state lives on that
 * one object except the static context and helper references.
 */
public class NewUploadUtils
{
    static final Logger                 LOG                 = LoggerFactory.getLogger( NewUploadUtils.class );

    /**
     * Set on every getInstance call, so the most recent caller's context is the one cleanMap later
     * passes to Navigator and ServerRequests.
     */
    private static Context              ctx;
    /**
     * Rebuilt from the static context on each cleanMap run instead of being created once.
     */
    static ServerRequests               sr;
    static Navigator                    navigator;

    /**
     * Declared volatile so a thread that sees a non-null reference outside the lock also sees a
     * fully constructed object; the double check in getInstance depends on this.
     */
    private static volatile NewUploadUtils singletonInstance    = null;
    /**
     * Shared scratch object: each parse in the getters, setters and cleanMap replaces it, and
     * setUploadResumeData writes its fields into whatever object is left here.
     */
    private JSONObject                  jObj;
    /**
     * Holds the JSON text of the record being handled, between the map lookup and the JSONObject
     * parse.
     */
    private String                      jObjTempString;

    /**
     * Value handed back by MapMaps; it changes only on a "getUpMap" call, so a "setUpMap" call
     * returns whatever map the last get left here.
     */
    private HashMap<String, String>     returnMap           = new HashMap<String, String>();
    /**
     * Last result of getFilestatus, kept after that call returns.
     */
    private String                      fetchResult;
    AsyncTask<Void, Void, Void>         serialize;
    public int                          deserializeCount    = 0;
    /**
     * Key is a content id; value is the JSON text of that upload's record, in the layout written
     * by setUploadResumeData.
     */
    private HashMap<String, String>     hMapUploadInfo;

    File                                dir;
    File                                tempfile;


    private NewUploadUtils()
    {
        // Starts empty, so the first setUploadResumeData call fills a fresh object.
        jObj = new JSONObject();
        LOG.info( "oksr- nuw- NewUploadUtils() : Constructed" );
        // Starts empty, so cleanMap on a new instance goes straight to the cancel-flag check.
        hMapUploadInfo = new HashMap<String, String>();
    }


    public static NewUploadUtils getInstance( Context c )
    {
        // The context is replaced before the null check, so even calls that reuse the existing
        // instance change it.
        ctx = c;
        // The first check runs without locking, so the common path, where the instance already
        // exists, pays no synchronization cost.
        if ( singletonInstance == null )
        {
            synchronized ( NewUploadUtils.class )
            {
                // check again as multiple threads
                // can reach above step
                if ( singletonInstance == null )
                    singletonInstance = new NewUploadUtils();
            }
        }
        return singletonInstance;
    }


    /**
     * Dispatches on mapName: "getUpMap" copies the live upload map reference into returnMap,
     * "setUpMap" replaces the live map with setMap, and any other name only logs a warning. The
     * return is returnMap in every case, so after "setUpMap" the caller gets the map from the last
     * "getUpMap" (an empty map if there was none), not setMap. A null mapName makes the switch
     * throw NullPointerException.
     */
    public synchronized HashMap<String, String> MapMaps( String mapName, HashMap<String, String> setMap )
    {
        LOG.info( "oksr- nuw- NewUploadUtils() getMap(" + mapName + ") +++STARTED+++" );
        switch ( mapName )
        {
            case "getUpMap":
                LOG.debug( "oksr- nuw- NewUploadUtils() getViewMap selected" );
                // The stored reference itself is handed out, so changes the caller makes to it
                // change the upload map.
                returnMap = gethMapUploadInfo();
                break;
            case "setUpMap":
                LOG.debug( "oksr- nuw- NewUploadUtils() setViewMap selected" );
                // A null setMap is accepted; the next gethMapUploadInfo call replaces it with a
                // new empty map.
                sethMapUploadInfo( setMap );
                break;
            default:
                LOG.warn( "oksr- nuw- NewUploadUtils() WRONG SELECTION - UNKNOWN HashMAP : " );
                break;
        }
        LOG.info( "oksr- nuw- NewUploadUtils() getMap(" + mapName + ") ---END---" );
        return returnMap;
    }

    //=================================================== GETTERS =========================================================//

    private HashMap<String, String> gethMapUploadInfo()
    {
        try {
            // Recreates the map when it was set to null, so callers of this getter get a non-null
            // map.
            if (hMapUploadInfo == null)
                hMapUploadInfo = new HashMap<String, String>();
        }catch (Exception x){
            LOG.warn( "svA_hlpr- gethMapUploadInfo() Failed to initialize hMapUploadInfo" );
            LOG.warn( "svA_hlpr- gethMapUploadInfo() Failed to initialize hMapUploadInfo Cause : " + x.getCause() );
            LOG.warn( "svA_hlpr- gethMapUploadInfo() Failed to initialize hMapUploadInfo Message : " + x.getMessage() );
            x.printStackTrace();
        }
        return hMapUploadInfo;
    }


    //================================================ SETTERS =======================================================//

    /**
     * @param hMapUploadInfo the hMapUploadInfo to set
     */
    private void sethMapUploadInfo( HashMap<String, String> hMapUploadInfo )
    {
        // Stores the caller's map by reference; later edits through either reference affect the
        // same map.
        this.hMapUploadInfo = hMapUploadInfo;
    }

    private String getjObjTempString()
    {
        return jObjTempString;
    }


    private void setjObjTempString( String jObjTempString )
    {
        this.jObjTempString = jObjTempString;
    }


    /**
     * Returns the "fileStatus" value of the record stored for contentID. It returns "" when there
     * is no record, when the text is not valid JSON, or when the record lacks that key. The parsed
     * record replaces the shared jObj.
     */
    private synchronized String getFilestatus( String contentID )
    {
        LOG.info( "oksr- nuw- GetFilestatus() +++STARTED+++" );
        String result;

        if ( gethMapUploadInfo().containsKey( String.valueOf( contentID ) ) )
        {
            LOG.info( "oksr- nuw- @Get- object " + contentID + " found" );
            setjObjTempString( gethMapUploadInfo().get( contentID ) );
            try
            {
                jObj = new JSONObject( getjObjTempString() );
                LOG.debug( "oksr- nuw- @GetFilestatus- jObj : " + jObj );
                LOG.debug( "oksr- nuw- @GetFilestatus- jObj.length() : " + jObj.length() );
                result = jObj.getString( "fileStatus" );

            } catch ( JSONException e )
            {
                // A stored value that cannot be parsed, or has no "fileStatus", yields "" just
                // like a missing record.
                result = "";
                LOG.warn( "oksr- nuw- Failed to fetch (" + contentID + ") status !!! " );
                LOG.warn( "oksr- nuw- Failure cause : " + e.getCause() );
                LOG.warn( "oksr- nuw- Failure Message : " + e.getMessage() );
                e.printStackTrace();
            }
        }
        else
        {
            LOG.warn( "oksr- nuw- @GetFilestatus- object " + contentID + " NOT FOUND !!!" );
            result = "";
        }

        LOG.debug( "oksr- nuw- @GetFilestatus() result : " + result );
        fetchResult = result;
        LOG.debug( "oksr- nuw- @GetFilestatus() fetchResult : " + fetchResult );
        LOG.info( "oksr- nuw- GetFilestatus() ---END/FIN---" );
        return fetchResult;
    }


    /**
     * Sets the stored record's status to the current BuddyPreferences upload status; it does
     * nothing when contentID has no record.
     */
    public synchronized void updateUploadFileStatus( String contentID )
    {
        setFilestatus( contentID );
    }


    /**
     * Rewrites only the "fileStatus" key of the stored record, keeping its other keys, and writes
     * the updated text back under the same id.
     */
    private synchronized void setFilestatus( String contentID )
    {
        LOG.info( "oksr- nuw- setFilestatus() +++STARTED+++" );

        if ( gethMapUploadInfo().containsKey( String.valueOf( contentID ) ) )
        {
            LOG.debug( "oksr- nuw- @setFilestatus- object " + contentID + " found" );
            setjObjTempString( gethMapUploadInfo().get( contentID ) );
            try
            {
                jObj = new JSONObject( getjObjTempString() );
                LOG.debug( "oksr- nuw- @setFilestatus- jObj : " + jObj );
                LOG.debug( "oksr- nuw- @setFilestatus- jObj.length() : " + jObj.length() );
                // jObj.get throws JSONException when the record has no "fileStatus" key, so such a
                // record is left unchanged and the failure is only logged.
                LOG.debug( "oksr- nuw- @setFilestatus- jObj-Status (old) : " + jObj.get( "fileStatus" ) );
                jObj.put( "fileStatus", BuddyPreferences.getUploadedFileStatus() );
                LOG.debug( "oksr- nuw- @setFilestatus() jObj-Status (new) : " + jObj.get( "fileStatus" ) );
                // The map stores text, not the object, so the updated JSON must be serialized and
                // put back for the change to last.
                gethMapUploadInfo().put( contentID, jObj.toString() );

            } catch ( JSONException e )
            {
                LOG.warn( "oksr- nuw- Failed to set (" + contentID + ") status !!! " );
                LOG.warn( "oksr- nuw- Failure cause : " + e.getCause() );
                LOG.warn( "oksr- nuw- Failure Message : " + e.getMessage() );
                e.printStackTrace();
            }
        }
        else
        {
            LOG.warn( "oksr- nuw- @setFilestatus- object " + contentID + " NOT FOUND !!!" );
        }

        LOG.info( "oksr- nuw- setFilestatus() ---END/FIN---" );
    }
    

    /**
     * Saves the current upload's state under contentID; a null id is refused with a warning and
     * nothing is stored.
     */
    public synchronized void updateUploadOperationInfo( String contentID )
    {
        LOG.info( "oksr- nuw- NewUploadUtils - updateUploadOperationInfo() +++STARTED+++" );
        try
        {
            if ( contentID != null )
            {
                setUploadResumeData( contentID );
            }
            else
            {
                LOG.warn( "oksr- nuw- updateUploadOperationInfo CAN NOT be DONE contentID is == NUL" );
            }
        } catch ( JSONException e )
        {
            LOG.warn( "oksr- nuw- updateUploadOperationInfo EXCEPTION ERROR" );
            LOG.warn( "oksr- nuw- EXCEPTION ERROR Cause : " + e.getCause() );
            LOG.warn( "oksr- nuw- EXCEPTION ERROR Message : " + e.getMessage() );
            e.printStackTrace();
        }
        LOG.info( "oksr- nuw- NewUploadUtils - updateUploadOperationInfo() ---END/FIN---" );
    }


    /**
     * Builds a record from BuddyPreferences and stores it under contentID, replacing any earlier
     * record for that id. It fills the shared jObj, so it starts from the last record parsed or
     * written, but every key named below is written again on each call. Exceptions inside are
     * logged and swallowed; if one occurs before the final put, the map is left as it was.
     */
    private synchronized void setUploadResumeData( String contentID ) throws JSONException
    {
        LOG.info( "oksr- nuw- NewUploadUtils - setResumeData() +++STARTED+++" );

        {
            try
            {
                LOG.debug( "oksr- nuw- @setResumeData() HashMap (old) : " + gethMapUploadInfo() );
                LOG.debug( "oksr- nuw- @setResumeData() HashMap.size() (old) : " + gethMapUploadInfo().size() );

                // Key names and value types written here must match the reads in
                // getUploadResumeData, for example "chunk_numbers" read with getString, and
                // "LastchunkId" and "UploadedParts" read with getInt.
                jObj.put( "FileName", BuddyPreferences.getPausedFileName() );
                LOG.debug( "oksr- nuw- File_Name : " + BuddyPreferences.getPausedFileName() );
                jObj.put( "FileLocalPath", BuddyPreferences.getPausedFileLocalPath() );
                LOG.debug( "oksr- nuw- File_LocalPath : " + BuddyPreferences.getPausedFileLocalPath() );
                jObj.put( "ContentId", BuddyPreferences.getPausedFileLocalContentId() );
                LOG.debug( "oksr- nuw- FileLocalContentId : " + BuddyPreferences.getPausedFileLocalContentId() );
                jObj.put( "FileCheckSum", BuddyPreferences.getUploadedFileCheckSum() );
                LOG.debug( "oksr- nuw- FileCheckSum : " + BuddyPreferences.getUploadedFileCheckSum() );
                jObj.put( "FileLength", BuddyPreferences.getTotalFileLength() );
                LOG.debug( "oksr- nuw- TotalFileLength : " + BuddyPreferences.getTotalFileLength() );
                jObj.put( "chunk_numbers", BuddyPreferences.getPausedChunkNumber() );
                LOG.debug( "oksr- nuw- ChunkNumber : " + BuddyPreferences.getPausedChunkNumber() );
                jObj.put( "ChunkCheckSum", BuddyPreferences.getUploadedChunkCheckSum() );
                LOG.debug( "oksr- nuw- ChunkCheckSum : " + BuddyPreferences.getUploadedChunkCheckSum() );
                jObj.put( "ChunkSize", BuddyPreferences.getUploadedChunkSize() );
                LOG.debug( "oksr- nuw- ChunkSize : " + BuddyPreferences.getUploadedChunkSize() );
                jObj.put( "LastchunkId", BuddyPreferences.getLastchunkId() );
                LOG.debug( "oksr- nuw- LastchunkId : " + BuddyPreferences.getLastchunkId() );
                jObj.put( "upload_Token", BuddyPreferences.getPausedUploadToken() );
                LOG.debug( "oksr- nuw- upload_Token : " + BuddyPreferences.getPausedUploadToken() );
                jObj.put( "UploadedParts", BuddyPreferences.getUploadedParts() );
                LOG.debug( "oksr- nuw- UploadedParts : " + BuddyPreferences.getUploadedParts() );
                jObj.put( "NewContentID", BuddyPreferences.getNewUploadContentID() );
                LOG.debug( "oksr- nuw- NewUploadContentID : " + BuddyPreferences.getNewUploadContentID() );
                jObj.put( "ServerSpaceId", BuddyPreferences.getUploadedContent_ParentSpace_ServerSpaceId() );
                LOG.debug( "oksr- nuw- ServerSpaceID : " + BuddyPreferences.getUploadedContent_ParentSpace_ServerSpaceId() );
                // This is the value cleanMap checks; only "done", "failed" or "cancel" make a
                // record eligible for removal there.
                jObj.put( "fileStatus", BuddyPreferences.getUploadedFileStatus() );
                LOG.debug( "oksr- nuw- fileStatus : " + BuddyPreferences.getUploadedFileStatus() );

                LOG.debug( "oksr- nuw- @set jObj : " + jObj );
                LOG.debug( "oksr- nuw- @set jObj.length() : " + jObj.length() );
                // Serialized to text before storing, so later changes to the shared jObj do not
                // alter this entry.
                gethMapUploadInfo().put( contentID, jObj.toString() );

                LOG.debug( "oksr- nuw- @setResumeData() HashMap (new) : " + gethMapUploadInfo() );
                LOG.debug( "oksr- nuw- @setResumeData() HashMap.size() (new) : " + gethMapUploadInfo().size() );
                gethMapUploadInfo().size();

            } catch ( NullPointerException nx )
            {
                // A NullPointerException gets its own handler but the same treatment as other
                // exceptions: it is logged, and nothing is stored if it occurs before the put.
                LOG.warn( "oksr- nuw- NewUploadUtils - setResumeData() NullPointerException ERROR" );
                LOG.warn( "oksr- nuw- NewUploadUtils - setResumeData() NullPointerException ERROR Cause : " + nx.getCause() );
                LOG.warn( "oksr- nuw- NewUploadUtils - setResumeData() NullPointerException ERROR : " + nx.getMessage() );
                nx.printStackTrace();

            } catch ( Exception x )
            {
                LOG.warn( "oksr- nuw- NewUploadUtils - setResumeData() EXCEPTION ERROR" );
                LOG.warn( "oksr- nuw- NewUploadUtils - setResumeData() EXCEPTION ERROR Cause : " + x.getCause() );
                LOG.warn( "oksr- nuw- NewUploadUtils - setResumeData() EXCEPTION ERROR : " + x.getMessage() );
                x.printStackTrace();
            }
        }
        LOG.info( "oksr- nuw- NewUploadUtils - setResumeData() ---END/FIN---" );
    }


    /**
     * Restores a saved upload by copying the record stored under contentID back into
     * BuddyPreferences. An unknown id changes nothing, and a malformed record is logged without
     * being applied.
     */
    public synchronized void getUploadOperationInfo( String contentID )
    {
        LOG.info( "oksr- nuw- NewUploadUtils - getUploadOperationInfo() +++STARTED+++" );
        try
        {
            getUploadResumeData( contentID );

        } catch ( JSONException e )
        {
            LOG.warn( "oksr- nuw- getUploadOperationInfo() EXCEPTION ERROR" );
            LOG.warn( "oksr- nuw- EXCEPTION ERROR Cause : " + e.getCause() );
            LOG.warn( "oksr- nuw- EXCEPTION ERROR Message : " + e.getMessage() );
            e.printStackTrace();
        }

        LOG.info( "oksr- nuw- NewUploadUtils - getUploadOperationInfo() ---END/FIN---" );
    }


    /**
     * Throws JSONException to its caller when the stored text is not valid JSON or a field is
     * missing or mistyped; in both cases BuddyPreferences is left untouched.
     */
    private synchronized void getUploadResumeData( String contentID ) throws JSONException
    {
        LOG.info( "oksr- nuw- NewUploadUtils - GetResumeData() +++STARTED+++" );

        LOG.debug( "oksr- nuw- @GetUploadResumeData() HashMap :" + gethMapUploadInfo() );

        // String.valueOf leaves a non-null id as it is; a null id becomes the text "null" for this
        // containsKey check.
        if ( gethMapUploadInfo().containsKey( String.valueOf( contentID ) ) )
        {
            LOG.debug( "oksr- nuw- @Get- object found" );

            setjObjTempString( gethMapUploadInfo().get( contentID ) );

            // The parsed record replaces the shared jObj, which setUploadResumeData later builds
            // on.
            jObj = new JSONObject( getjObjTempString() );
            LOG.debug( "oksr- nuw- @Get- jObj : " + jObj );
            LOG.debug( "oksr- nuw- @Get- jObj.length() : " + jObj.length() );

            // Every field is read once before any preference is written. If a key is missing or
            // has the wrong type, getString/getLong/getInt throws here and no preference changes.
            // Key names must match those written in setUploadResumeData exactly, including
            // "chunk_numbers" and "upload_Token".
            jObj.getString( "FileName" );
            jObj.getString( "FileLocalPath" );
            jObj.getString( "ContentId" );
            jObj.getString( "FileCheckSum" );
            jObj.getLong( "FileLength" );
            jObj.getString( "chunk_numbers" );
            jObj.getString( "ChunkCheckSum" );
            jObj.getString( "ChunkSize" );
            jObj.getInt( "LastchunkId" );
            jObj.getString( "upload_Token" );
            jObj.getInt( "UploadedParts" );
            jObj.getString( "NewContentID" );
            jObj.getString( "ServerSpaceId" );
            jObj.getString( "fileStatus" );

            // Each write is followed by reading the preference back, so the log shows the value as
            // BuddyPreferences holds it.
            BuddyPreferences.setPausedFileName( jObj.getString( "FileName" ) );
            LOG.debug( "oksr- nuw- @Get- File_Name -3- bpref -G5- : " + BuddyPreferences.getPausedFileName() );

            BuddyPreferences.setPausedFileLocalPath( jObj.getString( "FileLocalPath" ) );
            LOG.debug( "oksr- nuw- @Get- File_LocalPath : " + BuddyPreferences.getPausedFileLocalPath() );

            BuddyPreferences.setPausedFileLocalContentId( jObj.getString( "ContentId" ) );
            LOG.debug( "oksr- nuw- @Get- jObjContentId : " + BuddyPreferences.getPausedFileLocalContentId() );

            BuddyPreferences.setUploadedFileCheckSum( jObj.getString( "FileCheckSum" ) );
            LOG.debug( "oksr- nuw- @Get- FileCheckSum : " + BuddyPreferences.getUploadedFileCheckSum() );

            BuddyPreferences.setTotalFileLength( jObj.getLong( "FileLength" ) );
            LOG.debug( "oksr- nuw- @Get- TotalFileLength : " + BuddyPreferences.getTotalFileLength() );

            BuddyPreferences.setPausedChunkNumber( jObj.getString( "chunk_numbers" ) );
            LOG.debug( "oksr- nuw- @Get- ChunkNumber : " + BuddyPreferences.getPausedChunkNumber() );

            BuddyPreferences.setUploadedChunkCheckSum( jObj.getString( "ChunkCheckSum" ) );
            LOG.debug( "oksr- nuw- @Get- ChunkCheckSum : " + BuddyPreferences.getUploadedChunkCheckSum() );

            BuddyPreferences.setUploadedChunkSize( jObj.getString( "ChunkSize" ) );
            LOG.debug( "oksr- nuw- @Get- ChunkSize : " + BuddyPreferences.getUploadedChunkSize() );

            BuddyPreferences.setLastchunkId( jObj.getInt( "LastchunkId" ) );
            LOG.debug( "oksr- nuw- @Get- LastchunkId : " + BuddyPreferences.getLastchunkId() );

            BuddyPreferences.setPausedUploadToken( jObj.getString( "upload_Token" ) );
            LOG.debug( "oksr- nuw- @Get- upload_Token : " + BuddyPreferences.getPausedUploadToken() );

            BuddyPreferences.setUploadedParts( jObj.getInt( "UploadedParts" ) );
            LOG.debug( "oksr- nuw- @Get- UploadedParts : " + BuddyPreferences.getUploadedParts() );

            BuddyPreferences.setNewUploadContentID( jObj.getString( "NewContentID" ) );
            LOG.debug( "oksr- nuw- @Get- NewUploadContentID : " + BuddyPreferences.getNewUploadContentID() );

            BuddyPreferences.setUploadedContent_ParentSpace_ServerSpaceId( jObj.getString( "ServerSpaceId" ) );
            LOG.debug( "oksr- nuw- @Get- ServerSpaceID : " + BuddyPreferences.getUploadedContent_ParentSpace_ServerSpaceId() );

            BuddyPreferences.setUploadedFileStatus( jObj.getString( "fileStatus" ) );
            LOG.debug( "oksr- nuw- @Get- fileStatus : " + BuddyPreferences.getUploadedFileStatus() );
        }
        else
        {
            // With no record for the id, BuddyPreferences keeps its current upload values.
            LOG.debug( "oksr- nuw- @Get- object NOT FOUND !!!" );
        }

        LOG.info( "oksr- nuw- NewUploadUtils - GetResumeData() ---END/FIN---" );
    }


    /**
     * This method holds the instance lock while cleanMap runs, like the other map operations on
     * this instance.
     */
    public synchronized void cleanUploadMap( String contentID )
    {
        // cleanMap runs under the instance lock only when reached through this method.
        cleanMap( contentID );
    }


    /**
     * Has two modes. When the map has records, it processes every record regardless of contentID.
     * When the map is empty and a cancel flag is set in FileManager, ServerRequests or
     * SpaceBrowseGridViewAdapter, it cleans up the upload described by BuddyPreferences, if
     * contentID matches. In that second mode contentID must not be null, since equals is called on
     * it.
     */
    private void cleanMap( String contentID )
    {
        LOG.debug( "oksr- nuw- cleanMap()- +++STARTED+++" );

        // Both helpers are rebuilt from the static ctx; the new ServerRequests is used only for
        // its isDestroyUpload check below.
        navigator = Navigator.getInstance( ctx );
        sr = new ServerRequests( ctx );
        setjObjTempString( "" );
        // An explicit iterator is kept, not a for-each loop, because records are removed during
        // the walk.
        Iterator<Map.Entry<String, String>> iterator = gethMapUploadInfo().entrySet().iterator();
        String upload_Token;
        String ServerSpaceId;
        String NewContentID;
        String fileStatus;
        String FileLocalPath;
        String FileName;

        // This only tests whether the map is empty, which chooses between the two modes.
        if ( iterator.hasNext() )
        {
            LOG.debug( "oksr- nuw- @cleanMap() HashMap.size() @Befor cleaning: " + gethMapUploadInfo().size() );

            while ( iterator.hasNext() )
            {
                Map.Entry<String, String> Entry1 = iterator.next();

                LOG.debug( "oksr- nuw- @cleanMap- Entry.getKey()" + Entry1.getKey() );
                LOG.debug( "oksr- nuw- @cleanMap- Entry.getValue()" + Entry1.getValue() );

                // Each record is parsed from its own text, so one bad record does not affect the
                // others.
                setjObjTempString( Entry1.getValue() );
                LOG.info( "oksr- nuw- ****************SEPARATOR***************************" );

                // A JSONException skips the rest of this record, which stays in the map, and the
                // loop moves on to the next one.
                try
                {
                    jObj = new JSONObject( getjObjTempString() );
                    LOG.debug( "oksr- nuw- @cleanMap- jObj.length() : " + jObj.length() );
                    LOG.info( "oksr- nuw- ****************SEPARATOR***************************" );
                    // A record without "fileStatus" throws here and is kept.
                    fileStatus = jObj.getString( "fileStatus" );
                    LOG.debug( "oksr- nuw- @cleanMap- fileStatus : " + jObj.getString( "fileStatus" ) );

                    // The comparison is exact and case-sensitive; any other status, such as one
                    // for a paused upload, keeps the record for a later run.
                    if ( fileStatus.equals( "done" ) || fileStatus.equals( "failed" ) || fileStatus.equals( "cancel" ) )
                    {
                        // All five fields are read before any side effect. A record missing one of
                        // them is not finalized, its files are not deleted, and it is not removed.
                        ServerSpaceId = jObj.getString( "ServerSpaceId" );
                        LOG.debug( "oksr- nuw- @cleanMap- ServerSpaceId : " + ServerSpaceId );
                        NewContentID = jObj.getString( "NewContentID" );
                        LOG.debug( "oksr- nuw- @cleanMap- NewContentID : " + NewContentID );
                        upload_Token = jObj.getString( "upload_Token" );
                        LOG.debug( "oksr- nuw- @cleanMap- upload_Token : " + upload_Token );
                        FileName = jObj.getString( "FileName" );
                        LOG.debug( "oksr- nuw- @cleanMap- FileName : " + FileName );
                        FileLocalPath = jObj.getString( "FileLocalPath" );
                        LOG.debug( "oksr- nuw- @cleanMap- FileLocalPath : " + FileLocalPath );

                        if (
                        !ServerSpaceId.equals( "" ) && !NewContentID.equals( "" ) && !upload_Token.equals( "" )
                        )
                        {
                            // The server call needs all three ids; with any of them empty, only
                            // the local cleanup and the removal happen.
                            NewServerRequests.finalizeUploadOperation( ServerSpaceId, NewContentID, upload_Token );
                        }
                        else
                        {
                            LOG.debug( "oksr- nuw- @cleanMap- finalizeUploadOperation is not Possible at the moment (1)" );
                        }
                        // Local files are deleted whether or not the server call was made.
                        cleanLocalTempFiles( FileLocalPath, FileName );

                        // Removing through the iterator drops the entry during the walk without a
                        // ConcurrentModificationException from the HashMap iterator.
                        iterator.remove();
                    }
                    LOG.debug( "oksr- nuw- @cleanMap- Entry.getValue()" + Entry1.getValue() );

                } catch ( JSONException e )
                {
                    LOG.warn( "oksr- nuw- Failed to get jObj " );
                    LOG.warn( "oksr- nuw- Failure cause : " + e.getCause() );
                    LOG.warn( "oksr- nuw- Failure Message : " + e.getMessage() );
                    e.printStackTrace();
                }
            }
            LOG.debug( "oksr- nuw- @cleanMap() HashMap.size() @AFTER cleaning: " + gethMapUploadInfo().size() );
        }
        // when gethMapUploadInfo().size() == 0
        else if ( ( FileManager.isCancelUpload() == true ) || ( sr.isDestroyUpload() == true ) || ( SpaceBrowseGridViewAdapter.isCancelUpload() == true ) )
        {
            // Reached only with an empty map and at least one cancel flag set; the upload's
            // details come from BuddyPreferences, since there is no stored record.
            LOG.debug( "oksr- nuw- @cleanMap- upload was Canceled by the user" );
            LOG.debug( "oksr- nuw- @cleanMap- contentID : " + contentID );
            LOG.debug( "oksr- nuw- @cleanMap- bPref.getPausedFileLocalContentId()  " + BuddyPreferences.getPausedFileLocalContentId() );

            // An empty contentID matches any paused upload; otherwise only the saved paused
            // content id is cleaned. For example, with saved id "42", a call with "42" or ""
            // cleans up, and a call with "7" does nothing.
            if (
                    contentID.equals( BuddyPreferences.getPausedFileLocalContentId() ) || contentID.equals( "" ) )
            {
                String local_ContentID = BuddyPreferences.getPausedFileLocalContentId();
                LOG.debug( "oksr- nuw- @cleanMap- local_ContentID : " + local_ContentID );
                ServerSpaceId = BuddyPreferences.getUploadedContent_ParentSpace_ServerSpaceId();
                LOG.debug( "oksr- nuw- @cleanMap- ServerSpaceId : " + ServerSpaceId );
                NewContentID = BuddyPreferences.getNewUploadContentID();
                LOG.debug( "oksr- nuw- @cleanMap- NewContentID : " + NewContentID );
                upload_Token = BuddyPreferences.getPausedUploadToken();
                LOG.debug( "oksr- nuw- @cleanMap- upload_Token : " + upload_Token );
                FileName = BuddyPreferences.getPausedFileName();
                LOG.debug( "oksr- nuw- @cleanMap- FileName : " + FileName );
                FileLocalPath = BuddyPreferences.getPausedFileLocalPath();
                LOG.debug( "oksr- nuw- @cleanMap- FileLocalPath : " + FileLocalPath );

                if (
                !ServerSpaceId.equals( "" ) && !NewContentID.equals( "" ) && !upload_Token.equals( "" )
                )
                {
                    // Same three-id rule as in the map mode: all three must be non-empty for the
                    // server call.
                    NewServerRequests.finalizeUploadOperation( ServerSpaceId, NewContentID, upload_Token );
                }
                else
                {
                    LOG.debug( "oksr- nuw- @cleanMap- finalizeUploadOperation is not Possible at the moment (2)" );
                }
                cleanLocalTempFiles( FileLocalPath, FileName );
            }
        }
        else
        {
            // Empty map and no cancel flag: nothing is finalized or deleted.
            LOG.debug( "oksr- nuw- @cleanMap- upload was NOT Canceled" );
        }

        // no paused uploads remain once the map is empty
        if ( gethMapUploadInfo().size() == 0 )
        {
            // Runs after either mode, so the paused-file count is reset both when the walk removed
            // every record and when the map was already empty.
            FileManager.setNumberOfPausedFiles( 0 );
        }

        LOG.debug( "oksr- nuw- cleanMap()- ---END/FIN---" );
    }


    /**
     * Deletes the file at FileLocalPath, then tries to delete a parent directory. It finds that
     * directory by cutting a suffix as long as "/" + FileName + "zip" off the end of the path.
     * Only the suffix length counts; its characters are not compared with the path. Both arguments
     * must be non-null, since new File, length and concat throw on null.
     */
    private void cleanLocalTempFiles( String FileLocalPath, String FileName )
    {
        LOG.debug( "oksr- nuw- cltf- cleanLocalTempFiles() +++STARTED+++" );

        tempfile = new File( FileLocalPath );
        // The exists check keeps delete away from a missing path; the boolean result of delete is
        // not checked.
        if ( tempfile.exists() )
        {
            LOG.debug( "oksr- nuw- cltf- file.exists(), deleting it" );
            tempfile.delete();
        }

        String s;
        int x = FileLocalPath.length();
        LOG.debug( "oksr- nuw- cltf- FileLocalPath.length() : " + x );
        // Example: FileName "doc." gives "/doc.zip", 8 characters. With FileLocalPath
        // "/data/tmp/doc.zip", 17 characters, z is 9 and the directory is "/data/tmp".
        s = "/".concat( FileName ).concat( "zip" );
        LOG.debug( "oksr- nuw- cltf- String s : " + s );
        int y = s.length();
        LOG.debug( "oksr- nuw- cltf- String s.length() : " + y );

        //z = the position from where I will start to delete
        int z = ( x - y );
        LOG.debug( "oksr- nuw- cltf- delete starting from charachter(index) : " + z );

        // z must be positive: a suffix as long as the path would leave an empty directory name,
        // and a negative z would make substring throw.
        if ( z > 0 )
        {
            String directory = FileLocalPath.substring( 0, z );
            LOG.debug( "oksr- nuw- cltf- final directory to search in : " + directory );
            dir = new File( directory );

            if ( dir.exists() )
            {
                LOG.debug( "oksr- nuw- cltf- Directory found, deleting it" );
                // File.delete removes a directory only when it is empty, so a directory that still
                // holds files stays.
                dir.delete();
            }
            else
            {
                LOG.warn( " File Directory NOT FOUND , CAN'T Delete it" );
            }
        }
        else
        {
            LOG.debug( "oksr- nuw- cltf- Directory NOT-found, Trying HTML" );

            s = "/".concat( FileName ).concat( "zip" );
            LOG.debug( "oksr- nuw- cltf- HTML String s : " + s );
            y = s.length();
            LOG.debug( "oksr- nuw- cltf- HTML String s.length() : " + y );

            //z = the position from where I will start to delete
            z = ( x - y );
            LOG.debug( "oksr- nuw- cltf- HTML delete starting from charachter(index) : " + z );

            if ( z > 0 )
            {
                String directory = FileLocalPath.substring( 0, z );
                LOG.debug( "oksr- nuw- cltf- HTML final directory to search in : " + directory );
                dir = new File( directory );

                if ( dir.exists() )
                {
                    LOG.debug( "oksr- nuw- cltf- HTML Directory found, deleting it" );
                    dir.delete();
                }
                else
                {
                    LOG.warn( "HTML File Directory NOT FOUND , CAN'T Delete it" );
                }
            }
        }

        LOG.debug( "oksr- nuw- cleanLocalTempFiles() ---END/FIN---" );
    }

}
