package com.CalviTia.DAL;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.CalviTia.Entities.Announcement;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.MessageThread;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.User;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Permissions.Permissions;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.Utilities;
import com.CalviTia.buddy.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One SQLiteOpenHelper holds six tables: content, spaces, the links between them, message threads,
 * users and announcements. Every public method opens the database, does its work and closes it
 * again under one shared lock. Booleans are stored as "true"/"false" text and most numbers are
 * stored as text, so the readers parse them back.
 */
public class ContentRepository extends SQLiteOpenHelper {

    final Logger LOG = LoggerFactory.getLogger(ContentRepository.class);

    /**
     * Application context passed in by getInstance. The backup methods use it for the package
     * name, string resources and the file manager.
     */
    Context ctx;

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 4;

    // Database Name
    private static final String DATABASE_NAME = "contentMng";

    // Content table name
    private static final String TABLE_CONTENT = "content";

    // Spaces table name
    private static final String TABLE_SPACES = "space";

    // space_content table name
    private static final String TABLE_SPACE_CONTENT = "spaceContent";

    // message thread table name
    private static final String TABLE_MESSAGE_THREADS = "thread";

    // Content table Columns names
    private static final String KEY_ID = "id";
    /**
     * These two columns belong to the space table and were added by the version 2 and version 3
     * migrations, even though they are declared among the content keys.
     */
    private static final String KEY_ENABLE_PUSH_NOTIF = "pushNotif";
    private static final String KEY_DOWNLOAD_CONTENT = "downloadContent";
    /**
     * Each value below is the column name stored on disk. Changing a value makes queries miss that
     * column in existing databases unless onUpgrade adds or renames it.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_IMGURL = "imageURL";
    private static final String KEY_KEYWORDS = "keyWords";
    private static final String KEY_CURRENTVERSION = "currentVersion";
    private static final String KEY_APPTYPE = "applicationType";
    /**
     * The stored column name keeps this spelling. Queries must use the constant rather than a
     * hand-typed name.
     */
    private static final String KEY_ORIENTATION = "oreintaion";
    private static final String KEY_FULLSCREEN = "fullscreen";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_ENTRYPOINT = "entryPoint";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_FORCEDOWNLOAD = "forceDownload";
    private static final String KEY_PRICE = "price";
    private static final String KEY_RATING = "rating";
    private static final String KEY_NOOFRATES = "noOfRates";
    private static final String KEY_ANIMATION = "animation";
    private static final String KEY_CONTENTSTATUS = "contentStatus";
    private static final String KEY_CONTENTID = "contentID";
    private static final String KEY_CONTENT_TIMESTAMP = "contentTimeStamp";
    private static final String KEY_CONTENT_OWNER = "contentOwner";
    private static final String KEY_CONTENT_PERMISSION = "contentPermission";
    private static final String KEY_IS_NEW_CONTENT = "isNewContent";
    private static final String KEY_CONTENT_LABEL = "contentLabel";
    /**
     * Stored as the text of a boolean, "true" or "false". getFavoriteContents and the favorite
     * label query compare against 'true' exactly.
     */
    private static final String KEY_CONTENT_IS_FAVORITE = "isFavoriteContent";
    private static final String KEY_LAST_CHUNK_UPLOADED = "lastchunckuploaded";
    private static final String KEY_FILE_PATH = "filePath";
    private static final String KEY_FILE_SIZE = "fileSize";
    private static final String KEY_CONTENT_OWNER_USERNAME = "contentOwnerUsername";

    // Space table columns names
    private static final String KEY_LOCAL_SPACE_ID = "localSpaceId";
    /**
     * spaceId is the server's id, and localSpaceId is the INTEGER PRIMARY KEY assigned on insert.
     * Most updates match on the local id, a few on this one.
     */
    private static final String KEY_SPACE_ID = "spaceId";
    private static final String KEY_SPACE_NAME = "spaceName";
    private static final String KEY_SPACE_SIZE = "spaceSize";
    /**
     * This column holds the server id of the parent space, and KEY_LOCAL_PARENT_SPACE_ID holds the
     * local one. moveSpace and moveSpaceByLocalID change this column and
     * moveSpaceByLocalIdAndLocalParent changes the other; none of them changes both.
     */
    private static final String KEY_PARENT_SPACE_ID = "parentSpaceId";
    private static final String KEY_SPACE_TIMESTAMP = "spaceTimeStamp";
    private static final String KEY_SPACE_UUID = "spaceUUID";
    /**
     * Read and written as the space's downloadAutomatically value.
     */
    private static final String KEY_MYSPACE_FLAG = "spaceFlag";
    private static final String KEY_LOCAL_PARENT_SPACE_ID = "localParentSpaceId";
    private static final String KEY_SPACE_PERMISSION = "spacePermission";
    /**
     * Stored as "true" or "false" text. getFavoriteSpaces and the favorite label query compare
     * against 'true' exactly.
     */
    private static final String KEY_IS_FAVORITE = "isFavorite";
    private static final String KEY_SPACE_LABEL = "spaceLabel";
    private static final String KEY_SPACE_OWNER = "spaceOwner";
    private static final String KEY_IS_SHARED = "isShared";
    private static final String KEY_SPACE_OWNER_USERNAME = "spaceOwnerUsername";
    private static final String KEY_SPACE_IMAGE_URL = "spaceImgUrl";
    private static final String KEY_SPACE_OBJECTIVE = "spaceObj";
    /**
     * INTEGER column, read back with getInt, so NULL reads as 0.
     */
    private static final String KEY_SPACE_TYPE = "spaceType";
    private static final String KEY_IS_NEW_SPACE = "isNewSpace";
    private static final String KEY_SPACE_STATUS = "spaceStatus";
    /**
     * These four counters must not be NULL, because the list readers parse them with
     * Integer.valueOf. addSpace writes 0 and the migrations add them with DEFAULT 0.
     */
    private static final String KEY_SPACE_COMMENTS_NO = "commentsNo";
    private static final String KEY_SPACE_CONTENT_NO = "contentsNo";
    private static final String KEY_SPACE_QUIZ_NO = "quizNo";
    private static final String KEY_SPACE_ANNOUNCEMENTS_NO = "announcementsNo";

    // Space and Content Relation table columns names
    private static final String KEY_FK_SPACEID = "fk_spaceId";
    /**
     * KEY_SPACE_CONTENT_ID is a column of the content table. The relation table holds only the two
     * foreign keys.
     */
    private static final String KEY_FK_CONTENTID = "fk_contentId";
    private static final String KEY_SPACE_CONTENT_ID = "spaceContentId";

    // Messages thread table columns names
    private static final String KEY_LOCAL_THREAD_ID = "localThreadId";
    /**
     * The server thread id is the key used by the thread updates and lookups. The local id is only
     * the rowid.
     */
    private static final String KEY_SERVER_THREAD_ID = "serverThreadId";
    private static final String KEY_CREATOR_ID = "creatorId";
    private static final String KEY_CREATOR_NAME = "creatorName";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_USER_NAME = "userName";
    /**
     * Both dates hold a long written as decimal text, and the readers parse them back with
     * Long.parseLong.
     */
    private static final String KEY_CREATION_DATE = "creationDate";
    private static final String KEY_LAST_ACTIVITY_DATE = "lastActivityDate";
    /**
     * Stored as "true" or "false" text. Boolean.parseBoolean reads anything else as false.
     */
    private static final String KEY_MESSAGES_IS_SEEN = "messageIsSeen";
    private static final String KEY_MESSAGES_CREATOR_GROUP = "creatorGroup";
    private static final String KEY_MESSAGES_USER_GROUP = "msgsUserGroup";
    /**
     * Stored as decimal text and read back with Integer.parseInt, which throws on NULL.
     */
    private static final String KEY_MESSAGES_CHILD_ID = "msgsChildId";

    // Query to create threads table
    String CREATE_THREAD_TABLE_QUERY = "CREATE TABLE " + TABLE_MESSAGE_THREADS + "("
            + KEY_LOCAL_THREAD_ID + " INTEGER PRIMARY KEY,"
            + KEY_SERVER_THREAD_ID + " TEXT,"
            + KEY_CREATOR_ID + " TEXT,"
            + KEY_CREATOR_NAME + " TEXT,"
            + KEY_USER_ID + " TEXT,"
            + KEY_USER_NAME + " TEXT,"
            + KEY_CREATION_DATE + " TEXT,"
            + KEY_LAST_ACTIVITY_DATE + " TEXT, "
            + KEY_MESSAGES_IS_SEEN + " TEXT, "
            + KEY_MESSAGES_CREATOR_GROUP + " TEXT, "
            + KEY_MESSAGES_USER_GROUP + " TEXT, "
            + KEY_MESSAGES_CHILD_ID + " TEXT )";

    // User table
    private static final String TABLE_USER = "user";

    // Users table
    String CREATE_USER_TABLE_QUERY = "CREATE TABLE " + TABLE_USER + "("
            + KEY_LOCAL_USER_ID + " INTEGER PRIMARY KEY,"
            + KEY_SERVER_USER_ID + " TEXT,"
            + KEY_USERS_FLNAME + " TEXT,"
            + KEY_USERS_USERNAME + " TEXT,"
            + KEY_USER_GROUP + " TEXT )";

    /**
     * These are compile-time constants, so the user table query above already sees their values
     * even though they are declared after it.
     */
    private static final String KEY_LOCAL_USER_ID = "localUserId";
    private static final String KEY_SERVER_USER_ID = "serverUserId";
    private static final String KEY_USERS_FLNAME = "userFirstLast";
    private static final String KEY_USERS_USERNAME = "usersUserName";
    private static final String KEY_USER_GROUP = "userGroup";

    // Announcement table
    private static final String TABLE_ANNOUNCEMENT = "Announcement";
    String CREATE_ANNOUNCEMENT_TABLE_QUERY = "CREATE TABLE " + TABLE_ANNOUNCEMENT + "("
            + KEY_ANNOUNCEMENT_LOCALID + " INTEGER PRIMARY KEY,"
            + KEY_ANNOUNCEMENT_SERVERID + " TEXT,"
            + KEY_ANNOUNCEMENT_TITLE + " TEXT,"
            + KEY_ANNOUNCEMENT_BODY + " TEXT,"
            + KEY_ANNOUNCEMENT_CREATOR_ID + " TEXT,"
            + KEY_ANNOUNCEMENT_CREATION_TIMESTAMP + " TEXT,"
            + KEY_ANNOUNCEMENT_CREATION_DATE + " TEXT,"
            + KEY_ANNOUNCEMENT_SPACE_ID + " TEXT,"
            + KEY_ANNOUNCEMENT_IS_READ + " TEXT,"
            + KEY_ANNOUNCEMENT_CREATOR_NAME + " TEXT)";

    /**
     * These are compile-time constants too, which lets the announcement query above use them. "id"
     * is also the name of the content table's key; the two tables never meet in one query.
     */
    private static final String KEY_ANNOUNCEMENT_LOCALID = "id";
    private static final String KEY_ANNOUNCEMENT_SERVERID = "serverId";
    private static final String KEY_ANNOUNCEMENT_TITLE = "title";
    private static final String KEY_ANNOUNCEMENT_BODY = "body";
    private static final String KEY_ANNOUNCEMENT_CREATOR_ID = "creatorId";
    private static final String KEY_ANNOUNCEMENT_CREATION_TIMESTAMP = "creationTimeStamp";
    private static final String KEY_ANNOUNCEMENT_CREATION_DATE = "creationDate";
    private static final String KEY_ANNOUNCEMENT_SPACE_ID = "spaceId";
    /**
     * Stored as "true" or "false" text and read back with Boolean.valueOf.
     */
    private static final String KEY_ANNOUNCEMENT_IS_READ = "isRead";
    private static final String KEY_ANNOUNCEMENT_CREATOR_NAME = "creatorName";

    /**
     * Get the shared instance of Content Repository, creating it on first use.
     *
     * @return Instance of Content Repository
     */

    static private ContentRepository mInstance = null;

    /**
     * Returns one instance per process. Only the application context is kept, so the helper does
     * not hold on to an activity. dbIdentifier matters only on the first call; later calls get the
     * existing instance whatever identifier they pass.
     */
    static public ContentRepository getInstance(Context ctx, String dbIdentifier) {
        if (mInstance == null) {
            mInstance = new ContentRepository(ctx.getApplicationContext(), dbIdentifier);
        }
        return mInstance;
    }

    /**
     * Init Content Repository .
     *
     * @param context      The context that will be used for DB operations
     * @param dbIdentifier Suffix appended to the database name
     */
    private ContentRepository(Context context, String dbIdentifier) {
        // The database file name is the base name followed by the identifier. For example, an
        // identifier "42" opens the file "contentMng42".
        super(context, DATABASE_NAME + dbIdentifier, null, DATABASE_VERSION);
        this.ctx = context;
    }

    // Creating Table
    @Override
    public void onCreate(SQLiteDatabase db) {

        // This column order fixes the positions that the SELECT * readers use.
        // getContentByParentSpaceID and the other raw queries read applicationType at 5,
        // orientation at 6 and currentVersion at 7. New columns must go at the end of this list.
        // Existing databases only get new columns through onUpgrade.
        String CREATE_CONTENTS_TABLE_QUERY = "CREATE TABLE " + TABLE_CONTENT + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_NAME + " TEXT,"
                + KEY_DESCRIPTION + " TEXT,"
                + KEY_IMGURL + " TEXT,"
                + KEY_KEYWORDS + " TEXT,"
                + KEY_APPTYPE + " TEXT,"
                + KEY_ORIENTATION + " TEXT,"
                + KEY_CURRENTVERSION + " TEXT,"
                + KEY_FULLSCREEN + " TEXT,"
                + KEY_WIDTH + " TEXT,"
                + KEY_HEIGHT + " TEXT,"
                + KEY_ENTRYPOINT + " TEXT,"
                + KEY_CATEGORY + " TEXT,"
                + KEY_FORCEDOWNLOAD + " TEXT,"
                + KEY_PRICE + " TEXT,"
                + KEY_RATING + " TEXT,"
                + KEY_NOOFRATES + " TEXT,"
                + KEY_ANIMATION + " TEXT,"
                + KEY_CONTENTSTATUS + " TEXT,"
                + KEY_CONTENTID + " TEXT, "
                + KEY_CONTENT_TIMESTAMP + " TEXT, "
                + KEY_CONTENT_OWNER + " TEXT, "
                + KEY_CONTENT_PERMISSION + " TEXT, "
                + KEY_IS_NEW_CONTENT + " TEXT,"
                + KEY_CONTENT_LABEL + " TEXT,"
                + KEY_CONTENT_IS_FAVORITE + " TEXT, "
                + KEY_LAST_CHUNK_UPLOADED + " TEXT, "
                + KEY_FILE_PATH + " TEXT, "
                + KEY_FILE_SIZE + " TEXT, "
                + KEY_CONTENT_OWNER_USERNAME + " TEXT, "
                + KEY_SPACE_CONTENT_ID + " TEXT )";

        // The last six columns are listed in the same order the migrations append them: the
        // comments, contents and quiz counters, the push flag, the download flag, then the
        // announcements counter. That keeps those columns at the same SELECT * positions on a
        // fresh database and on an upgraded one. getAllSpaces and getContentParentSpace depend on
        // this.
        String CREATE_SPACE_TABLE_QUERY = "CREATE TABLE " + TABLE_SPACES + "("
                + KEY_LOCAL_SPACE_ID + " INTEGER PRIMARY KEY,"
                + KEY_SPACE_ID + " TEXT,"
                + KEY_SPACE_NAME + " TEXT,"
                + KEY_SPACE_SIZE + " TEXT,"
                + KEY_PARENT_SPACE_ID + " TEXT,"
                + KEY_SPACE_TIMESTAMP + " TEXT,"
                + KEY_SPACE_UUID + " TEXT,"
                + KEY_MYSPACE_FLAG + " TEXT,"
                + KEY_LOCAL_PARENT_SPACE_ID + " TEXT, "
                + KEY_SPACE_PERMISSION + " TEXT, "
                + KEY_IS_FAVORITE + " TEXT, "
                + KEY_SPACE_LABEL + " TEXT, "
                + KEY_SPACE_OWNER + " TEXT, "
                + KEY_IS_SHARED + " TEXT, "
                + KEY_SPACE_OWNER_USERNAME + " TEXT, "
                + KEY_SPACE_IMAGE_URL + " TEXT, "
                + KEY_SPACE_OBJECTIVE + " TEXT, "
                + KEY_SPACE_TYPE + " INTEGER, "
                + KEY_IS_NEW_SPACE + " TEXT, "
                + KEY_SPACE_STATUS + " INTEGER, "
                + KEY_SPACE_COMMENTS_NO + " INTEGER, "
                + KEY_SPACE_CONTENT_NO + " INTEGER, "
                + KEY_SPACE_QUIZ_NO + " INTEGER, "
                + KEY_ENABLE_PUSH_NOTIF + " TEXT, "
                + KEY_DOWNLOAD_CONTENT + " TEXT, "
                + KEY_SPACE_ANNOUNCEMENTS_NO + " INTEGER )";

        // There is no primary key or unique constraint, so the same space and content pair can be
        // stored more than once. Both keys cascade: when foreign keys are enforced, deleting a
        // space or a content row also deletes its links.
        String CREATE_SPACE_CONTENT_TABLE_QUERY = "CREATE TABLE " + TABLE_SPACE_CONTENT + "("
                + KEY_FK_SPACEID + " INTEGER,"
                + " " + KEY_FK_CONTENTID + " INTEGER,"
                + " FOREIGN KEY(" + KEY_FK_SPACEID + ") REFERENCES " + TABLE_SPACES + "(" + KEY_LOCAL_SPACE_ID + ") ON DELETE CASCADE, "
                + "FOREIGN KEY(" + KEY_FK_CONTENTID + ") REFERENCES " + TABLE_CONTENT + "(" + KEY_ID + ") ON DELETE CASCADE )";

        // SQLite turns foreign-key enforcement on per connection. The ON DELETE CASCADE clauses
        // below only act on a connection where it is on. This statement affects the connection
        // that builds the schema.
        db.execSQL("PRAGMA foreign_keys = ON");
        db.execSQL(CREATE_CONTENTS_TABLE_QUERY);
        db.execSQL(CREATE_SPACE_TABLE_QUERY);
        db.execSQL(CREATE_SPACE_CONTENT_TABLE_QUERY);
        // The thread, announcement and user tables arrived with version 4. onUpgrade creates them
        // with these same query strings.
        db.execSQL(CREATE_THREAD_TABLE_QUERY);
        db.execSQL(CREATE_ANNOUNCEMENT_TABLE_QUERY);
        db.execSQL(CREATE_USER_TABLE_QUERY);
    }

    // Upgrading database; each case falls through so all later migrations are applied too
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        LOG.debug(String.format("onUpgrade: Old version: %d , New version: %d", oldVersion, newVersion));

        if(newVersion > oldVersion) {
            // The cases fall through on purpose, so a database at version 1 runs the 1, 2 and 3
            // blocks in turn. Each block has its own try. A failed statement skips the rest of its
            // own block only, and the later migrations still run.
            switch (oldVersion) {
                case 1: {
                    // migration from version 1 to version 2
                    try {
                        // DEFAULT 0 gives every existing row a value in the new counter columns.
                        // The list readers parse these counters with Integer.valueOf, which throws
                        // on NULL.
                        db.execSQL("ALTER TABLE " + TABLE_SPACES + " ADD " + KEY_SPACE_COMMENTS_NO + " INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE " + TABLE_SPACES + " ADD " + KEY_SPACE_CONTENT_NO + " INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE " + TABLE_SPACES + " ADD " + KEY_SPACE_QUIZ_NO + " INTEGER DEFAULT 0");
                        // This column has no default, so existing rows hold NULL. Boolean.valueOf
                        // reads NULL back as false.
                        db.execSQL("ALTER TABLE " + TABLE_SPACES + " ADD " + KEY_ENABLE_PUSH_NOTIF + " TEXT");
                        LOG.debug("===================ADDED COLUMN====================");
                    } catch (SQLException e) {
                        LOG.error("Error executing SQL: ",e);
                    }
                }
                case 2: {
                    // migration from version 2 to version 3
                    try {
                        // Existing rows get NULL in this column, and the readers turn NULL into
                        // false.
                        db.execSQL("ALTER TABLE " + TABLE_SPACES + " ADD " + KEY_DOWNLOAD_CONTENT + " TEXT");
                        LOG.debug("===================ADDED COLUMN====================");
                    } catch (SQLException e) {
                        LOG.error("Error executing SQL: ", e);
                    }
                }
                case 3: {
                    // migration from version 3 to version 4
                    try {
                        // This ALTER shares the try with the three CREATE TABLE statements below.
                        // If it fails, those tables are not created in this pass.
                        db.execSQL("ALTER TABLE " + TABLE_SPACES + " ADD " + KEY_SPACE_ANNOUNCEMENTS_NO + " INTEGER DEFAULT 0");
                        LOG.debug("===================ADDED COLUMN====================");

                        // Create the tables introduced in version 4
                        db.execSQL(CREATE_ANNOUNCEMENT_TABLE_QUERY);
                        // These are the same queries onCreate runs, so a fresh database and one
                        // upgraded from version 3 end up with the same tables.
                        db.execSQL(CREATE_THREAD_TABLE_QUERY);
                        db.execSQL(CREATE_USER_TABLE_QUERY);
                        LOG.debug("===================ADDED TABLE ANNOUNCEMENT====================");
                        LOG.debug("===================ADDED TABLE THREADS====================");
                        LOG.debug("===================ADDED TABLE USERS====================");
                    } catch (SQLException e) {
                        LOG.error("Error executing SQL: ",e);
                    }
                    // Only the last case breaks. A new version needs its block added after this
                    // one, with this break moved into the new block and DATABASE_VERSION raised to
                    // match.
                    break;
                }
                // Any other old version, including 4 or higher, gets no migration here.
                default:{
                    // do nothing
                }
            }
        }
    }

    /*
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    // Adding new Content
    public long addContent(Content content) {
        // Returns the new local id, which is the rowid because id is INTEGER PRIMARY KEY, or -1
        // when the insert fails.
        long value;
        // DATABASE_NAME is a string constant, so this lock is one interned String object. Every
        // instance shares it, as does any other code that locks on the same literal. Every method
        // here opens and closes the database inside this lock, so calls made through this class do
        // not overlap.
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_NAME, content.getName());
            values.put(KEY_DESCRIPTION, content.getDescription());
            values.put(KEY_IMGURL, content.getImageURL());
            values.put(KEY_KEYWORDS, content.getKeyWords());
            values.put(KEY_CURRENTVERSION, content.getCurrentVersion());
            values.put(KEY_APPTYPE, content.getApplicationType());
            values.put(KEY_ORIENTATION, content.getOreStringaion());
            values.put(KEY_FULLSCREEN, content.getFullscreen());
            values.put(KEY_WIDTH, content.getWidth());
            values.put(KEY_HEIGHT, content.getHeight());
            values.put(KEY_ENTRYPOINT, content.getEntryPoString());
            values.put(KEY_CATEGORY, content.getCategory());
            values.put(KEY_FORCEDOWNLOAD, content.getForceDownload());
            values.put(KEY_PRICE, content.getPrice());
            values.put(KEY_RATING, content.getRating());
            values.put(KEY_NOOFRATES, content.getNoOfRating());
            values.put(KEY_ANIMATION, content.getAnimation());
            values.put(KEY_CONTENTSTATUS, content.getContentStatus());
            values.put(KEY_CONTENTID, content.getServerContentID());
            values.put(KEY_CONTENT_TIMESTAMP, content.getContentTimeStamp());
            values.put(KEY_CONTENT_OWNER, content.getContentOwner());
            values.put(KEY_CONTENT_PERMISSION, content.getContentPermission());
            values.put(KEY_IS_NEW_CONTENT, content.getIsNewContent());
            // A whitespace-only label becomes Content.DEFAULT_LABEL, and the caller's object is
            // changed too. A null label is stored as NULL.
            if(content.getContentLabel() != null && content.getContentLabel().trim().isEmpty()){
                content.setContentLabel(Content.DEFAULT_LABEL);
            }
            values.put(KEY_CONTENT_LABEL, content.getContentLabel());
            // Favorite is stored as "true" or "false" text, which the favorite queries compare
            // against.
            values.put(KEY_CONTENT_IS_FAVORITE, String.valueOf(content.isFavorite()));
            values.put(KEY_LAST_CHUNK_UPLOADED, content.getLastChunckUploaded());
            values.put(KEY_FILE_PATH, content.getFilePath());
            values.put(KEY_FILE_SIZE, content.getFileSize());
            values.put(KEY_CONTENT_OWNER_USERNAME, content.getContentOwnerUserName());
            values.put(KEY_SPACE_CONTENT_ID, content.getSpaceContentID());

            LOG.trace(String.format("Saving Content: %s", content.getName()));
            // Inserting Row
            value = db.insert(TABLE_CONTENT, null, values);
            LOG.trace(String.format("finished saving content with result: %d", value));
            // Each method closes the database when it is done. The next call reopens it through
            // getWritableDatabase or getReadableDatabase.
            db.close(); // Closing database connection
        }
        return value;
    }

    // Getting single Content by local ID
    public Content getContentByLocalID(int localID) {
        LOG.trace(String.format("getContentByLocalID started with localID: %d", localID));
        Content content = null;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getReadableDatabase();

            // This projection lists currentVersion before applicationType and orientation. So
            // positions 5 to 7 here differ from the table order that the SELECT * readers see, and
            // every other position matches. Keep this list and the constructor arguments below in
            // the same order.
            Cursor cursor = db.query(TABLE_CONTENT, new String[]{KEY_ID,
                            KEY_NAME, KEY_DESCRIPTION, KEY_IMGURL, KEY_KEYWORDS, KEY_CURRENTVERSION, KEY_APPTYPE, KEY_ORIENTATION,
                            KEY_FULLSCREEN, KEY_WIDTH, KEY_HEIGHT, KEY_ENTRYPOINT, KEY_CATEGORY, KEY_FORCEDOWNLOAD, KEY_PRICE, KEY_RATING,
                            KEY_NOOFRATES, KEY_ANIMATION, KEY_CONTENTSTATUS, KEY_CONTENTID, KEY_CONTENT_TIMESTAMP,
                            KEY_CONTENT_OWNER, KEY_CONTENT_PERMISSION, KEY_IS_NEW_CONTENT, KEY_CONTENT_LABEL, KEY_CONTENT_IS_FAVORITE, KEY_LAST_CHUNK_UPLOADED,
                            KEY_FILE_PATH, KEY_FILE_SIZE, KEY_CONTENT_OWNER_USERNAME, KEY_SPACE_CONTENT_ID}, KEY_ID + "=?",
                    new String[]{String.valueOf(localID)}, null, null, null, null);
            // When no row matches, moveToFirst leaves the cursor on no row and cursor.getInt(0)
            // throws. The catch turns that into a null return. With several matches only the first
            // row is used.
            if (cursor != null)
                cursor.moveToFirst();
            try {
                // The arguments follow the projection positions above. Index 25 goes through
                // Boolean.parseBoolean, so only the text "true", in any letter case, becomes true,
                // and NULL becomes false.
                content = new Content(cursor.getInt(0),
                        cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getString(5), cursor.getString(6),
                        cursor.getString(7), cursor.getString(8), cursor.getString(9),
                        cursor.getString(10), cursor.getString(11), cursor.getString(12),
                        cursor.getString(13), cursor.getString(14), cursor.getString(15),
                        cursor.getString(16), cursor.getString(17), cursor.getString(18),
                        cursor.getString(19), cursor.getString(20), cursor.getString(21),
                        cursor.getString(22), cursor.getString(23), cursor.getString(24),
                        Boolean.parseBoolean(cursor.getString(25)), cursor.getString(26), cursor.getString(27),
                        cursor.getString(28), cursor.getString(29), cursor.getString(30));
            } catch (Exception e) {
                if (cursor != null) cursor.close();
                db.close();
                LOG.warn("getContentByLocalID failed", e);
                return null;
            }
            db.close();
            cursor.close();
            if (content != null) {
                LOG.trace(String.format("getContentByLocalID finished with content: %s", content.toString()));
            }
        }
        return content;
    }

    // Getting single Content by serverSpaceContentID
    public Content getContentByServerSpaceContentId(String serverSpaceContentId) {
        // This matches the content's own spaceContentId column, not the relation table. Not-found
        // handling is the same as in getContentByLocalID: the first read throws and the method
        // returns null.
        LOG.trace(String.format("getContentByServerSpaceContentId started with serverSpaceContentId: %s", serverSpaceContentId));
        Content content = null;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_CONTENT, new String[]{KEY_ID,
                            KEY_NAME, KEY_DESCRIPTION, KEY_IMGURL, KEY_KEYWORDS, KEY_CURRENTVERSION, KEY_APPTYPE, KEY_ORIENTATION,
                            KEY_FULLSCREEN, KEY_WIDTH, KEY_HEIGHT, KEY_ENTRYPOINT, KEY_CATEGORY, KEY_FORCEDOWNLOAD, KEY_PRICE, KEY_RATING,
                            KEY_NOOFRATES, KEY_ANIMATION, KEY_CONTENTSTATUS, KEY_CONTENTID, KEY_CONTENT_TIMESTAMP,
                            KEY_CONTENT_OWNER, KEY_CONTENT_PERMISSION, KEY_IS_NEW_CONTENT, KEY_CONTENT_LABEL, KEY_CONTENT_IS_FAVORITE, KEY_LAST_CHUNK_UPLOADED,
                            KEY_FILE_PATH, KEY_FILE_SIZE, KEY_CONTENT_OWNER_USERNAME, KEY_SPACE_CONTENT_ID}, KEY_SPACE_CONTENT_ID + "=?",
                    new String[]{serverSpaceContentId}, null, null, null, null);
            if (cursor != null)
                cursor.moveToFirst();
            try {
                content = new Content(cursor.getInt(0),
                        cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getString(5), cursor.getString(6),
                        cursor.getString(7), cursor.getString(8), cursor.getString(9),
                        cursor.getString(10), cursor.getString(11), cursor.getString(12),
                        cursor.getString(13), cursor.getString(14), cursor.getString(15),
                        cursor.getString(16), cursor.getString(17), cursor.getString(18),
                        cursor.getString(19), cursor.getString(20), cursor.getString(21),
                        cursor.getString(22), cursor.getString(23), cursor.getString(24),
                        Boolean.parseBoolean(cursor.getString(25)), cursor.getString(26),  cursor.getString(27), cursor.getString(28),
                        cursor.getString(29), cursor.getString(30));
            } catch (Exception e) {
                LOG.warn("getContentByServerSpaceContentId failed", e);
                if (cursor != null) cursor.close();
                db.close();
                return null;
            }
            db.close();
            cursor.close();
            if (content != null) {
                LOG.trace(String.format("getContentByServerSpaceContentId finished with content: %s", content.toString()));
            }
        }
        return content;
    }

    /**
     * Deletes every row carrying this server content id. The links in the relation table go with
     * them only when foreign-key enforcement is on for this connection. Returns the number of rows
     * removed, 0 when none match.
     */
    public int deleteContentById(String contentID) {
        LOG.trace(String.format("deleteContentById started with serverID: %s", contentID));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            value = db.delete(TABLE_CONTENT, KEY_CONTENTID + " = ?", new String[]{contentID});
            LOG.trace(String.format("deleteContentById ended with result: %d", value));
            db.close();
        }
        return value;
    }

    // Deleting single Content
    public int deleteContentByLocalId(int localID) {
        // Deletes one row by local id. The cascade rule for links is the same as in
        // deleteContentById.
        LOG.trace(String.format("deleteContentByLocalId started with localID: %d", localID));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            value = db.delete(TABLE_CONTENT, KEY_ID + " = ?", new String[]{String.valueOf(localID)});
            LOG.trace(String.format("deleteContentByLocalId ended with result: %d", value));
            db.close();
        }
        return value;
    }

    /**
     * Removes every link of the content, whichever spaces it sits in, and leaves the content row
     * itself in place.
     */
    public int deleteRelationByContentId(int contentID) {
        LOG.trace(String.format("deleteRelationByContentId started with contentID: %d", contentID));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            value = db.delete(TABLE_SPACE_CONTENT, KEY_FK_CONTENTID + " = ?", new String[]{String.valueOf(contentID)});
            LOG.trace(String.format("deleteRelationByContentId ended with result: %d", value));
            db.close();
        }
        return value;
    }

    /**
     * Removes every link of the space. Its content rows stay in place but no longer appear in any
     * space-scoped query.
     */
    public int deleteRelationBySpaceId(int spaceID) {
        LOG.trace(String.format("deleteRelationBySpaceId started with spaceID: %d", spaceID));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            value = db.delete(TABLE_SPACE_CONTENT, KEY_FK_SPACEID + " = ?", new String[]{String.valueOf(spaceID)});
            LOG.trace(String.format("deleteRelationBySpaceId ended with result: %d", value));
            db.close();
        }
        return value;
    }

    /**
     * Clears all six tables. Only the relation table count is returned; the others are just
     * logged. If cascades run, the first two deletes may already have emptied the relation table,
     * and then the returned count is 0.
     */
    public int deleteAll() {
        LOG.info("deleting Content Database");
        int c;
        int s;
        int value;
        int threads;
        int users;
        int announcement;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            s = db.delete(TABLE_SPACES, null, null);
            c = db.delete(TABLE_CONTENT, null, null);
            value = db.delete(TABLE_SPACE_CONTENT, null, null);
            threads = db.delete(TABLE_MESSAGE_THREADS, null, null);
            users = db.delete(TABLE_USER, null, null);
            announcement = db.delete(TABLE_ANNOUNCEMENT, null, null);
            db.close();
            LOG.trace(String.format("Deleting content table result:: %d", c));
            LOG.trace(String.format("Deleting space table result:: %d", s));
            LOG.trace(String.format("Deleting spaceContent table result:: %d", value));
            LOG.trace(String.format("Deleting threads table result:: %d", threads));
            LOG.trace(String.format("Deleting users table result:: %d", users));
            LOG.trace(String.format("Deleting announcement table result:: %d", announcement));
        }
        return value;
    }

    /**
     * Matches on the server content id, so every local row with that id is updated. Returns the
     * number of rows changed.
     */
    public int updateContentStatusWithID(String serverId, String contentStatus) {
        LOG.trace(String.format("updateContentStatusWithID started with serverID: %s , and contentStatus: %s", serverId, contentStatus));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_CONTENTSTATUS, contentStatus);
            value = db.update(TABLE_CONTENT, values, KEY_CONTENTID + " =?", new String[]{serverId});
            LOG.trace(String.format("updateContentStatusWithID ended with result: %d", value));
            db.close();
        }
        return value;
    }

    /**
     * Matches on the local id, so at most one row changes.
     */
    public int updateContentStatusWithLocalID(int localId, String contentStatus) {
        LOG.trace(String.format("updateContentStatusWithLocalID started with localID: %d , and contentStatus: %s", localId, contentStatus));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_CONTENTSTATUS, contentStatus);
            value = db.update(TABLE_CONTENT, values, KEY_ID + " =?", new String[]{String.valueOf(localId)});
            LOG.trace(String.format("updateContentStatusWithLocalID ended with result: %d", value));
            db.close();
        }
        return value;
    }

    /**
     * Stores the label as given. The blank-to-default replacement that addContent makes does not
     * happen here.
     */
    public int updateContentLabelWithLocalID(int localId, String contentLabel) {
        LOG.trace(String.format("updateContentLabelWithLocalID started with localID: %d , and contentLabel: %s", localId, contentLabel));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_CONTENT_LABEL, contentLabel);
            value = db.update(TABLE_CONTENT, values, KEY_ID + " =?", new String[]{String.valueOf(localId)});
            LOG.trace(String.format("updateContentLabelWithLocalID ended with result: %d", value));
            db.close();
        }
        return value;
    }

    /**
     * The value is stored as text exactly as passed and read back as a string by every content
     * reader.
     */
    public int updateContentLastChunckWithLocalID(int localId, String lastChunck) {
        LOG.trace(String.format("updateContentLastChunckWithLocalID started with localID: %d , and lastChunck: %s", localId, lastChunck));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_LAST_CHUNK_UPLOADED, lastChunck);
            value = db.update(TABLE_CONTENT, values, KEY_ID + " =?", new String[]{String.valueOf(localId)});
            LOG.trace(String.format("updateContentLabelWithLocalID ended with result: %d", value));
            db.close();
        }
        return value;
    }

    /**
     * Pass "true" for the content to show up in getFavoriteContents. Any other text reads back as
     * false.
     */
    public int updateContentIsFavoriteWithLocalID(int localId, String isFavorite) {
        LOG.trace(String.format("updateContentIsFavoriteWithLocalID started with localID: %d , and isFavorite: %s", localId, isFavorite));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_CONTENT_IS_FAVORITE, isFavorite);
            value = db.update(TABLE_CONTENT, values, KEY_ID + " =?", new String[]{String.valueOf(localId)});
            LOG.trace(String.format("updateContentIsFavoriteWithLocalID ended with result: %d", value));
            db.close();
        }
        return value;
    }

    /**
     * Fills in the server id of a space that was first stored locally.
     */
    public int updateServerSpaceIdByLocalId(int localId, String serverSpaceId) {
        LOG.trace(String.format("updateServerSpaceIdByLocalId started with localID: %d , and serverSpaceID: %s", localId, serverSpaceId));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_SPACE_ID, serverSpaceId);
            value = db.update(TABLE_SPACES, values, KEY_LOCAL_SPACE_ID + " =?", new String[]{String.valueOf(localId)});
            LOG.trace(String.format("updateServerSpaceIdByLocalId ended with result: %d", value));
            db.close();
        }
        return value;
    }

    /**
     * Fills in the server content id of a row that was created locally. The status and timestamp
     * updates keyed on server id can only find the row after this.
     */
    public int updateServerContentIdByLocalId(int localId, String serverContentId) {
        LOG.trace(String.format("updateServerContentIdByLocalId started with localID: %d , and serverContentID: %s", localId, serverContentId));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_CONTENTID, serverContentId);
            value = db.update(TABLE_CONTENT, values, KEY_ID + " =?", new String[]{String.valueOf(localId)});
            LOG.trace(String.format("updateServerContentIdByLocalId ended with result: %d", value));
            db.close();
        }
        return value;
    }

    public int updateContentAnimationIDByLocalID(int localId, String animID) {
        LOG.trace(String.format("updateContentAnimationIDByLocalID started with localID: %d , and animID: %s", localId, animID));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_ANIMATION, animID);
            value = db.update(TABLE_CONTENT, values, KEY_ID + " =?", new String[]{String.valueOf(localId)});
            LOG.trace(String.format("updateContentAnimationIDByLocalID ended with result: %d", value));
            db.close();
        }
        return value;
    }

    /**
     * The rating is kept as text; nothing here parses it.
     */
    public int updateContentRatingByLocalID(int localId, String rating) {
        LOG.trace(String.format("updateContentRatingByLocalID started with localID: %d , and rating: %s", localId, rating));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_RATING, rating);
            value = db.update(TABLE_CONTENT, values, KEY_ID + " =?", new String[]{String.valueOf(localId)});
            LOG.trace(String.format("updateContentRatingByLocalID ended with result: %d", value));
            db.close();
        }
        return value;
    }

    /**
     * getContentByFilePath looks rows up by this value exactly, so the same path string has to be
     * used for both.
     */
    public int updateContentFilePathByLocalId(int localContentID, String filePath) {
        LOG.trace(String.format("updateContentFilePathByLocalId started with localContentID: %d , and filePath: %s", localContentID, filePath));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_FILE_PATH, filePath);
            value = db.update(TABLE_CONTENT, values, KEY_ID + " =?", new String[]{String.valueOf(localContentID)});
            db.close();
            LOG.trace(String.format("updateContentFilePathByLocalId ended with result: %d", value));
        }
        return value;
    }

    /**
     * Writes the content's spaceContentId column, which getContentByServerSpaceContentId searches.
     */
    public int updateSpaceContentIDByLocalId(int localContentID, String spaceContentNo) {
        LOG.trace(String.format("updateSpaceContentIDByLocalId started with localContentID: %d , and spaceContentId: %s", localContentID, spaceContentNo));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_SPACE_CONTENT_ID, spaceContentNo);
            value = db.update(TABLE_CONTENT, values, KEY_ID + " =?", new String[]{String.valueOf(localContentID)});
            db.close();
            LOG.trace(String.format("updateSpaceContentIDByLocalId ended with result: %d", value));
        }
        return value;
    }

    // Gets a list of content that is specific to a certain space
    public List<Content> getContentByParentSpaceID(String spaceID) {
        // Returns content linked to the space with this server id. EXISTS is used instead of a
        // join so each content row appears once even if it is linked twice.
        List<Content> contentList;
        LOG.trace(String.format("getContentByParentSpaceID started with spaceID: %s", spaceID));
        synchronized (DATABASE_NAME) {
            contentList = new ArrayList<Content>();
            // Select All Query
            String selectQuery = "SELECT * FROM " + TABLE_CONTENT + " WHERE EXISTS( SELECT * FROM " + TABLE_SPACE_CONTENT + " WHERE " + TABLE_SPACE_CONTENT + "." + KEY_FK_CONTENTID + " = " + TABLE_CONTENT + "." + KEY_ID + " AND EXISTS ( SELECT * FROM " + TABLE_SPACES + " WHERE " + TABLE_SPACES + "." + KEY_LOCAL_SPACE_ID + " = " + TABLE_SPACE_CONTENT + "." + KEY_FK_SPACEID + " AND " + TABLE_SPACES + "." + KEY_SPACE_ID + " = ?))";

            SQLiteDatabase db = this.getWritableDatabase();

            // String.valueOf turns a null id into the text "null", which then only matches rows
            // holding that text.
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(spaceID)});

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Content content = new Content();
                    // The query is SELECT *, so positions follow the table's creation order: 5 is
                    // applicationType, 6 is orientation and 7 is currentVersion. The readers that
                    // use an explicit projection get these three in a different order.
                    content.setLocalContentId(cursor.getInt(0));
                    content.setName(cursor.getString(1));
                    content.setDescription(cursor.getString(2));
                    content.setImageURL(cursor.getString(3));
                    content.setKeyWords(cursor.getString(4));
                    content.setAppType(cursor.getString(5));
                    content.setOreStringaion(cursor.getString(6));
                    content.setCurrentVersion(cursor.getString(7));
                    content.setFullscreen(cursor.getString(8));
                    content.setWidth(cursor.getString(9));
                    content.setHeight(cursor.getString(10));
                    content.setEntryPoString(cursor.getString(11));
                    content.setCategory(cursor.getString(12));
                    content.setForceDownload(cursor.getString(13));
                    content.setPrice(cursor.getString(14));
                    content.setRating(cursor.getString(15));
                    content.setNoOfRating(cursor.getString(16));
                    content.setAnimation(cursor.getString(17));
                    content.setContentStatus(cursor.getString(18));
                    content.setServerContentID(cursor.getString(19));
                    content.setContentTimeStamp(cursor.getString(20));
                    content.setContentOwner(cursor.getString(21));
                    content.setContentPermission(cursor.getString(22));
                    content.setIsNewContent(cursor.getString(23));
                    content.setContentLabel(cursor.getString(24));
                    content.setFavorite(Boolean.parseBoolean(cursor.getString(25)));
                    content.setLastChunckUploaded(cursor.getString(26));
                    content.setFilePath(cursor.getString(27));
                    content.setFileSize(cursor.getString(28));
                    content.setContentOwnerUserName(cursor.getString(29));
                    content.setSpaceContentID(cursor.getString(30));
                    contentList.add(content);
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();
            if (contentList != null) {
                LOG.trace(String.format("getContentByParentSpaceID ended with contentList: %s", contentList.toString()));
            }
        }
        return contentList;
    }

    // Gets the content of a certain local space, skipping content in error status
    public List<Content> getContentByLocalParentSpaceID(String localSpaceID) {
        // Same as getContentByParentSpaceID, but keyed on the local space id, and content whose
        // status is "error" is left out.
        LOG.trace(String.format("getContentsByLocalParentSpaceId started with localSpaceID: %s", localSpaceID));
        List<Content> finalContentsList;
        synchronized (DATABASE_NAME) {

            List<Content> contentList = new ArrayList<Content>();
            // Select All Query
            String selectQuery = "SELECT * FROM " + TABLE_CONTENT + " WHERE EXISTS( SELECT * FROM " + TABLE_SPACE_CONTENT + " WHERE " + TABLE_SPACE_CONTENT + "." + KEY_FK_CONTENTID + " = " + TABLE_CONTENT + "." + KEY_ID + " AND EXISTS ( SELECT * FROM " + TABLE_SPACES + " WHERE " + TABLE_SPACES + "." + KEY_LOCAL_SPACE_ID + " = " + TABLE_SPACE_CONTENT + "." + KEY_FK_SPACEID + " AND " + TABLE_SPACES + "." + KEY_LOCAL_SPACE_ID + " = ?))";

            SQLiteDatabase db = this.getWritableDatabase();

            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(localSpaceID)});

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Content content = new Content();
                    content.setLocalContentId(cursor.getInt(0));
                    content.setName(cursor.getString(1));
                    content.setDescription(cursor.getString(2));
                    content.setImageURL(cursor.getString(3));
                    content.setKeyWords(cursor.getString(4));
                    content.setAppType(cursor.getString(5));
                    content.setOreStringaion(cursor.getString(6));
                    content.setCurrentVersion(cursor.getString(7));
                    content.setFullscreen(cursor.getString(8));
                    content.setWidth(cursor.getString(9));
                    content.setHeight(cursor.getString(10));
                    content.setEntryPoString(cursor.getString(11));
                    content.setCategory(cursor.getString(12));
                    content.setForceDownload(cursor.getString(13));
                    content.setPrice(cursor.getString(14));
                    content.setRating(cursor.getString(15));
                    content.setNoOfRating(cursor.getString(16));
                    content.setAnimation(cursor.getString(17));
                    content.setContentStatus(cursor.getString(18));
                    content.setServerContentID(cursor.getString(19));
                    content.setContentTimeStamp(cursor.getString(20));
                    content.setContentOwner(cursor.getString(21));
                    content.setContentPermission(cursor.getString(22));
                    content.setIsNewContent(cursor.getString(23));
                    content.setContentLabel(cursor.getString(24));
                    content.setFavorite(Boolean.parseBoolean(cursor.getString(25)));
                    content.setLastChunckUploaded(cursor.getString(26));
                    content.setFilePath(cursor.getString(27));
                    content.setFileSize(cursor.getString(28));
                    content.setContentOwnerUserName(cursor.getString(29));
                    content.setSpaceContentID(cursor.getString(30));
                    contentList.add(content);
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();
            finalContentsList = null;
            if (contentList != null) {
                finalContentsList = new ArrayList<Content>();
                for (int i = 0; i < contentList.size(); i++) {
                    // Compares the trimmed status with "error" exactly, letter case included.
                    // getContentStatus() is dereferenced here, so a linked row with a NULL status
                    // throws.
                    if(!contentList.get(i).getContentStatus().trim().equals("error")) {
                        finalContentsList.add(contentList.get(i));
                    }
                }
                LOG.trace(String.format("getContentByLocalParentSpaceID ended with contentList: %s", finalContentsList.toString()));
            }
        }
        return finalContentsList;
    }

    // Gets the content with the given server ID inside a certain local space
    public Content getContentByServerIDAndLocalSpaceId(String contentServerId, String localSpaceID) {
        // The content-id test sits in the innermost subquery but refers to the outer content row,
        // so it narrows the outer rows just as a top-level condition would. With several matches
        // the last row read is returned; with none, null.
        LOG.trace(String.format("getContentByServerIDAndLocalSpaceId started with contentServerId: %s , and localSpaceId: %s",
                contentServerId, localSpaceID));
        Content content = null;
        synchronized (DATABASE_NAME) {

            // Select All Query
            String selectQuery = "SELECT * FROM " + TABLE_CONTENT + " WHERE EXISTS( SELECT * FROM " + TABLE_SPACE_CONTENT + " WHERE " + TABLE_SPACE_CONTENT + "." + KEY_FK_CONTENTID + " = " + TABLE_CONTENT + "." + KEY_ID + " AND EXISTS ( SELECT * FROM " + TABLE_SPACES + " WHERE " + TABLE_SPACES + "." + KEY_LOCAL_SPACE_ID + " = " + TABLE_SPACE_CONTENT + "." + KEY_FK_SPACEID + " AND " + TABLE_SPACES + "." + KEY_LOCAL_SPACE_ID + " = ? AND " + TABLE_CONTENT + "." + KEY_CONTENTID + " = ?))";

            SQLiteDatabase db = this.getWritableDatabase();

            // Values are bound in placeholder order: the local space id first, then the server
            // content id.
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(localSpaceID), String.valueOf(contentServerId)});

            // looping through all rows, keeping the last one
            if (cursor.moveToFirst()) {
                // Each pass replaces content, so only the last row survives the loop.
                do {
                    content = new Content();
                    content.setLocalContentId(cursor.getInt(0));
                    content.setName(cursor.getString(1));
                    content.setDescription(cursor.getString(2));
                    content.setImageURL(cursor.getString(3));
                    content.setKeyWords(cursor.getString(4));
                    content.setAppType(cursor.getString(5));
                    content.setOreStringaion(cursor.getString(6));
                    content.setCurrentVersion(cursor.getString(7));
                    content.setFullscreen(cursor.getString(8));
                    content.setWidth(cursor.getString(9));
                    content.setHeight(cursor.getString(10));
                    content.setEntryPoString(cursor.getString(11));
                    content.setCategory(cursor.getString(12));
                    content.setForceDownload(cursor.getString(13));
                    content.setPrice(cursor.getString(14));
                    content.setRating(cursor.getString(15));
                    content.setNoOfRating(cursor.getString(16));
                    content.setAnimation(cursor.getString(17));
                    content.setContentStatus(cursor.getString(18));
                    content.setServerContentID(cursor.getString(19));
                    content.setContentTimeStamp(cursor.getString(20));
                    content.setContentOwner(cursor.getString(21));
                    content.setContentPermission(cursor.getString(22));
                    content.setIsNewContent(cursor.getString(23));
                    content.setContentLabel(cursor.getString(24));
                    content.setFavorite(Boolean.parseBoolean(cursor.getString(25)));
                    content.setLastChunckUploaded(cursor.getString(26));
                    content.setFilePath(cursor.getString(27));
                    content.setFileSize(cursor.getString(28));
                    content.setContentOwnerUserName(cursor.getString(29));
                    content.setSpaceContentID(cursor.getString(30));
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();
            if (content != null) {
                LOG.trace(String.format("getContentByServerIDAndLocalSpaceId ended with content: %s", content.toString()));
            }
        }
        return content;
    }

    // Gets the space that holds a certain local content
    public Space getContentParentSpace(String localContentId) {
        // Returns the space holding the given local content; with several links only the first row
        // counts. Returns null when the content has no link.
        LOG.trace(String.format("getContentParentSpace started with localContentID: %s", localContentId));
        Space space = null;
        synchronized (DATABASE_NAME) {

            // Select All Query
            String selectQuery = "SELECT * FROM " + TABLE_SPACES + " WHERE EXISTS( SELECT * FROM " + TABLE_SPACE_CONTENT + " WHERE " + TABLE_SPACE_CONTENT + "." + KEY_FK_SPACEID + " = " + TABLE_SPACES + "." + KEY_LOCAL_SPACE_ID + " AND EXISTS ( SELECT * FROM " + TABLE_CONTENT + " WHERE " + TABLE_CONTENT + "." + KEY_ID + " = " + TABLE_SPACE_CONTENT + "." + KEY_FK_CONTENTID + " AND " + TABLE_CONTENT + "." + KEY_ID + " = ?))";

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(localContentId)});

            // Only the first seventeen columns are copied. Type, status, the counters and the two
            // flags keep the Space defaults.
            if (cursor != null && cursor.moveToFirst()) {
                space = new Space();
                space.setLocalSpaceId(cursor.getInt(0));
                space.setServerSpaceId(cursor.getString(1));
                space.setName(cursor.getString(2));
                space.setSize(cursor.getString(3));
                space.setParentId(cursor.getString(4));
                space.setSpaceTimeStamp(cursor.getString(5));
                space.setSpaceUUID(cursor.getString(6));
                space.setDownloadAutomatically(cursor.getString(7));
                space.setLocalParentSpaceId(cursor.getString(8));
                space.setSpacePermission(cursor.getString(9));
                space.setFavorite(Boolean.valueOf(cursor.getString(10)));
                space.setSpaceLabel(cursor.getString(11));
                space.setSpaceOwner(cursor.getString(12));
                space.setShared(Boolean.valueOf(cursor.getString(13)));
                space.setSpaceOwnerUsername(cursor.getString(14));
                space.setImageURL(cursor.getString(15));
                space.setObjective(cursor.getString(16));
            }

            cursor.close();
            db.close();

            if (space != null) {
                LOG.trace(String.format("getContentParentSpace ended with space: %s", space.toString()));
            }
        }
        return space;
    }

    // Gets the distinct content labels of a certain local space
    public List<String> getContentLabelsByLocalSpaceId(String localSpaceID) {
        // Returns the distinct content labels in a local space. SQL DISTINCT works on raw values,
        // so the list is de-duplicated again after trimming. NULL and the text "null" are dropped,
        // and a blank label is reported as Content.DEFAULT_LABEL. For example, " Math", "Math ",
        // "" and NULL give ["Math", DEFAULT_LABEL].
        LOG.trace(String.format("getContentLabelsByLocalSpaceId started with localSpaceID: %s", localSpaceID));
        List<String> filteredLabels;
        synchronized (DATABASE_NAME) {
            List<String> labels = new ArrayList<String>();
            // Select All Query
            String selectQuery = "SELECT DISTINCT " + KEY_CONTENT_LABEL + " FROM " + TABLE_CONTENT + " WHERE EXISTS( SELECT * FROM " + TABLE_SPACE_CONTENT + " WHERE " + TABLE_SPACE_CONTENT + "." + KEY_FK_CONTENTID + " = " + TABLE_CONTENT + "." + KEY_ID + " AND EXISTS ( SELECT * FROM " + TABLE_SPACES + " WHERE " + TABLE_SPACES + "." + KEY_LOCAL_SPACE_ID + " = " + TABLE_SPACE_CONTENT + "." + KEY_FK_SPACEID + " AND " + TABLE_SPACES + "." + KEY_LOCAL_SPACE_ID + " = ?))";

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(localSpaceID)});

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    labels.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            filteredLabels = new ArrayList<String>();
            if (labels != null) {
                for (int i = 0; i < labels.size(); i++) {
                    if(labels.get(i) != null && !labels.get(i).equals("null")){
                        if (!filteredLabels.contains(labels.get(i).trim())) {
                            filteredLabels.add(labels.get(i).trim());
                        }
                        // The blank entry was just added as the trimmed "", so indexOf finds it
                        // and it is replaced in place.
                        if(labels.get(i).trim().isEmpty()){
                            filteredLabels.set(filteredLabels.indexOf(labels.get(i).trim()), Content.DEFAULT_LABEL);
                        }
                    }
                }
                LOG.trace(String.format("getContentLabelsByLocalSpaceId ended with labels: %s", filteredLabels.toString()));
            }
        }
        return filteredLabels;
    }

    // Gets the distinct labels of favorite content in a certain local space
    public List<String> getFavContentLabelsByLocalSpaceId(String localSpaceID) {
        // Returns the labels of favorite content in a local space. Blank labels become
        // Content.DEFAULT_LABEL in place. There is no trim-based de-duplication here, so " Math"
        // and "Math" both stay.
        LOG.trace(String.format("getFavContentLabelsByLocalSpaceId started with localSpaceID: %s", localSpaceID));
        List<String> labels;
        synchronized (DATABASE_NAME) {
            labels = new ArrayList<String>();
            // Select All Query
            String selectQuery = "SELECT DISTINCT " + KEY_CONTENT_LABEL + " FROM " + TABLE_CONTENT + " WHERE EXISTS( SELECT * FROM " + TABLE_SPACE_CONTENT + " WHERE " + TABLE_SPACE_CONTENT + "." + KEY_FK_CONTENTID + " = " + TABLE_CONTENT + "." + KEY_ID + " AND " + TABLE_CONTENT + "." + KEY_CONTENT_IS_FAVORITE + " = 'true' AND EXISTS ( SELECT * FROM " + TABLE_SPACES + " WHERE " + TABLE_SPACES + "." + KEY_LOCAL_SPACE_ID + " = " + TABLE_SPACE_CONTENT + "." + KEY_FK_SPACEID + " AND " + TABLE_SPACES + "." + KEY_LOCAL_SPACE_ID + " = ?))";

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(localSpaceID)});

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    labels.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            if (labels != null) {
                for (int i = 0; i < labels.size(); i++) {
                    if(labels.get(i) != null && !labels.get(i).equals("null")){
                        if(labels.get(i).trim().isEmpty()){
                            labels.set(i, Content.DEFAULT_LABEL);
                        }
                    }else{
                        labels.remove(i);
                        i--;
                    }
                }
                LOG.trace(String.format("getFavContentLabelsByLocalSpaceId ended with contentList: %s", labels.toString()));
            }
        }
        return labels;
    }

    // Gets the distinct content labels of the spaces the user owns
    public List<String> getContentLabelsForOwnerSpaces() {
        // Same filtering as getContentLabelsByLocalSpaceId, across every space whose permission
        // equals Permissions.OWNER.
        LOG.trace(String.format("getContentLabelsForOwnerSpaces started"));
        List<String> filteredLabels;
        synchronized (DATABASE_NAME) {
            List<String> labels = new ArrayList<String>();
            // Select All Query
            String selectQuery = "SELECT DISTINCT " + KEY_CONTENT_LABEL + " FROM " + TABLE_CONTENT + " WHERE EXISTS( SELECT * FROM " + TABLE_SPACE_CONTENT + " WHERE " + TABLE_SPACE_CONTENT + "." + KEY_FK_CONTENTID + " = " + TABLE_CONTENT + "." + KEY_ID + " AND EXISTS ( SELECT * FROM " + TABLE_SPACES + " WHERE " + TABLE_SPACES + "." + KEY_LOCAL_SPACE_ID + " = " + TABLE_SPACE_CONTENT + "." + KEY_FK_SPACEID + " AND " + TABLE_SPACES + "." + KEY_SPACE_PERMISSION + " = " + Permissions.OWNER + "))";

            SQLiteDatabase db = this.getWritableDatabase();
            // Permissions.OWNER is spliced in as a bare literal. The permission column has TEXT
            // affinity, so SQLite compares the literal as text against the stored value.
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    labels.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            filteredLabels = new ArrayList<String>();
            if (labels != null) {
                for (int i = 0; i < labels.size(); i++) {
                    if(labels.get(i) != null && !labels.get(i).equals("null")){
                        if (!filteredLabels.contains(labels.get(i).trim())) {
                            filteredLabels.add(labels.get(i).trim());
                        }
                        if(labels.get(i).trim().isEmpty()){
                            filteredLabels.set(filteredLabels.indexOf(labels.get(i).trim()), Content.DEFAULT_LABEL);
                        }
                    }
                }
                LOG.trace(String.format("getContentLabelsForOwnerSpaces ended with labels: %s", filteredLabels.toString()));
            }
        }
        return filteredLabels;
    }

    // Gets the distinct content labels of the spaces the user collaborates on
    public List<String> getContentLabelsForCollaboratorSpaces() {
        // Same as the owner version, for spaces whose permission equals Permissions.COLLABORATOR.
        LOG.trace(String.format("getContentLabelsForCollaboratorSpaces started"));
        List<String> filteredLabels;
        synchronized (DATABASE_NAME) {
            List<String> labels = new ArrayList<String>();
            // Select All Query
            String selectQuery = "SELECT DISTINCT " + KEY_CONTENT_LABEL + " FROM " + TABLE_CONTENT + " WHERE EXISTS( SELECT * FROM " + TABLE_SPACE_CONTENT + " WHERE " + TABLE_SPACE_CONTENT + "." + KEY_FK_CONTENTID + " = " + TABLE_CONTENT + "." + KEY_ID + " AND EXISTS ( SELECT * FROM " + TABLE_SPACES + " WHERE " + TABLE_SPACES + "." + KEY_LOCAL_SPACE_ID + " = " + TABLE_SPACE_CONTENT + "." + KEY_FK_SPACEID + " AND " + TABLE_SPACES + "." + KEY_SPACE_PERMISSION + " = " + Permissions.COLLABORATOR + "))";

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    labels.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            filteredLabels = new ArrayList<String>();
            if (labels != null) {
                for (int i = 0; i < labels.size(); i++) {
                    if(labels.get(i) != null && !labels.get(i).equals("null")){
                        if (!filteredLabels.contains(labels.get(i).trim())) {
                            filteredLabels.add(labels.get(i).trim());
                        }
                        if(labels.get(i).trim().isEmpty()){
                            filteredLabels.set(filteredLabels.indexOf(labels.get(i).trim()), Content.DEFAULT_LABEL);
                        }
                    }
                }
                LOG.trace(String.format("getContentLabelsForCollaboratorSpaces ended with labels: %s", filteredLabels.toString()));
            }
        }
        return filteredLabels;
    }

    // Gets a list of favorite content
    public List<Content> getFavoriteContents() {
        // Returns content whose favorite column holds exactly "true", in no guaranteed order.
        LOG.trace(String.format("getFavoriteContents started"));
        List<Content> contentList;
        synchronized (DATABASE_NAME) {
            contentList = new ArrayList<Content>();
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.query(TABLE_CONTENT, new String[]{KEY_ID,
                            KEY_NAME, KEY_DESCRIPTION, KEY_IMGURL, KEY_KEYWORDS, KEY_CURRENTVERSION, KEY_APPTYPE, KEY_ORIENTATION,
                            KEY_FULLSCREEN, KEY_WIDTH, KEY_HEIGHT, KEY_ENTRYPOINT, KEY_CATEGORY, KEY_FORCEDOWNLOAD, KEY_PRICE, KEY_RATING,
                            KEY_NOOFRATES, KEY_ANIMATION, KEY_CONTENTSTATUS, KEY_CONTENTID, KEY_CONTENT_TIMESTAMP,
                            KEY_CONTENT_OWNER, KEY_CONTENT_PERMISSION, KEY_IS_NEW_CONTENT, KEY_CONTENT_LABEL, KEY_CONTENT_IS_FAVORITE, KEY_LAST_CHUNK_UPLOADED,
                            KEY_FILE_PATH, KEY_FILE_SIZE, KEY_CONTENT_OWNER_USERNAME, KEY_SPACE_CONTENT_ID}, KEY_CONTENT_IS_FAVORITE + "=?",
                    new String[]{"true"}, null, null, null, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Content content = new Content();
                    content.setLocalContentId(cursor.getInt(0));
                    content.setName(cursor.getString(1));
                    content.setDescription(cursor.getString(2));
                    content.setImageURL(cursor.getString(3));
                    content.setKeyWords(cursor.getString(4));
                    // This query uses an explicit projection. Index 5 is currentVersion, 6 is
                    // applicationType and 7 is orientation, unlike the SELECT * readers, which see
                    // the creation order.
                    content.setCurrentVersion(cursor.getString(5));
                    content.setAppType(cursor.getString(6));
                    content.setOreStringaion(cursor.getString(7));
                    content.setFullscreen(cursor.getString(8));
                    content.setWidth(cursor.getString(9));
                    content.setHeight(cursor.getString(10));
                    content.setEntryPoString(cursor.getString(11));
                    content.setCategory(cursor.getString(12));
                    content.setForceDownload(cursor.getString(13));
                    content.setPrice(cursor.getString(14));
                    content.setRating(cursor.getString(15));
                    content.setNoOfRating(cursor.getString(16));
                    content.setAnimation(cursor.getString(17));
                    content.setContentStatus(cursor.getString(18));
                    content.setServerContentID(cursor.getString(19));
                    content.setContentTimeStamp(cursor.getString(20));
                    content.setContentOwner(cursor.getString(21));
                    content.setContentPermission(cursor.getString(22));
                    content.setIsNewContent(cursor.getString(23));
                    content.setContentLabel(cursor.getString(24));
                    content.setFavorite(Boolean.parseBoolean(cursor.getString(25)));
                    content.setLastChunckUploaded(cursor.getString(26));
                    content.setFilePath(cursor.getString(27));
                    content.setFileSize(cursor.getString(28));
                    content.setContentOwnerUserName(cursor.getString(29));
                    content.setSpaceContentID(cursor.getString(30));
                    contentList.add(content);
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();
            if (contentList != null) {
                LOG.trace(String.format("getFavoriteContents ended with contentList: %s", contentList.toString()));
            }
        }
        return contentList;
    }

    // Gets a list of content with owner permission
    public List<Content> getMyContent() {
        // Returns content whose permission column holds exactly the text "1"; no other value
        // matches.
        LOG.trace(String.format("getMyContent started"));
        List<Content> contentList;
        synchronized (DATABASE_NAME) {
            contentList = new ArrayList<Content>();
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.query(TABLE_CONTENT, new String[]{KEY_ID,
                            KEY_NAME, KEY_DESCRIPTION, KEY_IMGURL, KEY_KEYWORDS, KEY_CURRENTVERSION, KEY_APPTYPE, KEY_ORIENTATION,
                            KEY_FULLSCREEN, KEY_WIDTH, KEY_HEIGHT, KEY_ENTRYPOINT, KEY_CATEGORY, KEY_FORCEDOWNLOAD, KEY_PRICE, KEY_RATING,
                            KEY_NOOFRATES, KEY_ANIMATION, KEY_CONTENTSTATUS, KEY_CONTENTID, KEY_CONTENT_TIMESTAMP,
                            KEY_CONTENT_OWNER, KEY_CONTENT_PERMISSION, KEY_IS_NEW_CONTENT, KEY_CONTENT_LABEL, KEY_CONTENT_IS_FAVORITE, KEY_LAST_CHUNK_UPLOADED,
                            KEY_FILE_PATH, KEY_FILE_SIZE, KEY_CONTENT_OWNER_USERNAME, KEY_SPACE_CONTENT_ID}, KEY_CONTENT_PERMISSION + "=?",
                    new String[]{"1"}, null, null, null, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Content content = new Content();
                    content.setLocalContentId(cursor.getInt(0));
                    content.setName(cursor.getString(1));
                    content.setDescription(cursor.getString(2));
                    content.setImageURL(cursor.getString(3));
                    content.setKeyWords(cursor.getString(4));
                    content.setCurrentVersion(cursor.getString(5));
                    content.setAppType(cursor.getString(6));
                    content.setOreStringaion(cursor.getString(7));
                    content.setFullscreen(cursor.getString(8));
                    content.setWidth(cursor.getString(9));
                    content.setHeight(cursor.getString(10));
                    content.setEntryPoString(cursor.getString(11));
                    content.setCategory(cursor.getString(12));
                    content.setForceDownload(cursor.getString(13));
                    content.setPrice(cursor.getString(14));
                    content.setRating(cursor.getString(15));
                    content.setNoOfRating(cursor.getString(16));
                    content.setAnimation(cursor.getString(17));
                    content.setContentStatus(cursor.getString(18));
                    content.setServerContentID(cursor.getString(19));
                    content.setContentTimeStamp(cursor.getString(20));
                    content.setContentOwner(cursor.getString(21));
                    content.setContentPermission(cursor.getString(22));
                    content.setIsNewContent(cursor.getString(23));
                    content.setContentLabel(cursor.getString(24));
                    content.setFavorite(Boolean.parseBoolean(cursor.getString(25)));
                    content.setLastChunckUploaded(cursor.getString(26));
                    content.setFilePath(cursor.getString(27));
                    content.setFileSize(cursor.getString(28));
                    content.setContentOwnerUserName(cursor.getString(29));
                    content.setSpaceContentID(cursor.getString(30));
                    contentList.add(content);
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();
            if (contentList != null) {
                LOG.trace(String.format("getMyContent ended with contentList: %s", contentList.toString()));
            }
        }
        return contentList;
    }

    // Moves a content to another local space
    public int moveContentByLocalID(int contentID, int parentSpaceID) {
        // Rewrites the space key on every link of the content, so content linked to several spaces
        // ends up with all its links pointing at parentSpaceID. Returns the number of links
        // changed. A result of 0 means the content had no link, and no new link is created.
        LOG.trace(String.format("moveContentByLocalID started with localID: %d , and parentSpaceID: %d", contentID, parentSpaceID));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_FK_SPACEID, parentSpaceID);
            value = db.update(TABLE_SPACE_CONTENT, values, KEY_FK_CONTENTID + " =?", new String[]{String.valueOf(contentID)});
            db.close();
            LOG.trace(String.format("moveContentByLocalID ended with result: %d", value));
        }
        return value;
    }

    // Getting single Content by content status
    public Content getContentByContentStatus(String contentStatus) {
        // Returns the first content with the given status. There is no ORDER BY, so which row
        // comes first is unspecified. Returns null when nothing matches.
        LOG.trace(String.format("getContentByContentStatus started with contentStatus: %s", contentStatus));
        Content content = null;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_CONTENT, new String[]{KEY_ID,
                            KEY_NAME, KEY_DESCRIPTION, KEY_IMGURL, KEY_KEYWORDS, KEY_CURRENTVERSION, KEY_APPTYPE, KEY_ORIENTATION,
                            KEY_FULLSCREEN, KEY_WIDTH, KEY_HEIGHT, KEY_ENTRYPOINT, KEY_CATEGORY, KEY_FORCEDOWNLOAD, KEY_PRICE, KEY_RATING,
                            KEY_NOOFRATES, KEY_ANIMATION, KEY_CONTENTSTATUS, KEY_CONTENTID, KEY_CONTENT_TIMESTAMP,
                            KEY_CONTENT_OWNER, KEY_CONTENT_PERMISSION, KEY_IS_NEW_CONTENT, KEY_CONTENT_LABEL, KEY_CONTENT_IS_FAVORITE, KEY_LAST_CHUNK_UPLOADED,
                            KEY_FILE_PATH, KEY_FILE_SIZE, KEY_CONTENT_OWNER_USERNAME, KEY_SPACE_CONTENT_ID}, KEY_CONTENTSTATUS + "=?",
                    new String[]{contentStatus}, null, null, null, null);
            if (cursor != null)
                cursor.moveToFirst();
            try {
                content = new Content(cursor.getInt(0),
                        cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getString(5), cursor.getString(6),
                        cursor.getString(7), cursor.getString(8), cursor.getString(9),
                        cursor.getString(10), cursor.getString(11), cursor.getString(12),
                        cursor.getString(13), cursor.getString(14), cursor.getString(15),
                        cursor.getString(16), cursor.getString(17), cursor.getString(18),
                        cursor.getString(19), cursor.getString(20), cursor.getString(21),
                        cursor.getString(22), cursor.getString(23), cursor.getString(24),
                        Boolean.parseBoolean(cursor.getString(25)), cursor.getString(26), cursor.getString(27),
                        cursor.getString(28), cursor.getString(29), cursor.getString(30));
            } catch (Exception e) {
                LOG.warn("getContentByContentStatus failed", e);
                if (cursor != null) cursor.close();
                db.close();
                return null;
            }
            db.close();
            cursor.close();
            if (content != null) {
                LOG.trace(String.format("getContentByContentStatus ended with content: %s", content.toString()));
            }
        }
        return content;
    }

    // Getting single Content by file path
    public Content getContentByFilePath(String filePath) {
        // Looks a row up by exact file path. Returns null when nothing matches.
        LOG.trace(String.format("getContentByFilePath started with filePath: %s", filePath));
        Content content = null;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_CONTENT, new String[]{KEY_ID,
                            KEY_NAME, KEY_DESCRIPTION, KEY_IMGURL, KEY_KEYWORDS, KEY_CURRENTVERSION, KEY_APPTYPE, KEY_ORIENTATION,
                            KEY_FULLSCREEN, KEY_WIDTH, KEY_HEIGHT, KEY_ENTRYPOINT, KEY_CATEGORY, KEY_FORCEDOWNLOAD, KEY_PRICE, KEY_RATING,
                            KEY_NOOFRATES, KEY_ANIMATION, KEY_CONTENTSTATUS, KEY_CONTENTID, KEY_CONTENT_TIMESTAMP,
                            KEY_CONTENT_OWNER, KEY_CONTENT_PERMISSION, KEY_IS_NEW_CONTENT, KEY_CONTENT_LABEL, KEY_CONTENT_IS_FAVORITE, KEY_LAST_CHUNK_UPLOADED,
                            KEY_FILE_PATH, KEY_FILE_SIZE, KEY_CONTENT_OWNER_USERNAME, KEY_SPACE_CONTENT_ID}, KEY_FILE_PATH + "=?",
                    new String[]{filePath}, null, null, null, null);
            if (cursor != null)
                cursor.moveToFirst();
            try {
                content = new Content(cursor.getInt(0),
                        cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getString(5), cursor.getString(6),
                        cursor.getString(7), cursor.getString(8), cursor.getString(9),
                        cursor.getString(10), cursor.getString(11), cursor.getString(12),
                        cursor.getString(13), cursor.getString(14), cursor.getString(15),
                        cursor.getString(16), cursor.getString(17), cursor.getString(18),
                        cursor.getString(19), cursor.getString(20), cursor.getString(21),
                        cursor.getString(22), cursor.getString(23), cursor.getString(24),
                        Boolean.parseBoolean(cursor.getString(25)), cursor.getString(26), cursor.getString(27),
                        cursor.getString(28), cursor.getString(29), cursor.getString(30));
            } catch (Exception e) {
                LOG.warn("getContentByFilePath failed", e);
                if (cursor != null) cursor.close();
                db.close();
                return null;
            }
            db.close();
            cursor.close();
            if (content != null) {
                LOG.trace(String.format("getContentByFilePath ended with content: %s", content.toString()));
            }
        }
        return content;
    }

    /*
     * Adds a space to the database. An empty label is replaced by "General"
     * and the notification counters start at zero.
     */

    public long addSpace(Space space) {
        // Returns the new local space id, or -1 when the insert fails.
        LOG.trace(String.format("Saving Space: %s", space.getName()));
        long result;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();

            // A whitespace-only label becomes "General", and the caller's Space is changed too. A
            // null label stays NULL.
            if (space.getSpaceLabel() != null && space.getSpaceLabel().trim().isEmpty()) {
                space.setSpaceLabel("General");
            }

            ContentValues values = new ContentValues();
            values.put(KEY_SPACE_ID, space.getServerSpaceId());
            values.put(KEY_SPACE_NAME, space.getName());
            values.put(KEY_SPACE_SIZE, space.getSize());
            values.put(KEY_PARENT_SPACE_ID, space.getParentId());
            values.put(KEY_SPACE_TIMESTAMP, space.getSpaceTimeStamp());
            values.put(KEY_SPACE_UUID, space.getSpaceUUID());
            // downloadAutomatically is stored in the spaceFlag column.
            values.put(KEY_MYSPACE_FLAG, space.getDownloadAutomatically());
            values.put(KEY_LOCAL_PARENT_SPACE_ID, space.getLocalParentSpaceId());
            values.put(KEY_SPACE_PERMISSION, space.getSpacePermission());
            values.put(KEY_IS_FAVORITE, String.valueOf(space.isFavorite()));
            values.put(KEY_SPACE_LABEL, space.getSpaceLabel());
            values.put(KEY_SPACE_OWNER, space.getSpaceOwner());
            values.put(KEY_IS_SHARED, String.valueOf(space.isShared()));
            values.put(KEY_SPACE_OWNER_USERNAME, space.getSpaceOwnerUsername());
            values.put(KEY_SPACE_IMAGE_URL, space.getImageURL());
            values.put(KEY_SPACE_OBJECTIVE, space.getObjective());
            values.put(KEY_SPACE_TYPE, space.getSpaceType());
            values.put(KEY_IS_NEW_SPACE, String.valueOf(space.isNewSpace()));
            values.put(KEY_SPACE_STATUS, space.getSpaceStatus());
            // The counters start at 0 rather than NULL, because the list readers parse them with
            // Integer.valueOf.
            values.put(KEY_SPACE_COMMENTS_NO, 0);
            values.put(KEY_SPACE_CONTENT_NO, 0);
            values.put(KEY_SPACE_QUIZ_NO, 0);
            values.put(KEY_SPACE_ANNOUNCEMENTS_NO, 0);
            // Both flags are stored as "true" or "false" text.
            values.put(KEY_ENABLE_PUSH_NOTIF, String.valueOf(space.isEnablePushNotif()));
            values.put(KEY_DOWNLOAD_CONTENT, String.valueOf(space.isDownloadContent()));

            // Inserting Row

            result = db.insert(TABLE_SPACES, null, values);
            db.close(); // Closing database connection
        }
        LOG.trace(String.format("finished Saving Space with result: %d", result));
        return result;
    }

    /*
     * Deletes the space with the given server space ID.
     */
    public int deleteSpace(String spaceID) {
        // Deletes by server space id. Child spaces stay, and the links to content cascade only
        // when foreign keys are enforced.
        LOG.trace(String.format("deleteSpace started with serverSpaceID: %s", spaceID));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            value = db.delete(TABLE_SPACES, KEY_SPACE_ID + " = ?", new String[]{String.valueOf(spaceID)});
            db.close();
            LOG.trace(String.format("deleteSpace ended with result: %d", value));
        }
        return value;
    }

    public int deleteSpaceByLocalId(int localSpaceID) {
        LOG.trace(String.format("deleteSpaceByLocalId started with localSpaceID: %d", localSpaceID));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            // localSpaceID is an int, so the quoted value holds only digits. The INTEGER primary
            // key converts the quoted text to a number before comparing.
            value = db.delete(TABLE_SPACES, KEY_LOCAL_SPACE_ID + " = '" + localSpaceID + "'", null);
            db.close();
            LOG.trace(String.format("deleteSpaceByLocalId ended with result: %d", value));
        }
        return value;
    }

    /*
     * Moves a space, identified by its server ID, under a new server parent space ID.
     */
    public int moveSpace(String spaceId, String parentSpaceId) {
        // Changes only the server parent id; localParentSpaceId is left as it was.
        LOG.trace(String.format("moveSpace started with serverSpaceID: %s , and parentSpaceID: %s", spaceId, parentSpaceId));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_PARENT_SPACE_ID, parentSpaceId);
            value = db.update(TABLE_SPACES, values, KEY_SPACE_ID + " = ?", new String[]{spaceId});
            db.close();
            LOG.trace(String.format("moveSpace: %s ended with result: %d", spaceId, value));
        }
        return value;
    }

    /**
     * Finds the space by local id and stores a server parent id. localParentSpaceId is left as it
     * was.
     */
    public int moveSpaceByLocalID(int spaceId, String serverParentSpaceId) {
        LOG.trace(String.format("moveSpaceByLocalID started with localSpaceID: %d , and serverparentSpaceID: %s", spaceId, serverParentSpaceId));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_PARENT_SPACE_ID, serverParentSpaceId);
            value = db.update(TABLE_SPACES, values, KEY_LOCAL_SPACE_ID + " = ?", new String[]{String.valueOf(spaceId)});
            db.close();
            LOG.trace(String.format("moveSpaceByLocalID: %d ended with result: %d", spaceId, value));
        }
        return value;
    }

    /**
     * Changes only localParentSpaceId, which getSpacesByLocalParentId and the my-spaces and shared
     * label queries read.
     */
    public int moveSpaceByLocalIdAndLocalParent(int spaceId, String localParentSpaceId) {
        LOG.trace(String.format("moveSpaceByLocalIdAndLocalParent started with localSpaceID: %d , and localParentSpaceId: %s", spaceId, localParentSpaceId));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_LOCAL_PARENT_SPACE_ID, localParentSpaceId);
            value = db.update(TABLE_SPACES, values, KEY_LOCAL_SPACE_ID + " = ?", new String[]{String.valueOf(spaceId)});
            db.close();
            LOG.trace(String.format("moveSpaceByLocalIdAndLocalParent ended with result: %d", value));
        }
        return value;
    }

    /*
     * Code to get the list of spaces linked to a space. The only parameter
     * is the parent space id. This is getting the parent by looking at the
     * parentSpaceId in space table.
     */
    public List<Space> getSpacesByParentId(String parentSpaceId) {
        // Finds children through the server parent id. Returns an empty list when none match.
        LOG.trace(String.format("getSpacesByParentId started with serverParentSpaceId: %s", parentSpaceId));
        List<Space> spacesList;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getReadableDatabase();
            spacesList = new ArrayList<Space>();
            // query the space table
            Cursor cursor = db.query(TABLE_SPACES, new String[]{KEY_LOCAL_SPACE_ID,
                            KEY_SPACE_ID, KEY_SPACE_NAME, KEY_SPACE_SIZE, KEY_PARENT_SPACE_ID, KEY_SPACE_TIMESTAMP,
                            KEY_SPACE_UUID, KEY_MYSPACE_FLAG, KEY_LOCAL_PARENT_SPACE_ID, KEY_SPACE_PERMISSION,
                            KEY_IS_FAVORITE, KEY_SPACE_LABEL, KEY_SPACE_OWNER, KEY_IS_SHARED, KEY_SPACE_OWNER_USERNAME,
                            KEY_SPACE_IMAGE_URL, KEY_SPACE_OBJECTIVE, KEY_SPACE_TYPE, KEY_IS_NEW_SPACE, KEY_SPACE_STATUS,
                            KEY_SPACE_COMMENTS_NO, KEY_SPACE_CONTENT_NO, KEY_SPACE_QUIZ_NO, KEY_ENABLE_PUSH_NOTIF, KEY_DOWNLOAD_CONTENT,
                            KEY_SPACE_ANNOUNCEMENTS_NO}, KEY_PARENT_SPACE_ID + "=?",
                    new String[]{parentSpaceId}, null, null, null, null);

            // looping through all rows and adding to list
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Space space = new Space();
                    space.setLocalSpaceId(cursor.getInt(0));
                    space.setServerSpaceId(cursor.getString(1));
                    space.setName(cursor.getString(2));
                    space.setSize(cursor.getString(3));
                    space.setParentId(cursor.getString(4));
                    space.setSpaceTimeStamp(cursor.getString(5));
                    space.setSpaceUUID(cursor.getString(6));
                    space.setDownloadAutomatically(cursor.getString(7));
                    space.setLocalParentSpaceId(cursor.getString(8));
                    space.setSpacePermission(cursor.getString(9));
                    space.setFavorite(Boolean.valueOf(cursor.getString(10)));
                    space.setSpaceLabel(cursor.getString(11));
                    space.setSpaceOwner(cursor.getString(12));
                    space.setShared(Boolean.valueOf(cursor.getString(13)));
                    space.setSpaceOwnerUsername(cursor.getString(14));
                    space.setImageURL(cursor.getString(15));
                    space.setObjective(cursor.getString(16));
                    space.setSpaceType(cursor.getInt(17));
                    space.setNewSpace(Boolean.valueOf(cursor.getString(18)));
                    space.setSpaceStatus(cursor.getInt(19));
                    // Integer.valueOf throws NumberFormatException on a NULL counter. These
                    // readers rely on the zero defaults that addSpace and the migrations provide.
                    space.setCommentsNotificationNumber(Integer.valueOf(cursor.getString(20)));
                    space.setContentsNotificationNumber(Integer.valueOf(cursor.getString(21)));
                    space.setQuizNotificationNumber(Integer.valueOf(cursor.getString(22)));
                    space.setEnablePushNotif(Boolean.valueOf(cursor.getString(23)));
                    space.setDownloadContent(Boolean.valueOf(cursor.getString(24)));
                    space.setAnnouncementsNotificationNumber(Integer.valueOf(cursor.getString(25)));
                    spacesList.add(space);
                } while (cursor.moveToNext());
            }
            db.close();
            cursor.close();

            if (spacesList != null) {
                LOG.trace(String.format("getSpacesByParentId ended with spacesList: %s", spacesList.toString()));
            }
        }
        return spacesList;
    }

    /**
     * Finds children through localParentSpaceId. Returns an empty list when none match.
     */
    public List<Space> getSpacesByLocalParentId(String localParentSpaceId) {
        LOG.trace(String.format("getSpacesByLocalParentId started with localParentSpaceId: %s", localParentSpaceId));
        List<Space> spacesList;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getReadableDatabase();
            spacesList = new ArrayList<Space>();
            // Select All Query
            Cursor cursor = db.query(TABLE_SPACES, new String[]{KEY_LOCAL_SPACE_ID,
                            KEY_SPACE_ID, KEY_SPACE_NAME, KEY_SPACE_SIZE, KEY_PARENT_SPACE_ID, KEY_SPACE_TIMESTAMP,
                            KEY_SPACE_UUID, KEY_MYSPACE_FLAG, KEY_LOCAL_PARENT_SPACE_ID, KEY_SPACE_PERMISSION,
                            KEY_IS_FAVORITE, KEY_SPACE_LABEL, KEY_SPACE_OWNER, KEY_IS_SHARED, KEY_SPACE_OWNER_USERNAME,
                            KEY_SPACE_IMAGE_URL, KEY_SPACE_OBJECTIVE, KEY_SPACE_TYPE, KEY_IS_NEW_SPACE, KEY_SPACE_STATUS,
                            KEY_SPACE_COMMENTS_NO, KEY_SPACE_CONTENT_NO, KEY_SPACE_QUIZ_NO, KEY_ENABLE_PUSH_NOTIF,
                            KEY_DOWNLOAD_CONTENT, KEY_SPACE_ANNOUNCEMENTS_NO}, KEY_LOCAL_PARENT_SPACE_ID + "=?",
                    new String[]{localParentSpaceId}, null, null, null, null);
            // looping through all rows and adding to list
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Space space = new Space();
                    space.setLocalSpaceId(cursor.getInt(0));
                    space.setServerSpaceId(cursor.getString(1));
                    space.setName(cursor.getString(2));
                    space.setSize(cursor.getString(3));
                    space.setParentId(cursor.getString(4));
                    space.setSpaceTimeStamp(cursor.getString(5));
                    space.setSpaceUUID(cursor.getString(6));
                    space.setDownloadAutomatically(cursor.getString(7));
                    space.setLocalParentSpaceId(cursor.getString(8));
                    space.setSpacePermission(cursor.getString(9));
                    space.setFavorite(Boolean.valueOf(cursor.getString(10)));
                    space.setSpaceLabel(cursor.getString(11));
                    space.setSpaceOwner(cursor.getString(12));
                    space.setShared(Boolean.valueOf(cursor.getString(13)));
                    space.setSpaceOwnerUsername(cursor.getString(14));
                    space.setImageURL(cursor.getString(15));
                    space.setObjective(cursor.getString(16));
                    space.setSpaceType(cursor.getInt(17));
                    space.setNewSpace(Boolean.valueOf(cursor.getString(18)));
                    space.setSpaceStatus(cursor.getInt(19));
                    space.setCommentsNotificationNumber(Integer.valueOf(cursor.getString(20)));
                    space.setContentsNotificationNumber(Integer.valueOf(cursor.getString(21)));
                    space.setQuizNotificationNumber(Integer.valueOf(cursor.getString(22)));
                    space.setEnablePushNotif(Boolean.valueOf(cursor.getString(23)));
                    space.setDownloadContent(Boolean.valueOf(cursor.getString(24)));
                    space.setAnnouncementsNotificationNumber(Integer.valueOf(cursor.getString(25)));
                    spacesList.add(space);
                } while (cursor.moveToNext());
            }
            db.close();
            cursor.close();

            if (spacesList != null) {
                LOG.trace(String.format("getSpacesByLocalParentId ended with spacesList: %s", spacesList.toString()));
            }
        }
        return spacesList;
    }

    /**
     * Returns spaces whose favorite column holds exactly "true".
     */
    public List<Space> getFavoriteSpaces() {
        LOG.trace(String.format("getFavoriteSpaces started"));
        List<Space> spacesList;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getReadableDatabase();
            spacesList = new ArrayList<Space>();

            Cursor cursor = db.query(TABLE_SPACES, new String[]{KEY_LOCAL_SPACE_ID,
                            KEY_SPACE_ID, KEY_SPACE_NAME, KEY_SPACE_SIZE, KEY_PARENT_SPACE_ID, KEY_SPACE_TIMESTAMP,
                            KEY_SPACE_UUID, KEY_MYSPACE_FLAG, KEY_LOCAL_PARENT_SPACE_ID, KEY_SPACE_PERMISSION,
                            KEY_IS_FAVORITE, KEY_SPACE_LABEL, KEY_SPACE_OWNER, KEY_IS_SHARED, KEY_SPACE_OWNER_USERNAME,
                            KEY_SPACE_IMAGE_URL, KEY_SPACE_OBJECTIVE, KEY_SPACE_TYPE, KEY_IS_NEW_SPACE, KEY_SPACE_STATUS,
                            KEY_SPACE_COMMENTS_NO, KEY_SPACE_CONTENT_NO, KEY_SPACE_QUIZ_NO, KEY_ENABLE_PUSH_NOTIF,
                            KEY_DOWNLOAD_CONTENT, KEY_SPACE_ANNOUNCEMENTS_NO}, KEY_IS_FAVORITE + "=?",
                    new String[]{"true"}, null, null, null, null);

            // looping through all rows and adding to list
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Space space = new Space();
                    space.setLocalSpaceId(cursor.getInt(0));
                    space.setServerSpaceId(cursor.getString(1));
                    space.setName(cursor.getString(2));
                    space.setSize(cursor.getString(3));
                    space.setParentId(cursor.getString(4));
                    space.setSpaceTimeStamp(cursor.getString(5));
                    space.setSpaceUUID(cursor.getString(6));
                    space.setDownloadAutomatically(cursor.getString(7));
                    space.setLocalParentSpaceId(cursor.getString(8));
                    space.setSpacePermission(cursor.getString(9));
                    space.setFavorite(Boolean.valueOf(cursor.getString(10)));
                    space.setSpaceLabel(cursor.getString(11));
                    space.setSpaceOwner(cursor.getString(12));
                    space.setShared(Boolean.valueOf(cursor.getString(13)));
                    space.setSpaceOwnerUsername(cursor.getString(14));
                    space.setImageURL(cursor.getString(15));
                    space.setObjective(cursor.getString(16));
                    space.setSpaceType(cursor.getInt(17));
                    space.setNewSpace(Boolean.valueOf(cursor.getString(18)));
                    space.setSpaceStatus(cursor.getInt(19));
                    space.setCommentsNotificationNumber(Integer.valueOf(cursor.getString(20)));
                    space.setContentsNotificationNumber(Integer.valueOf(cursor.getString(21)));
                    space.setQuizNotificationNumber(Integer.valueOf(cursor.getString(22)));
                    space.setEnablePushNotif(Boolean.valueOf(cursor.getString(23)));
                    space.setDownloadContent(Boolean.valueOf(cursor.getString(24)));
                    space.setAnnouncementsNotificationNumber(Integer.valueOf(cursor.getString(25)));
                    spacesList.add(space);
                } while (cursor.moveToNext());
            }
            db.close();
            cursor.close();
            if (spacesList != null) {
                LOG.trace(String.format("getFavoriteSpaces ended with spacesList: %s", spacesList.toString()));
            }
        }
        return spacesList;
    }

    /**
     * The permission is bound as String.valueOf(Permissions.OWNER), so the stored text must equal
     * that form exactly.
     */
    public List<Space> getOwnerSpaces() {
        LOG.trace(String.format("getOwnerSpaces started"));
        List<Space> spacesList;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getReadableDatabase();
            spacesList = new ArrayList<Space>();

            Cursor cursor = db.query(TABLE_SPACES, new String[]{KEY_LOCAL_SPACE_ID,
                            KEY_SPACE_ID, KEY_SPACE_NAME, KEY_SPACE_SIZE, KEY_PARENT_SPACE_ID, KEY_SPACE_TIMESTAMP,
                            KEY_SPACE_UUID, KEY_MYSPACE_FLAG, KEY_LOCAL_PARENT_SPACE_ID, KEY_SPACE_PERMISSION,
                            KEY_IS_FAVORITE, KEY_SPACE_LABEL, KEY_SPACE_OWNER, KEY_IS_SHARED, KEY_SPACE_OWNER_USERNAME,
                            KEY_SPACE_IMAGE_URL, KEY_SPACE_OBJECTIVE, KEY_SPACE_TYPE, KEY_IS_NEW_SPACE, KEY_SPACE_STATUS,
                            KEY_SPACE_COMMENTS_NO, KEY_SPACE_CONTENT_NO, KEY_SPACE_QUIZ_NO, KEY_ENABLE_PUSH_NOTIF,
                            KEY_DOWNLOAD_CONTENT, KEY_SPACE_ANNOUNCEMENTS_NO},
                    KEY_SPACE_PERMISSION + "=?", new String[]{String.valueOf(Permissions.OWNER)},
                    null, null, null, null);

            // looping through all rows and adding to list
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Space space = new Space();
                    space.setLocalSpaceId(cursor.getInt(0));
                    space.setServerSpaceId(cursor.getString(1));
                    space.setName(cursor.getString(2));
                    space.setSize(cursor.getString(3));
                    space.setParentId(cursor.getString(4));
                    space.setSpaceTimeStamp(cursor.getString(5));
                    space.setSpaceUUID(cursor.getString(6));
                    space.setDownloadAutomatically(cursor.getString(7));
                    space.setLocalParentSpaceId(cursor.getString(8));
                    space.setSpacePermission(cursor.getString(9));
                    space.setFavorite(Boolean.valueOf(cursor.getString(10)));
                    space.setSpaceLabel(cursor.getString(11));
                    space.setSpaceOwner(cursor.getString(12));
                    space.setShared(Boolean.valueOf(cursor.getString(13)));
                    space.setSpaceOwnerUsername(cursor.getString(14));
                    space.setImageURL(cursor.getString(15));
                    space.setObjective(cursor.getString(16));
                    space.setSpaceType(cursor.getInt(17));
                    space.setNewSpace(Boolean.valueOf(cursor.getString(18)));
                    space.setSpaceStatus(cursor.getInt(19));
                    space.setCommentsNotificationNumber(Integer.valueOf(cursor.getString(20)));
                    space.setContentsNotificationNumber(Integer.valueOf(cursor.getString(21)));
                    space.setQuizNotificationNumber(Integer.valueOf(cursor.getString(22)));
                    space.setEnablePushNotif(Boolean.valueOf(cursor.getString(23)));
                    space.setDownloadContent(Boolean.valueOf(cursor.getString(24)));
                    space.setAnnouncementsNotificationNumber(Integer.valueOf(cursor.getString(25)));
                    spacesList.add(space);
                } while (cursor.moveToNext());
            }
            db.close();
            cursor.close();
            if (spacesList != null) {
                LOG.trace(String.format("getOwnerSpaces ended with spacesList: %s", spacesList.toString()));
            }
        }
        return spacesList;
    }

    /**
     * Same as getOwnerSpaces, for Permissions.COLLABORATOR.
     */
    public List<Space> getCollaboratorSpaces() {
        LOG.trace(String.format("getCollaboratorSpaces started"));
        List<Space> spacesList;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getReadableDatabase();
            spacesList = new ArrayList<Space>();

            Cursor cursor = db.query(TABLE_SPACES, new String[]{KEY_LOCAL_SPACE_ID,
                            KEY_SPACE_ID, KEY_SPACE_NAME, KEY_SPACE_SIZE, KEY_PARENT_SPACE_ID, KEY_SPACE_TIMESTAMP,
                            KEY_SPACE_UUID, KEY_MYSPACE_FLAG, KEY_LOCAL_PARENT_SPACE_ID, KEY_SPACE_PERMISSION,
                            KEY_IS_FAVORITE, KEY_SPACE_LABEL, KEY_SPACE_OWNER, KEY_IS_SHARED, KEY_SPACE_OWNER_USERNAME,
                            KEY_SPACE_IMAGE_URL, KEY_SPACE_OBJECTIVE, KEY_SPACE_TYPE, KEY_IS_NEW_SPACE, KEY_SPACE_STATUS,
                            KEY_SPACE_COMMENTS_NO, KEY_SPACE_CONTENT_NO, KEY_SPACE_QUIZ_NO, KEY_ENABLE_PUSH_NOTIF,
                            KEY_DOWNLOAD_CONTENT, KEY_SPACE_ANNOUNCEMENTS_NO},
                    KEY_SPACE_PERMISSION + "=?", new String[]{String.valueOf(Permissions.COLLABORATOR)},
                    null, null, null, null);

            // looping through all rows and adding to list
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Space space = new Space();
                    space.setLocalSpaceId(cursor.getInt(0));
                    space.setServerSpaceId(cursor.getString(1));
                    space.setName(cursor.getString(2));
                    space.setSize(cursor.getString(3));
                    space.setParentId(cursor.getString(4));
                    space.setSpaceTimeStamp(cursor.getString(5));
                    space.setSpaceUUID(cursor.getString(6));
                    space.setDownloadAutomatically(cursor.getString(7));
                    space.setLocalParentSpaceId(cursor.getString(8));
                    space.setSpacePermission(cursor.getString(9));
                    space.setFavorite(Boolean.valueOf(cursor.getString(10)));
                    space.setSpaceLabel(cursor.getString(11));
                    space.setSpaceOwner(cursor.getString(12));
                    space.setShared(Boolean.valueOf(cursor.getString(13)));
                    space.setSpaceOwnerUsername(cursor.getString(14));
                    space.setImageURL(cursor.getString(15));
                    space.setObjective(cursor.getString(16));
                    space.setSpaceType(cursor.getInt(17));
                    space.setNewSpace(Boolean.valueOf(cursor.getString(18)));
                    space.setSpaceStatus(cursor.getInt(19));
                    space.setCommentsNotificationNumber(Integer.valueOf(cursor.getString(20)));
                    space.setContentsNotificationNumber(Integer.valueOf(cursor.getString(21)));
                    space.setQuizNotificationNumber(Integer.valueOf(cursor.getString(22)));
                    space.setEnablePushNotif(Boolean.valueOf(cursor.getString(23)));
                    space.setDownloadContent(Boolean.valueOf(cursor.getString(24)));
                    space.setAnnouncementsNotificationNumber(Integer.valueOf(cursor.getString(25)));
                    spacesList.add(space);
                } while (cursor.moveToNext());
            }
            db.close();
            cursor.close();
            if (spacesList != null) {
                LOG.trace(String.format("getCollaboratorSpaces ended with spacesList: %s", spacesList.toString()));
            }
        }
        return spacesList;
    }

    // Getting single Space by Server ID
    public Space getSpaceByServerId(String spaceID) {
        // Returns the first space with this server id, or null.
        LOG.trace(String.format("getSpaceByServerId started with serverSpaceID: %s", spaceID));
        Space space = null;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_SPACES, new String[]{KEY_LOCAL_SPACE_ID,
                            KEY_SPACE_ID, KEY_SPACE_NAME, KEY_SPACE_SIZE, KEY_PARENT_SPACE_ID, KEY_SPACE_TIMESTAMP,
                            KEY_SPACE_UUID, KEY_MYSPACE_FLAG, KEY_LOCAL_PARENT_SPACE_ID, KEY_SPACE_PERMISSION,
                            KEY_IS_FAVORITE, KEY_SPACE_LABEL, KEY_SPACE_OWNER, KEY_IS_SHARED, KEY_SPACE_OWNER_USERNAME,
                            KEY_SPACE_IMAGE_URL, KEY_SPACE_OBJECTIVE, KEY_SPACE_TYPE, KEY_IS_NEW_SPACE, KEY_SPACE_STATUS,
                            KEY_SPACE_COMMENTS_NO, KEY_SPACE_CONTENT_NO, KEY_SPACE_QUIZ_NO, KEY_ENABLE_PUSH_NOTIF,
                            KEY_DOWNLOAD_CONTENT, KEY_SPACE_ANNOUNCEMENTS_NO}, KEY_SPACE_ID + "=?",
                    new String[]{spaceID}, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                space = new Space();
                space.setLocalSpaceId(cursor.getInt(0));
                space.setServerSpaceId(cursor.getString(1));
                space.setName(cursor.getString(2));
                space.setSize(cursor.getString(3));
                space.setParentId(cursor.getString(4));
                space.setSpaceTimeStamp(cursor.getString(5));
                space.setSpaceUUID(cursor.getString(6));
                space.setDownloadAutomatically(cursor.getString(7));
                space.setLocalParentSpaceId(cursor.getString(8));
                space.setSpacePermission(cursor.getString(9));
                space.setFavorite(Boolean.valueOf(cursor.getString(10)));
                space.setSpaceLabel(cursor.getString(11));
                space.setSpaceOwner(cursor.getString(12));
                space.setShared(Boolean.valueOf(cursor.getString(13)));
                space.setSpaceOwnerUsername(cursor.getString(14));
                space.setImageURL(cursor.getString(15));
                space.setObjective(cursor.getString(16));
                space.setSpaceType(cursor.getInt(17));
                space.setNewSpace(Boolean.valueOf(cursor.getString(18)));
                space.setSpaceStatus(cursor.getInt(19));
                // getInt reads NULL as 0, unlike the list readers. The announcements counter below
                // still goes through Integer.valueOf.
                space.setCommentsNotificationNumber(cursor.getInt(20));
                space.setContentsNotificationNumber(cursor.getInt(21));
                space.setQuizNotificationNumber(cursor.getInt(22));
                space.setEnablePushNotif(Boolean.valueOf(cursor.getString(23)));
                space.setDownloadContent(Boolean.valueOf(cursor.getString(24)));
                space.setAnnouncementsNotificationNumber(Integer.valueOf(cursor.getString(25)));
            }

            db.close();
            cursor.close();

            if (space != null) {
                LOG.trace(String.format("getSpaceByServerId ended with space: %s", space.toString()));
            }
        }
        return space;
    }

    // Getting single Space by Local ID
    public Space getSpaceByLocalId(int localSpaceID) {
        // Returns the space with this local id, or null. The counters are read the same way as in
        // getSpaceByServerId.
        LOG.trace(String.format("getSpaceByLocalId started with localSpaceID: %d", localSpaceID));
        Space space = null;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_SPACES, new String[]{KEY_LOCAL_SPACE_ID,
                            KEY_SPACE_ID, KEY_SPACE_NAME, KEY_SPACE_SIZE, KEY_PARENT_SPACE_ID, KEY_SPACE_TIMESTAMP,
                            KEY_SPACE_UUID, KEY_MYSPACE_FLAG, KEY_LOCAL_PARENT_SPACE_ID, KEY_SPACE_PERMISSION,
                            KEY_IS_FAVORITE, KEY_SPACE_LABEL, KEY_SPACE_OWNER, KEY_IS_SHARED, KEY_SPACE_OWNER_USERNAME,
                            KEY_SPACE_IMAGE_URL, KEY_SPACE_OBJECTIVE, KEY_SPACE_TYPE, KEY_IS_NEW_SPACE, KEY_SPACE_STATUS,
                            KEY_SPACE_COMMENTS_NO, KEY_SPACE_CONTENT_NO, KEY_SPACE_QUIZ_NO, KEY_ENABLE_PUSH_NOTIF,
                            KEY_DOWNLOAD_CONTENT, KEY_SPACE_ANNOUNCEMENTS_NO}, KEY_LOCAL_SPACE_ID + "=?",
                    new String[]{String.valueOf(localSpaceID)}, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                space = new Space();
                space.setLocalSpaceId(cursor.getInt(0));
                space.setServerSpaceId(cursor.getString(1));
                space.setName(cursor.getString(2));
                space.setSize(cursor.getString(3));
                space.setParentId(cursor.getString(4));
                space.setSpaceTimeStamp(cursor.getString(5));
                space.setSpaceUUID(cursor.getString(6));
                space.setDownloadAutomatically(cursor.getString(7));
                space.setLocalParentSpaceId(cursor.getString(8));
                space.setSpacePermission(cursor.getString(9));
                space.setFavorite(Boolean.valueOf(cursor.getString(10)));
                space.setSpaceLabel(cursor.getString(11));
                space.setSpaceOwner(cursor.getString(12));
                space.setShared(Boolean.valueOf(cursor.getString(13)));
                space.setSpaceOwnerUsername(cursor.getString(14));
                space.setImageURL(cursor.getString(15));
                space.setObjective(cursor.getString(16));
                space.setSpaceType(cursor.getInt(17));
                space.setNewSpace(Boolean.valueOf(cursor.getString(18)));
                space.setSpaceStatus(cursor.getInt(19));
                space.setCommentsNotificationNumber(cursor.getInt(20));
                space.setContentsNotificationNumber(cursor.getInt(21));
                space.setQuizNotificationNumber(cursor.getInt(22));
                space.setEnablePushNotif(Boolean.valueOf(cursor.getString(23)));
                space.setDownloadContent(Boolean.valueOf(cursor.getString(24)));
                space.setAnnouncementsNotificationNumber(Integer.valueOf(cursor.getString(25)));
            }

            db.close();
            cursor.close();

            if (space != null) {
                LOG.trace(String.format("getSpaceByLocalId ended with space: %s", space.toString()));
            }
        }
        return space;
    }

    // Getting single Space by Name
    public Space getSpaceByName(String spaceName) {
        // Unlike the other single-row lookups, this returns an empty Space rather than null when
        // no name matches. With several matches the first one wins.
        LOG.trace(String.format("getSpaceByName started with spaceName: %s", spaceName));
        Space space;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getReadableDatabase();
            space = new Space();
            Cursor cursor = db.query(TABLE_SPACES, new String[]{KEY_LOCAL_SPACE_ID,
                            KEY_SPACE_ID, KEY_SPACE_NAME, KEY_SPACE_SIZE, KEY_PARENT_SPACE_ID, KEY_SPACE_TIMESTAMP,
                            KEY_SPACE_UUID, KEY_MYSPACE_FLAG, KEY_LOCAL_PARENT_SPACE_ID, KEY_SPACE_PERMISSION,
                            KEY_IS_FAVORITE, KEY_SPACE_LABEL, KEY_SPACE_OWNER, KEY_IS_SHARED, KEY_SPACE_OWNER_USERNAME,
                            KEY_SPACE_IMAGE_URL, KEY_SPACE_OBJECTIVE, KEY_SPACE_TYPE, KEY_IS_NEW_SPACE, KEY_SPACE_STATUS,
                            KEY_SPACE_COMMENTS_NO, KEY_SPACE_CONTENT_NO, KEY_SPACE_QUIZ_NO, KEY_ENABLE_PUSH_NOTIF,
                            KEY_DOWNLOAD_CONTENT, KEY_SPACE_ANNOUNCEMENTS_NO}, KEY_SPACE_NAME + "=?",
                    new String[]{spaceName}, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                space.setLocalSpaceId(cursor.getInt(0));
                space.setServerSpaceId(cursor.getString(1));
                space.setName(cursor.getString(2));
                space.setSize(cursor.getString(3));
                space.setParentId(cursor.getString(4));
                space.setSpaceTimeStamp(cursor.getString(5));
                space.setSpaceUUID(cursor.getString(6));
                space.setDownloadAutomatically(cursor.getString(7));
                space.setLocalParentSpaceId(cursor.getString(8));
                space.setSpacePermission(cursor.getString(9));
                space.setFavorite(Boolean.valueOf(cursor.getString(10)));
                space.setSpaceLabel(cursor.getString(11));
                space.setSpaceOwner(cursor.getString(12));
                space.setShared(Boolean.valueOf(cursor.getString(13)));
                space.setSpaceOwnerUsername(cursor.getString(14));
                space.setImageURL(cursor.getString(15));
                space.setObjective(cursor.getString(16));
                space.setSpaceType(cursor.getInt(17));
                space.setNewSpace(Boolean.valueOf(cursor.getString(18)));
                space.setSpaceStatus(cursor.getInt(19));
                space.setCommentsNotificationNumber(Integer.valueOf(cursor.getString(20)));
                space.setContentsNotificationNumber(Integer.valueOf(cursor.getString(21)));
                space.setQuizNotificationNumber(Integer.valueOf(cursor.getString(22)));
                space.setEnablePushNotif(Boolean.valueOf(cursor.getString(23)));
                space.setDownloadContent(Boolean.valueOf(cursor.getString(24)));
                space.setAnnouncementsNotificationNumber(Integer.valueOf(cursor.getString(25)));
            }
            db.close();
            cursor.close();

            if (space != null) {
                LOG.trace(String.format("getSpaceByName ended with space: %s", space.toString()));
            }
        }
        return space;
    }

    /**
     * Matches on the server space id.
     */
    public int updateSpaceTimeStamp(String spaceID, String spaceTimeStamp) {
        LOG.trace(String.format("updateSpaceTimeStamp started with serverSpaceID: %s , and spaceTimeStamp: %s", spaceID, spaceTimeStamp));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_SPACE_TIMESTAMP, spaceTimeStamp);
            value = db.update(TABLE_SPACES, values, KEY_SPACE_ID + " =?", new String[]{spaceID});
            db.close();
            LOG.trace(String.format("updateSpaceTimeStamp ended with result: %d", value));
        }
        return value;
    }

    public int updateSpaceTimeStampByLocalID(int localSpaceID, String spaceTimeStamp) {
        LOG.trace(String.format("updateSpaceTimeStampByLocalID started with localSpaceID: %d , and spaceTimeStamp: %s", localSpaceID, spaceTimeStamp));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_SPACE_TIMESTAMP, spaceTimeStamp);
            value = db.update(TABLE_SPACES, values, KEY_LOCAL_SPACE_ID + " =?", new String[]{String.valueOf(localSpaceID)});
            db.close();
            LOG.trace(String.format("updateSpaceTimeStampByLocalID ended with result: %d", value));
        }
        return value;
    }

    /**
     * Matches on the server content id, so every local copy with that id gets the timestamp.
     */
    public int updateContentTimeStamp(String contentID, String contentTimeStamp) {
        LOG.trace(String.format("updateContentTimeStamp started with serverContentID: %s , and contentTimeStamp: %s", contentID, contentTimeStamp));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_CONTENT_TIMESTAMP, contentTimeStamp);
            value = db.update(TABLE_CONTENT, values, KEY_CONTENTID + " =?", new String[]{contentID});
            db.close();
            LOG.trace(String.format("updateContentTimeStamp ended with result: %d", value));
        }
        return value;
    }

    public int updateContentTimeStampByLocalID(int localContentID, String contentTimeStamp) {
        LOG.trace(String.format("updateContentTimeStampByLocalID started with localContentID: %d , and contentTimeStamp: %s", localContentID, contentTimeStamp));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_CONTENT_TIMESTAMP, contentTimeStamp);
            value = db.update(TABLE_CONTENT, values, KEY_ID + " =?", new String[]{String.valueOf(localContentID)});
            db.close();
            LOG.trace(String.format("updateContentTimeStampByLocalID ended with result: %d", value));
        }
        return value;
    }

    /**
     * The status is written into the fullscreen column and comes back through setFullscreen in the
     * readers.
     */
    public int updateContentUploadDownloadStatusByLocalID(int localContentID, String status) {
        LOG.trace(String.format("updateFileStatusByLocalID started with localContentID: %d , and status: %s", localContentID, status));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_FULLSCREEN, status);
            value = db.update(TABLE_CONTENT, values, KEY_ID + " =?", new String[]{String.valueOf(localContentID)});
            db.close();
            LOG.trace(String.format("updateFileStatusByLocalID ended with result: %d", value));
        }
        return value;
    }

    public int updateContentNameByLocalID(int localContentID, String contentName) {
        LOG.trace(String.format("updateContentNameByLocalID started with localContentID: %d , and contentName: %s", localContentID, contentName));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_NAME, contentName);
            value = db.update(TABLE_CONTENT, values, KEY_ID + " =?", new String[]{String.valueOf(localContentID)});
            db.close();
            LOG.trace(String.format("updateContentNameByLocalID ended with result: %d", value));
        }
        return value;
    }

    public int updateContentEntryPointByLocalID(int localContentID, String contentEntryPoint) {
        LOG.trace(String.format("updateContentEntryPointByLocalID started with localContentID: %d , and contentEntryPoint: %s", localContentID, contentEntryPoint));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_ENTRYPOINT, contentEntryPoint);
            value = db.update(TABLE_CONTENT, values, KEY_ID + " =?", new String[]{String.valueOf(localContentID)});
            db.close();
            LOG.trace(String.format("updateContentEntryPointByLocalID ended with result: %d", value));
        }
        return value;
    }

    public int updateIsNewContentByLocalID(int localContentID, String isNewContent) {
        LOG.trace(String.format("updateIsNewContentByLocalID started with localContentID: %d , and isNewContent: %s", localContentID, isNewContent));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_IS_NEW_CONTENT, isNewContent);
            value = db.update(TABLE_CONTENT, values, KEY_ID + " =?", new String[]{String.valueOf(localContentID)});
            db.close();
            LOG.trace(String.format("updateIsNewContentByLocalID ended with result: %d", value));
        }
        return value;
    }

    public int updateSpaceNameByLocalID(int localSpaceID, String spaceName) {
        LOG.trace(String.format("updateSpaceNameByLocalID started with localSpaceID: %d , and spaceName: %s", localSpaceID, spaceName));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_SPACE_NAME, spaceName);
            value = db.update(TABLE_SPACES, values, KEY_LOCAL_SPACE_ID + " =?", new String[]{String.valueOf(localSpaceID)});
            db.close();
            LOG.trace(String.format("updateSpaceNameByLocalID ended with result: %d", value));
        }
        return value;
    }

    public int updateSpaceNameByServerID(String serverSpaceID, String spaceName) {
        LOG.trace(String.format("updateSpaceNameByServerID started with serverSpaceID: %s , and spaceName: %s", serverSpaceID, spaceName));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_SPACE_NAME, spaceName);
            value = db.update(TABLE_SPACES, values, KEY_SPACE_ID + " =?", new String[]{String.valueOf(serverSpaceID)});
            db.close();
            LOG.trace(String.format("updateSpaceNameByServerID ended with result: %d", value));
        }
        return value;
    }

    public int updateSpaceObjByLocalID(int localSpaceID, String spaceObj) {
        LOG.trace(String.format("updateSpaceObjByLocalID started with localSpaceID: %d , and spaceObj: %s", localSpaceID, spaceObj));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_SPACE_OBJECTIVE, spaceObj);
            value = db.update(TABLE_SPACES, values, KEY_LOCAL_SPACE_ID + " =?", new String[]{String.valueOf(localSpaceID)});
            db.close();
            LOG.trace(String.format("updateSpaceObjByLocalID ended with result: %d", value));
        }
        return value;
    }

    /**
     * Stores the label as given. The blank-to-"General" replacement that addSpace makes does not
     * happen here.
     */
    public int updateSpaceLabelByLocalID(int localSpaceID, String label) {
        LOG.trace(String.format("updateSpaceLabelByLocalID started with localSpaceID: %d , and label: %s", localSpaceID, label));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_SPACE_LABEL, label);
            value = db.update(TABLE_SPACES, values, KEY_LOCAL_SPACE_ID + " =?", new String[]{String.valueOf(localSpaceID)});
            db.close();
            LOG.trace(String.format("updateSpaceLabelByLocalID ended with result: %d", value));
        }
        return value;
    }

    /**
     * Stored in an INTEGER column and read back with getInt.
     */
    public int updateSpaceTypeByLocalID(int localSpaceID, int type) {
        LOG.trace(String.format("updateSpaceTypeByLocalID started with localSpaceID: %d , and type: %d", localSpaceID, type));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_SPACE_TYPE, type);
            value = db.update(TABLE_SPACES, values, KEY_LOCAL_SPACE_ID + " =?", new String[]{String.valueOf(localSpaceID)});
            db.close();
            LOG.trace(String.format("updateSpaceTypeByLocalID ended with result: %d", value));
        }
        return value;
    }

    public int updateSpaceStatusByLocalID(int localSpaceID, int status) {
        LOG.trace(String.format("updateSpaceStatusByLocalID started with localSpaceID: %d , and status: %d", localSpaceID, status));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_SPACE_STATUS, status);
            value = db.update(TABLE_SPACES, values, KEY_LOCAL_SPACE_ID + " =?", new String[]{String.valueOf(localSpaceID)});
            db.close();
            LOG.trace(String.format("updateSpaceStatusByLocalID ended with result: %d", value));
        }
        return value;
    }

    /**
     * Stored as text. The readers turn "true" into true and anything else into false.
     */
    public int updateSpaceIsSharedByLocalID(int localSpaceID, String isShared) {
        LOG.trace(String.format("updateSpaceIsSharedByLocalID started with localSpaceID: %d , and isShared: %s", localSpaceID, isShared));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_IS_SHARED, isShared);
            value = db.update(TABLE_SPACES, values, KEY_LOCAL_SPACE_ID + " =?", new String[]{String.valueOf(localSpaceID)});
            db.close();
            LOG.trace(String.format("updateSpaceIsSharedByLocalID ended with result: %d", value));
        }
        return value;
    }

    /**
     * Pass "true" for the space to show in getFavoriteSpaces and the favorite label query.
     */
    public int updateSpaceIsFavoriteByLocalID(int localSpaceID, String isFavorite) {
        LOG.trace(String.format("updateSpaceIsFavoriteByLocalID started with localSpaceID: %d , and isFavorite: %s", localSpaceID, isFavorite));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_IS_FAVORITE, isFavorite);
            value = db.update(TABLE_SPACES, values, KEY_LOCAL_SPACE_ID + " =?", new String[]{String.valueOf(localSpaceID)});
            db.close();
            LOG.trace(String.format("updateSpaceIsFavoriteByLocalID ended with result: %d", value));
        }
        return value;
    }

    public int updateSpaceIsNewByLocalID(int localSpaceID, String isNewSpace) {
        LOG.trace(String.format("updateSpaceIsNewByLocalID started with localSpaceID: %d , and isNewSpace: %s", localSpaceID, isNewSpace));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_IS_NEW_SPACE, isNewSpace);
            value = db.update(TABLE_SPACES, values, KEY_LOCAL_SPACE_ID + " =?", new String[]{String.valueOf(localSpaceID)});
            db.close();
            LOG.trace(String.format("updateSpaceIsNewByLocalID ended with result: %d", value));
        }
        return value;
    }

    /**
     * The owner and collaborator queries test this value for equality, so it must be written in
     * the same form as Permissions.OWNER or Permissions.COLLABORATOR.
     */
    public int updateSpacePermissionByLocalID(int localSpaceID, String spacePermission) {
        LOG.trace(String.format("updateSpacePermissionByLocalID started with localSpaceID: %d , and spacePermission: %s", localSpaceID, spacePermission));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_SPACE_PERMISSION, spacePermission);
            value = db.update(TABLE_SPACES, values, KEY_LOCAL_SPACE_ID + " =?", new String[]{String.valueOf(localSpaceID)});
            db.close();
            LOG.trace(String.format("updateSpacePermissionByLocalID ended with result: %d", value));
        }
        return value;
    }

    public int updateSpaceUUIDByLocalID(int localSpaceID, String spaceUUID) {
        LOG.trace(String.format("updateSpaceUUIDByLocalID started with localSpaceID: %d , and spaceUUID: %s", localSpaceID, spaceUUID));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_SPACE_UUID, spaceUUID);
            value = db.update(TABLE_SPACES, values, KEY_LOCAL_SPACE_ID + " =?", new String[]{String.valueOf(localSpaceID)});
            db.close();
            LOG.trace(String.format("updateSpaceUUIDByLocalID ended with result: %d", value));
        }
        return value;
    }

    public int updateSpaceSizeByLocalID(int localSpaceID, String spaceSize) {
        LOG.trace(String.format("updateSpaceSizeByLocalID started with localSpaceID: %d , and spaceSize: %s", localSpaceID, spaceSize));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_SPACE_SIZE, spaceSize);
            value = db.update(TABLE_SPACES, values, KEY_LOCAL_SPACE_ID + " =?", new String[]{String.valueOf(localSpaceID)});
            db.close();
            LOG.trace(String.format("updateSpaceSizeByLocalID ended with result: %d", value));
        }
        return value;
    }

    public int updateSpaceImageUrlByLocalID(int localSpaceID, String imageUrl) {
        LOG.trace(String.format("updateSpaceImageUrlByLocalID started with localSpaceID: %d , and imageUrl: %s", localSpaceID, imageUrl));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_SPACE_IMAGE_URL, imageUrl);
            value = db.update(TABLE_SPACES, values, KEY_LOCAL_SPACE_ID + " =?", new String[]{String.valueOf(localSpaceID)});
            db.close();
            LOG.trace(String.format("updateSpaceImageUrlByLocalID ended with result: %d", value));
        }
        return value;
    }

    /**
     * Stored in the spaceFlag column, which the readers pass to setDownloadAutomatically.
     */
    public int updateSpaceDownloadAutomaticallyByLocalID(int localSpaceID, String downloadAuto) {
        LOG.trace(String.format("updateSpaceDownloadAutomaticallyByLocalID started with localSpaceID: %d , and downloadAuto: %s", localSpaceID, downloadAuto));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_MYSPACE_FLAG, downloadAuto);
            value = db.update(TABLE_SPACES, values, KEY_LOCAL_SPACE_ID + " =?", new String[]{String.valueOf(localSpaceID)});
            db.close();
            LOG.trace(String.format("updateSpaceDownloadAutomaticallyByLocalID ended with result: %d", value));
        }
        return value;
    }

    /**
     * The boolean is stored as "true" or "false".
     */
    public int updateDownloadContentByLocalSpaceId(int localSpaceID, boolean downloadContent) {
        LOG.trace(String.format("updateDownloadContentByLocalSpaceId started with localSpaceID: %d , and downloadAuto: %b", localSpaceID, downloadContent));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_DOWNLOAD_CONTENT, String.valueOf(downloadContent));
            value = db.update(TABLE_SPACES, values, KEY_LOCAL_SPACE_ID + " =?", new String[]{String.valueOf(localSpaceID)});
            db.close();
            LOG.trace(String.format("updateDownloadContentByLocalSpaceId ended with result: %d", value));
        }
        return value;
    }

    /*
     * Links a local content to a local space.
     */
    public void addRelations(int spaceId, int contentId) {
        // Links a local content to a local space. Nothing prevents a duplicate link, and a failed
        // insert, which returns -1, is only logged.
        synchronized (DATABASE_NAME) {
            LOG.trace(String.format("addRelations started with localSpaceID: %d , and localContentId: %d", spaceId, contentId));
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_FK_SPACEID, spaceId);
            values.put(KEY_FK_CONTENTID, contentId);

            // Inserting Row
            long value = db.insert(TABLE_SPACE_CONTENT, null, values);
            db.close(); // Closing database connection
            LOG.trace(String.format("addRelations ended with result: %d", value));
        }
    }

    /*
     * Code to get all the labels in my all spaces view.
     */
    public List<String> getAllSpaceLabels() {
        // Returns the distinct space labels, excluding the three root spaces whose ids come from
        // the preferences.
        LOG.trace(String.format("Getting all space labels"));
        List<String> labels = new ArrayList<String>();
        ArrayList<String> filteredLabels = new ArrayList<String>();
        // If any root id is empty, the query would have nothing after "<>", so an empty list is
        // returned instead.
        if (BuddyPreferences.getDefaultSpaceID().trim().isEmpty() || BuddyPreferences.getMySpacesId().trim().isEmpty() || BuddyPreferences.getSharedWithMeId().trim().isEmpty()) {
            // labels was created as an ArrayList, so this cast holds.
            filteredLabels = (ArrayList<String>) labels;
        } else {
            synchronized (DATABASE_NAME) {
                // The root ids are spliced into the SQL unquoted, so each one must be a plain
                // numeric local id.
                String selectQuery = "SELECT DISTINCT " + KEY_SPACE_LABEL + " FROM " + TABLE_SPACES
                        + " WHERE (" + KEY_LOCAL_SPACE_ID + " <> " + BuddyPreferences.getDefaultSpaceID()
                        + " AND " + KEY_LOCAL_SPACE_ID + " <> " + BuddyPreferences.getMySpacesId()
                        + " AND " + KEY_LOCAL_SPACE_ID + " <> " + BuddyPreferences.getSharedWithMeId()
                        + " )";
                SQLiteDatabase db = this.getWritableDatabase();
                Cursor cursor = db.rawQuery(selectQuery, null);

                // looping through all rows and adding to list
                if (cursor.moveToFirst()) {
                    do {
                        labels.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // NULL, blank and the text "null" are dropped. Unlike the other space label
                // methods, a blank label is not reported as "General", and no trim-based
                // de-duplication is done.
                for (int i = 0; i < labels.size(); i++) {
                    if (labels.get(i) != null) {
                        if (!labels.get(i).trim().isEmpty()) {
                            if (!labels.get(i).trim().equals("null")) {
                                filteredLabels.add(labels.get(i).trim());
                            }
                        }
                    }
                }
            }
            LOG.trace(String.format("getAllSpaceLabels ended with labels: %s", filteredLabels.toString()));
        }
        return filteredLabels;
    }

    /*
     * Code to get favorite spaces labels.
     */
    public List<String> getFavoriteSpacesLabels() {
        // Returns the labels of favorite spaces outside the three roots. There is no empty-id
        // guard here, so all three preference ids must be non-empty.
        LOG.trace(String.format("Getting fav space labels"));
        List<String> labels = new ArrayList<String>();
        synchronized (DATABASE_NAME) {
            String selectQuery = "SELECT DISTINCT " + KEY_SPACE_LABEL + " FROM " + TABLE_SPACES
                    + " WHERE (" + KEY_LOCAL_SPACE_ID + " <> " + BuddyPreferences.getDefaultSpaceID()
                    + " AND " + KEY_LOCAL_SPACE_ID + " <> " + BuddyPreferences.getMySpacesId()
                    + " AND " + KEY_LOCAL_SPACE_ID + " <> " + BuddyPreferences.getSharedWithMeId()
                    + " AND " + KEY_IS_FAVORITE + " = 'true'"
                    + "  )";
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    labels.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            for (int i = 0; i < labels.size(); i++) {
                if (labels.get(i) != null && !labels.get(i).equals("null")) {
                    if (labels.get(i).trim().isEmpty()) {
                        // Space labels use "General" where content labels use
                        // Content.DEFAULT_LABEL.
                        labels.set(i, "General");
                    }
                } else {
                    labels.remove(i);
                    i--;
                }
            }
            LOG.trace(String.format("getFavoriteSpacesLabels ended with labels: %s", labels.toString()));
        }
        return labels;
    }

    /*
     * Code to get the all owned spaces labels in my spaces view.
     */
    public List<String> getMySpacesLabels() {
        LOG.trace(String.format("Getting my spaces labels"));
        List<String> labels = new ArrayList<String>();
        synchronized (DATABASE_NAME) {
            // Returns the labels of spaces directly under the my-spaces root, found through
            // localParentSpaceId; deeper spaces are not included. The root ids must be non-empty,
            // as in getFavoriteSpacesLabels.
            String selectQuery = "SELECT DISTINCT " + KEY_SPACE_LABEL
                    + " FROM " + TABLE_SPACES
                    + " WHERE (" + KEY_LOCAL_SPACE_ID + " <> " + BuddyPreferences.getDefaultSpaceID()
                    + " AND " + KEY_LOCAL_SPACE_ID + " <> " + BuddyPreferences.getMySpacesId()
                    + " AND " + KEY_LOCAL_SPACE_ID + " <> " + BuddyPreferences.getSharedWithMeId()
                    + " AND " + KEY_LOCAL_PARENT_SPACE_ID + " = " + BuddyPreferences.getMySpacesId()
                    + " )";
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    labels.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            for (int i = 0; i < labels.size(); i++) {
                if (labels.get(i) != null && !labels.get(i).equals("null")) {
                    if (labels.get(i).trim().isEmpty()) {
                        labels.set(i, "General");
                    }
                } else {
                    labels.remove(i);
                    i--;
                }
            }
            LOG.trace(String.format("getMySpacesLabels ended with labels: %s", labels.toString()));
        }
        return labels;
    }

    /*
     * Code to get the all shared with me spaces labels in my spaces view.
     */
    public List<String> getSharedSpacesLabels() {
        LOG.trace(String.format("Getting shared spaces labels"));
        List<String> labels = new ArrayList<String>();
        synchronized (DATABASE_NAME) {
            // Returns the labels of spaces directly under the shared-with-me root, found through
            // localParentSpaceId. The root ids must be non-empty.
            String selectQuery = "SELECT DISTINCT " + KEY_SPACE_LABEL
                    + " FROM " + TABLE_SPACES
                    + " WHERE (" + KEY_LOCAL_SPACE_ID + " <> " + BuddyPreferences.getDefaultSpaceID()
                    + " AND " + KEY_LOCAL_SPACE_ID + " <> " + BuddyPreferences.getMySpacesId()
                    + " AND " + KEY_LOCAL_SPACE_ID + " <> " + BuddyPreferences.getSharedWithMeId()
                    + " AND " + KEY_LOCAL_PARENT_SPACE_ID + " = " + BuddyPreferences.getSharedWithMeId()
                    + " )";
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    labels.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            for (int i = 0; i < labels.size(); i++) {
                if (labels.get(i) != null && !labels.get(i).equals("null")) {
                    if (labels.get(i).trim().isEmpty()) {
                        labels.set(i, "General");
                    }
                } else {
                    labels.remove(i);
                    i--;
                }
            }
            LOG.trace(String.format("getSharedSpacesLabels ended with labels: %s", labels.toString()));
        }
        return labels;
    }

    /*
     * Code to get the all owner spaces labels in my spaces view.
     */
    public List<String> getOwnerSpacesLabels() {
        LOG.trace(String.format("Getting owner spaces labels"));
        List<String> labels = new ArrayList<String>();
        synchronized (DATABASE_NAME) {
            // Returns the labels of spaces whose permission equals Permissions.OWNER, compared as
            // text against the column, with the three roots excluded.
            String selectQuery = "SELECT DISTINCT " + KEY_SPACE_LABEL
                    + " FROM " + TABLE_SPACES
                    + " WHERE (" + KEY_LOCAL_SPACE_ID + " <> " + BuddyPreferences.getDefaultSpaceID()
                    + " AND " + KEY_LOCAL_SPACE_ID + " <> " + BuddyPreferences.getMySpacesId()
                    + " AND " + KEY_LOCAL_SPACE_ID + " <> " + BuddyPreferences.getSharedWithMeId()
                    + " AND " + KEY_SPACE_PERMISSION + " = " + Permissions.OWNER
                    + " )";
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    labels.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            for (int i = 0; i < labels.size(); i++) {
                if (labels.get(i) != null && !labels.get(i).equals("null")) {
                    if (labels.get(i).trim().isEmpty()) {
                        labels.set(i, "General");
                    }
                } else {
                    labels.remove(i);
                    i--;
                }
            }
            LOG.trace(String.format("getOwnerSpacesLabels ended with labels: %s", labels.toString()));
        }
        return labels;
    }

    /*
     * Code to get the all collaborator spaces labels in my spaces view.
     */
    public List<String> getCollaboratorSpacesLabels() {
        LOG.trace(String.format("Getting collaborator spaces labels"));
        List<String> labels = new ArrayList<String>();
        synchronized (DATABASE_NAME) {
            // Same as getOwnerSpacesLabels, for Permissions.COLLABORATOR.
            String selectQuery = "SELECT DISTINCT " + KEY_SPACE_LABEL
                    + " FROM " + TABLE_SPACES
                    + " WHERE (" + KEY_LOCAL_SPACE_ID + " <> " + BuddyPreferences.getDefaultSpaceID()
                    + " AND " + KEY_LOCAL_SPACE_ID + " <> " + BuddyPreferences.getMySpacesId()
                    + " AND " + KEY_LOCAL_SPACE_ID + " <> " + BuddyPreferences.getSharedWithMeId()
                    + " AND " + KEY_SPACE_PERMISSION + " = " + Permissions.COLLABORATOR
                    + " )";
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    labels.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            for (int i = 0; i < labels.size(); i++) {
                if (labels.get(i) != null && !labels.get(i).equals("null")) {
                    if (labels.get(i).trim().isEmpty()) {
                        labels.set(i, "General");
                    }
                } else {
                    labels.remove(i);
                    i--;
                }
            }
            LOG.trace(String.format("getCollaboratorSpacesLabels ended with labels: %s", labels.toString()));
        }
        return labels;
    }

    //Getting all Spaces
    public ArrayList<Space> getAllSpaces() {
        // Returns every space, the roots included, read by SELECT * position. This depends on the
        // space table columns keeping their creation order.
        LOG.trace(String.format("Getting all spaces"));
        ArrayList<Space> spacesList = new ArrayList<Space>();
        synchronized (DATABASE_NAME) {
            String selectQuery = "SELECT * FROM " + TABLE_SPACES;
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Space space = new Space();
                    space.setLocalSpaceId(cursor.getInt(0));
                    space.setServerSpaceId(cursor.getString(1));
                    space.setName(cursor.getString(2));
                    space.setSize(cursor.getString(3));
                    space.setParentId(cursor.getString(4));
                    space.setSpaceTimeStamp(cursor.getString(5));
                    space.setSpaceUUID(cursor.getString(6));
                    space.setDownloadAutomatically(cursor.getString(7));
                    space.setLocalParentSpaceId(cursor.getString(8));
                    space.setSpacePermission(cursor.getString(9));
                    space.setFavorite(Boolean.valueOf(cursor.getString(10)));
                    space.setSpaceLabel(cursor.getString(11));
                    space.setSpaceOwner(cursor.getString(12));
                    space.setShared(Boolean.valueOf(cursor.getString(13)));
                    space.setSpaceOwnerUsername(cursor.getString(14));
                    space.setImageURL(cursor.getString(15));
                    space.setObjective(cursor.getString(16));
                    space.setSpaceType(cursor.getInt(17));
                    space.setNewSpace(Boolean.valueOf(cursor.getString(18)));
                    space.setSpaceStatus(cursor.getInt(19));
                    space.setCommentsNotificationNumber(cursor.getInt(20));
                    space.setContentsNotificationNumber(cursor.getInt(21));
                    space.setQuizNotificationNumber(cursor.getInt(22));
                    space.setEnablePushNotif(Boolean.valueOf(cursor.getString(23)));
                    space.setDownloadContent(Boolean.valueOf(cursor.getString(24)));
                    space.setAnnouncementsNotificationNumber(Integer.valueOf(cursor.getString(25)));
                    spacesList.add(space);
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();
        }

        if (spacesList != null) {
            LOG.trace(String.format("getAllSpaces ended with spacesList: %s", spacesList.toString()));
        }
        return spacesList;
    }

    /**
     * Despite its name, the first argument is matched against localSpaceId. The same holds for the
     * other counter setters and updateSpaceEnablePushNotif.
     */
    public int updateSpaceCommentsNoByLocalId(int localContentID, int commentsNo) {
        LOG.trace(String.format("updateSpaceCommentsNoByLocalId started with localContentID: %d , and commentsNo: %d", localContentID, commentsNo));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_SPACE_COMMENTS_NO, commentsNo);
            value = db.update(TABLE_SPACES, values, KEY_LOCAL_SPACE_ID + " =?", new String[]{String.valueOf(localContentID)});
            db.close();
            LOG.trace(String.format("updateSpaceCommentsNoByLocalId ended with result: %d", value));
        }
        return value;
    }

    public int updateSpaceContentsNoByLocalId(int localContentID, int contentNo) {
        LOG.trace(String.format("updateSpaceContentsNoByLocalId started with localContentID: %d , and contentNo: %d", localContentID, contentNo));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_SPACE_CONTENT_NO, contentNo);
            value = db.update(TABLE_SPACES, values, KEY_LOCAL_SPACE_ID + " =?", new String[]{String.valueOf(localContentID)});
            db.close();
            LOG.trace(String.format("updateSpaceContentsNoByLocalId ended with result: %d", value));
        }
        return value;
    }

    public int updateSpaceQuizsNoByLocalId(int localContentID, int quizzesNo) {
        LOG.trace(String.format("updateSpaceQuizsNoByLocalId started with localContentID: %d , and quizzesNo: %d", localContentID, quizzesNo));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_SPACE_QUIZ_NO, quizzesNo);
            value = db.update(TABLE_SPACES, values, KEY_LOCAL_SPACE_ID + " =?", new String[]{String.valueOf(localContentID)});
            db.close();
            LOG.trace(String.format("updateSpaceQuizsNoByLocalId ended with result: %d", value));
        }
        return value;
    }

    public int updateSpaceAnnouncementsNoByLocalId(int localContentID, int announcementsNo) {
        LOG.trace(String.format("updateSpaceAnnouncementsNoByLocalId started with localContentID: %d , and announcementsNo: %d", localContentID, announcementsNo));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_SPACE_ANNOUNCEMENTS_NO, announcementsNo);
            value = db.update(TABLE_SPACES, values, KEY_LOCAL_SPACE_ID + " =?", new String[]{String.valueOf(localContentID)});
            db.close();
            LOG.trace(String.format("updateSpaceAnnouncementsNoByLocalId ended with result: %d", value));
        }
        return value;
    }

    /**
     * Stores the flag as "true" or "false" on the space with this local id.
     */
    public int updateSpaceEnablePushNotif(int localContentID, boolean enablePushNotif) {
        LOG.trace(String.format("updateSpaceEnablePushNotif started with localContentID: %d , and enablePushNotif: %b", localContentID, enablePushNotif));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_ENABLE_PUSH_NOTIF, String.valueOf(enablePushNotif));
            value = db.update(TABLE_SPACES, values, KEY_LOCAL_SPACE_ID + " =?", new String[]{String.valueOf(localContentID)});
            db.close();
            LOG.trace(String.format("updateSpaceEnablePushNotif ended with result: %d", value));
        }
        return value;
    }

    /*
     * Logs all the relations in the database.
     */
    public void getAllRelations() {
        // Debug aid that logs each link at trace level and returns nothing.
        LOG.trace(String.format("Getting all relations"));
        synchronized (DATABASE_NAME) {
            String selectQuery = "SELECT * FROM " + TABLE_SPACE_CONTENT;
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows
            while (cursor.moveToNext()) {
                LOG.trace(String.format("Relation: spaceID: %s , contentID: %s", cursor.getString(0), cursor.getString(1)));
            }
            cursor.close();
            db.close();
        }
    }

    // Adding new message thread
    public long addMessageThread(MessageThread thread) {
        // Returns the new local thread id, or -1 when the insert fails.
        LOG.trace(String.format("Saving message thread: %s", thread.getThreadId()));
        long result;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_SERVER_THREAD_ID, thread.getThreadId());
            // Numbers are stored as decimal text and parsed back with parseInt or parseLong, so
            // they round-trip as long as nothing else writes these columns.
            values.put(KEY_CREATOR_ID, String.valueOf(thread.getCreatorId()));
            values.put(KEY_CREATOR_NAME, thread.getCreatorName());
            values.put(KEY_USER_ID, String.valueOf(thread.getUserId()));
            values.put(KEY_USER_NAME, thread.getUserName());
            values.put(KEY_CREATION_DATE, String.valueOf(thread.getCreationDate()));
            values.put(KEY_LAST_ACTIVITY_DATE, String.valueOf(thread.getLastActivityDate()));
            values.put(KEY_MESSAGES_IS_SEEN, String.valueOf(thread.isSeen()));
            values.put(KEY_MESSAGES_CREATOR_GROUP, thread.getCreatorGroup());
            values.put(KEY_MESSAGES_USER_GROUP, thread.getUserGroup());
            values.put(KEY_MESSAGES_CHILD_ID, String.valueOf(thread.getChildId()));

            // Inserting Row
            result = db.insert(TABLE_MESSAGE_THREADS, null, values);
            db.close(); // Closing database connection
        }
        LOG.trace(String.format("finished Saving message thread with result: %d", result));
        return result;
    }

    //Getting all message threads
    public ArrayList<MessageThread> getAllMessageThreads() {
        LOG.trace(String.format("Getting all message threads"));
        ArrayList<MessageThread> threadsList = new ArrayList<MessageThread>();
        synchronized (DATABASE_NAME) {
            // lastActivityDate is text, so this is a textual order. It matches numeric order only
            // while all values have the same number of digits; for example, "999" sorts above
            // "1000".
            String selectQuery = "SELECT * FROM " + TABLE_MESSAGE_THREADS + " ORDER BY " + KEY_LAST_ACTIVITY_DATE + " DESC";
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    MessageThread thread = new MessageThread();
                    // Index 0, the local thread id, is not copied into MessageThread.
                    thread.setThreadId(cursor.getString(1));
                    // parseInt throws on NULL or non-numeric text, so every thread row needs all
                    // of its numeric columns filled.
                    thread.setCreatorId(Integer.parseInt(cursor.getString(2)));
                    thread.setCreatorName(cursor.getString(3));
                    thread.setUserId(Integer.parseInt(cursor.getString(4)));
                    thread.setUserName(cursor.getString(5));
                    thread.setCreationDate(Long.parseLong(cursor.getString(6)));
                    thread.setLastActivityDate(Long.parseLong(cursor.getString(7)));
                    thread.setSeen(Boolean.parseBoolean(cursor.getString(8)));
                    thread.setCreatorGroup(cursor.getString(9));
                    thread.setUserGroup(cursor.getString(10));
                    thread.setChildId(Integer.parseInt(cursor.getString(11)));

                    threadsList.add(thread);
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();
        }

        if (threadsList != null) {
            LOG.trace(String.format("getAllMessageThreads ended with threads: %s", threadsList.toString()));
        }
        return threadsList;
    }

    /**
     * Matches on the server thread id and stores the timestamp as decimal text, so the ordering
     * and MAX queries can read it.
     */
    public int updateThreadsLastTimeStamp(String threadId, long timeStamp) {
        LOG.trace(String.format("updateThreadsLastTimeStamp started with threadId: %s , and timeStamp: %d", threadId,
                timeStamp));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_LAST_ACTIVITY_DATE, String.valueOf(timeStamp));
            value = db.update(TABLE_MESSAGE_THREADS, values, KEY_SERVER_THREAD_ID + " =?", new String[]{threadId});
            db.close();
            LOG.trace(String.format("updateThreadsLastTimeStamp ended with result: %d", value));
        }
        return value;
    }

    // Getting single message thread by server thread ID
    public MessageThread getMessageThreadByServerThreadId(String threadId) {
        LOG.trace(String.format("getMessageThreadByServerThreadId started with threadId: %s", threadId));
        MessageThread thread = null;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_MESSAGE_THREADS, new String[]{KEY_LOCAL_THREAD_ID,
                            KEY_SERVER_THREAD_ID, KEY_CREATOR_ID, KEY_CREATOR_NAME, KEY_USER_ID, KEY_USER_NAME,
                            KEY_CREATION_DATE, KEY_LAST_ACTIVITY_DATE, KEY_MESSAGES_IS_SEEN, KEY_MESSAGES_CREATOR_GROUP,
                            KEY_MESSAGES_USER_GROUP, KEY_MESSAGES_CHILD_ID}, KEY_SERVER_THREAD_ID + "=?",
                    new String[]{threadId}, null, null, null, null);
            // When no row matches, the reads throw and the catch returns null.
            if (cursor != null)
                cursor.moveToFirst();
            try {
                thread = new MessageThread();
                thread.setThreadId(cursor.getString(1));
                thread.setCreatorId(Integer.parseInt(cursor.getString(2)));
                thread.setCreatorName(cursor.getString(3));
                thread.setUserId(Integer.parseInt(cursor.getString(4)));
                thread.setUserName(cursor.getString(5));
                thread.setCreationDate(Long.parseLong(cursor.getString(6)));
                thread.setLastActivityDate(Long.parseLong(cursor.getString(7)));
                thread.setSeen(Boolean.parseBoolean(cursor.getString(8)));
                thread.setCreatorGroup(cursor.getString(9));
                thread.setUserGroup(cursor.getString(10));
                thread.setChildId(Integer.parseInt(cursor.getString(11)));
            } catch (Exception e) {
                LOG.warn("getMessageThreadByServerThreadId failed", e);
                if (cursor != null) cursor.close();
                db.close();
                return null;
            }
            db.close();
            cursor.close();
            if (thread != null) {
                LOG.trace(String.format("getMessageThreadByServerThreadId ended with result: %s", thread.toString()));
            }
        }
        return thread;
    }

    /**
     * Returns the largest lastActivityDate over all threads, or 0 when the table is empty.
     */
    public long getMessagesHighestTimeStamp() {
        LOG.trace(String.format("getMessagesHighestTimeStamp started "));
        long timeStamp;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            // MAX over a TEXT column compares the values as text, with the same digit-count caveat
            // as the ordering in getAllMessageThreads.
            Cursor cursor = db.rawQuery("SELECT MAX( " + KEY_LAST_ACTIVITY_DATE + " ) FROM " + TABLE_MESSAGE_THREADS, null);
            String timeStampStr = null;
            if (cursor != null) {
                cursor.moveToFirst();
                // On an empty table MAX still returns one row holding NULL, which leaves
                // timeStampStr null and the result 0.
                timeStampStr = cursor.getString(0);
                cursor.close();
            }
            db.close();
            timeStamp = 0;
            if (timeStampStr != null) {
                LOG.trace(String.format("getMessagesHighestTimeStamp ended with result: %s", timeStampStr));
                timeStamp = Long.parseLong(timeStampStr);
            }
        }
        return timeStamp;
    }

    /**
     * Stores the seen flag as "true" or "false" on every row with this server thread id.
     */
    public int updateThreadIsSeen(String threadId, boolean isSeen) {
        LOG.trace(String.format("updateThreadIsSeen started with threadId: %s , and isSeen: %b", threadId,
                isSeen));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_MESSAGES_IS_SEEN, String.valueOf(isSeen));
            value = db.update(TABLE_MESSAGE_THREADS, values, KEY_SERVER_THREAD_ID + " =?", new String[]{threadId});
            db.close();
            LOG.trace(String.format("updateThreadIsSeen ended with result: %d", value));
        }
        return value;
    }

    // Adding new user
    public long addUser(User user) {
        // Returns the new local user id, or -1 when the insert fails.
        LOG.trace(String.format("Saving user : %s", user.getUserID()));
        long result;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_SERVER_USER_ID, user.getUserID());
            // The first name goes into the column named userFirstLast.
            values.put(KEY_USERS_FLNAME, user.getFirstName());
            values.put(KEY_USERS_USERNAME, user.getUserName());
            values.put(KEY_USER_GROUP, user.getUserClass());

            // Inserting Row
            result = db.insert(TABLE_USER, null, values);
            db.close(); // Closing database connection
        }
        LOG.trace(String.format("finished Saving users with result: %d", result));
        return result;
    }

    //Getting all users
    public ArrayList<User> getAllUsers() {
        LOG.trace(String.format("Getting all users"));
        ArrayList<User> usersList = new ArrayList<User>();
        synchronized (DATABASE_NAME) {
            String selectQuery = "SELECT * FROM " + TABLE_USER;
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    User user = new User();
                    // Index 0, the local user id, is not copied into User.
                    user.setUserID(cursor.getString(1));
                    user.setFirstName(cursor.getString(2));
                    user.setUserName(cursor.getString(3));
                    user.setUserClass(cursor.getString(4));

                    usersList.add(user);
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();
        }

        if (usersList != null) {
            LOG.trace(String.format("getAllUsers ended with users: %s", usersList.toString()));
        }
        return usersList;
    }

    // Getting single user by server user ID
    public User getUserByUserId (String userId) {
        LOG.trace(String.format("getUserByUserId: %s", userId));
        User user = null;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_USER, new String[]{KEY_LOCAL_USER_ID,
                            KEY_SERVER_USER_ID, KEY_USERS_FLNAME, KEY_USERS_USERNAME, KEY_USER_GROUP}, KEY_SERVER_USER_ID + "=?",
                    new String[]{userId}, null, null, null, null);
            // When no row matches, the reads throw and the catch returns null.
            if (cursor != null)
                cursor.moveToFirst();
            try {
                user = new User();
                user.setUserID(cursor.getString(1));
                user.setFirstName(cursor.getString(2));
                user.setUserName(cursor.getString(3));
                user.setUserClass(cursor.getString(4));
            } catch (Exception e) {
                LOG.warn("getUserByUserId failed", e);
                if (cursor != null) cursor.close();
                db.close();
                return null;
            }
            db.close();
            cursor.close();
            if (user != null) {
                LOG.trace(String.format("getUserByUserId ended with result: %s", user.toString()));
            }
        }
        return user;
    }

    // Adds a announcement to Database
    public long addAnnouncement (Announcement announcement) {
        long value;
        synchronized (DATABASE_NAME) {
            LOG.trace(String.format("Adding Announcement to Database : %s", announcement.toString()));
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_ANNOUNCEMENT_SERVERID, announcement.getServerId());
            values.put(KEY_ANNOUNCEMENT_TITLE, announcement.getTitle());
            values.put(KEY_ANNOUNCEMENT_BODY, announcement.getBody());
            // The creation timestamp is stored as given, and getAnnouncements sorts on it as text.
            values.put(KEY_ANNOUNCEMENT_CREATION_TIMESTAMP, announcement.getCreationTimeStamp());
            values.put(KEY_ANNOUNCEMENT_CREATOR_ID, announcement.getCreatorId());
            values.put(KEY_ANNOUNCEMENT_SPACE_ID, announcement.getSpaceId());
            // Stored as "true" or "false" text.
            values.put(KEY_ANNOUNCEMENT_IS_READ, String.valueOf(announcement.isRead()));
            values.put(KEY_ANNOUNCEMENT_CREATOR_NAME, announcement.getCreatorName());

            // Inserting Row
            value = db.insert(TABLE_ANNOUNCEMENT, null, values);
            LOG.trace(String.format("Finished Adding Announcement with result: %d", value));
            db.close();
        }
        return value;
    }

    // Gets all Announcement objects for the specific space
    public ArrayList<Announcement> getAnnouncements(String spaceId) {
        // Returns the announcements of one space, newest first, ordered by the timestamp text.
        LOG.trace(String.format("Getting School Announcements %s", spaceId));
        ArrayList<Announcement> announcementsList = new ArrayList<Announcement>();
        synchronized (DATABASE_NAME) {
            String selectQuery = "SELECT * FROM " + TABLE_ANNOUNCEMENT
                    + " WHERE " + KEY_ANNOUNCEMENT_SPACE_ID + " = ?"
                    + " ORDER BY " + KEY_ANNOUNCEMENT_CREATION_TIMESTAMP + " DESC";
            SQLiteDatabase db = this.getWritableDatabase();
            // String.valueOf turns a null space id into the text "null".
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(spaceId)});

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Announcement announcement = new Announcement();
                    // The local id is converted to text, which is the form
                    // updateAnnouncementReadColumn takes.
                    announcement.setLocalId(String.valueOf(cursor.getInt(0)));
                    announcement.setServerId(cursor.getString(1));
                    announcement.setTitle(cursor.getString(2));
                    announcement.setBody(cursor.getString(3));
                    announcement.setCreatorId(cursor.getString(4));
                    announcement.setCreationTimeStamp(cursor.getString(5));
                    // The date is rebuilt from the stored timestamp on every read, using this
                    // pattern.
                    announcement.setCreationDate(Utilities.convertTimeStampToDate(announcement.getCreationTimeStamp(),
                            "M/d/y KK:mm a"));
                    announcement.setSpaceId(cursor.getString(7));
                    announcement.setRead(Boolean.valueOf(cursor.getString(8)));
                    announcement.setCreatorName(cursor.getString(9));
                    announcementsList.add(announcement);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }
        if (announcementsList != null) {
            LOG.trace(String.format("Getting School Announcements ended with announcementsList: %s", announcementsList.toString()));
        }
        return announcementsList;
    }

    /**
     * Matches on the local announcement id and stores the flag as "true" or "false".
     */
    public int updateAnnouncementReadColumn(String localId, boolean isRead) {
        LOG.trace(String.format("updateAnnouncementAsRead started with localID: %s", localId));
        int value;
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_ANNOUNCEMENT_IS_READ, String.valueOf(isRead));
            value = db.update(TABLE_ANNOUNCEMENT, values, KEY_ANNOUNCEMENT_LOCALID + " =?", new String[]{localId});
            db.close();
            LOG.trace(String.format("updateAnnouncementAsRead ended with result: %d", value));
        }
        return value;
    }

    public File getCurrentDatabaseFile() {
        return new File("/data/data/"
                + ctx.getPackageName()
                + "/databases/",
                getDatabaseName());
    }

    /**
     * The backup folder sits under external storage, named after the app and the current user, and
     * is created on demand. The backup file inside it carries DATABASE_NAME.
     */
    public File getBackupDatabaseFile() {
        File dir = new File(Environment.getExternalStorageDirectory()
                + "/" + ctx.getString(R.string.app_name)
                + "/" + BuddyPreferences.getUserName() + "/backup");

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return new File(dir, DATABASE_NAME);
    }

    /**
     * Copies the live database file to the backup location. Returns true when the copy finishes
     * and false when it throws an IOException.
     */
    public final boolean backupDatabase() {

        File from = getCurrentDatabaseFile();

        File to = getBackupDatabaseFile();

        FileManager fm = FileManager.getInstance(Navigator.getInstance(ctx), ctx);
        try {
            fm.copyFile(from, to);
            return true;
        } catch (IOException e) {
            // a failed copy is reported through the return value
        }
        return false;
    }
}
