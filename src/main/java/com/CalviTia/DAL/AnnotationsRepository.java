/*
 * Stores annotation records in one local SQLite table and converts between those rows and
 * AnnotationEntity objects. Callers get a shared helper from getInstance. They then insert, query
 * by content, page, user, type, local id or server id, update single columns or whole rows, and
 * delete by page, content, id or everything. Every data method locks on the same interned name
 * string, opens the database, runs one statement, closes the database and returns, so no
 * connection is held between calls. Query methods read columns by position, so the projection
 * order must match the setter order from index 0 to 12.
 */
package com.CalviTia.DAL;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.CalviTia.Entities.AnnotationEntity;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As a SQLiteOpenHelper subclass, the framework calls onCreate the first time the database file is
 * opened and onUpgrade when DATABASE_VERSION is higher than the version stored in the file.
 */
public class AnnotationsRepository extends SQLiteOpenHelper {

    /**
     * Per-instance logger; methods trace their inputs and results at trace level, including whole
     * entities through their toString.
     */
    final Logger LOG = LoggerFactory.getLogger(AnnotationsRepository.class);

    /**
     * Shared helper handed out by getInstance; it is null until the first call and is never reset
     * in this class.
     */
    private static AnnotationsRepository mInstance = null;

    /**
     * Schema version passed to SQLiteOpenHelper; the framework compares it with the stored version
     * to decide whether onUpgrade runs.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Used both as the database file name and as the monitor every method synchronizes on. A
     * string constant is interned, so all instances of this class share that single lock, not just
     * the singleton.
     */
    private static final String DATABASE_NAME = "annotationsDB";

    /**
     * The only table this class reads or writes.
     */
    private static final String TABLE_ANNOTS = "annotation";
    /**
     * Integer primary key. addAnnotation never sets it, so SQLite assigns it on insert, and
     * readers fetch it back as text through getString.
     */
    private static final String KEY_ID = "id";
    /**
     * This and the remaining columns are declared TEXT, so page numbers, dates and status values
     * are stored and compared as strings.
     */
    private static final String KEY_USERID = "User_id";
    private static final String KEY_TYPE = "Type";
    private static final String KEY_PAGENUM = "PageNum";
    private static final String KEY_TEXT = "Text";
    private static final String KEY_CONTENTID = "ContentID";
    private static final String KEY_PARAMETERS = "Parameters";
    private static final String KEY_DESCRIPTION = "Description";
    private static final String KEY_DATE = "Date";
    private static final String KEY_SERVERID = "serverID";
    /**
     * Column name as it is stored on disk; inserts and queries must use this exact string, or they
     * would target a column the existing table does not have.
     */
    private static final String KEY_USERNAME = "uaserName";
    private static final String KEY_PRIVACY = "privacy";
    private static final String KEY_VISIBLITYSTATUS = "visiblityStatus";

    /**
     * Passing null as the cursor factory gives the default cursors. The file is only opened at the
     * first getReadableDatabase or getWritableDatabase call.
     */
    public AnnotationsRepository(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates the helper lazily on the first call and returns the same object afterwards. It
     * stores the application context rather than ctx, so a short-lived Activity passed in is not
     * held by the static field.
     */
    public static AnnotationsRepository getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new AnnotationsRepository(ctx.getApplicationContext());
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here fixes the positions 0 to 12 that getAllAnnotations reads through
        // SELECT *. Inserting a new column in the middle would shift every later getString index
        // in that method.
        String CREATE_ANNOTATIONS_TABLE_QUERY = "CREATE TABLE " + TABLE_ANNOTS + "("
                +
                KEY_ID + " INTEGER PRIMARY KEY," +
                KEY_USERID + " TEXT," +
                KEY_TYPE + " TEXT," +
                KEY_PAGENUM + " TEXT," +
                KEY_TEXT + " TEXT," +
                KEY_CONTENTID + " TEXT," +
                KEY_PARAMETERS + " TEXT," +
                KEY_DESCRIPTION + " TEXT," +
                KEY_DATE + " TEXT," +
                KEY_SERVERID + " TEXT," +
                KEY_USERNAME + " TEXT," +
                KEY_PRIVACY + " TEXT," +
                KEY_VISIBLITYSTATUS + " TEXT" +
                ")";
        db.execSQL(CREATE_ANNOTATIONS_TABLE_QUERY);
    }

    /**
     * No migration steps run here, so raising DATABASE_VERSION leaves an existing table as it is,
     * and onCreate only runs for a new file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Inserts a new row built from the twelve entity fields other than the id, which SQLite
     * assigns. It returns the new row id, or -1 when SQLiteDatabase.insert fails. annot must be
     * non-null, because its getters are called unconditionally.
     */
    public long addAnnotation(AnnotationEntity annot) {

        // Locking on the shared constant serializes this insert with every other method, so no
        // other call here can close the database between getWritableDatabase and insert.
        synchronized (DATABASE_NAME) {
            if (annot != null)
                LOG.trace(String.format("started, annotation: %s", annot.toString()));
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_USERID, annot.getUserID());
            values.put(KEY_TYPE, annot.getType());
            values.put(KEY_PAGENUM, annot.getPageNum());
            values.put(KEY_TEXT, annot.getText());
            values.put(KEY_CONTENTID, annot.getContentID());
            values.put(KEY_PARAMETERS, annot.getParameters());
            values.put(KEY_DESCRIPTION, annot.getDescription());
            values.put(KEY_DATE, annot.getDate());
            values.put(KEY_SERVERID, annot.getServerID());
            values.put(KEY_USERNAME, annot.getUserName());
            values.put(KEY_PRIVACY, annot.getPrivacy());
            values.put(KEY_VISIBLITYSTATUS, annot.getVisiblityStatus());

            // The null-column-hack argument is not needed, because values always carries twelve
            // keys and the row is never empty.
            long rowID = db.insert(TABLE_ANNOTS, null, values);
            LOG.trace(String.format("annotation added: %d", rowID));
            // The database is closed after each call, so the next method reopens it; the shared
            // lock keeps one thread from closing it while another is inside one of these methods.
            db.close();
            return rowID;
        }
    }

    /**
     * Returns every row as an entity, or an empty list when the table has no rows. It opens the
     * writable database even though it only reads.
     */
    public List<AnnotationEntity> getAllAnnotations() {
        synchronized (DATABASE_NAME) {
            LOG.trace("started");
            List<AnnotationEntity> annotsList = new ArrayList<AnnotationEntity>();
            // SELECT * returns columns in the onCreate order, which is why index 0 is id, 1 is
            // User_id, 2 is Type, and so on up to 12 for visiblityStatus.
            String selectQuery = "SELECT  * FROM " + TABLE_ANNOTS;
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // moveToFirst returns false on an empty result, so the do-while body never runs
            // against a row that does not exist.
            if (cursor.moveToFirst()) {
                do {
                    AnnotationEntity annot = new AnnotationEntity();
                    // The integer id is read as text, so a row with id 7 yields the string "7".
                    annot.setId(cursor.getString(0));
                    annot.setUserID(cursor.getString(1));
                    annot.setType(cursor.getString(2));
                    annot.setPageNum(cursor.getString(3));
                    annot.setText(cursor.getString(4));
                    annot.setContentID(cursor.getString(5));
                    annot.setParameters(cursor.getString(6));
                    annot.setDescription(cursor.getString(7));
                    annot.setDate(cursor.getString(8));
                    annot.setServerID(cursor.getString(9));
                    annot.setUserName(cursor.getString(10));
                    annot.setPrivacy(cursor.getString(11));
                    annot.setVisiblityStatus(cursor.getString(12));
                    annotsList.add(annot);

                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            if (annotsList != null)
                LOG.trace(String.format("result, annotationList: %s", annotsList.toString()));
            // Each entity is built from values copied out of the cursor, so the list stays usable
            // after the cursor and database are closed.
            return annotsList;
        }
    }

    /**
     * Removes every row and returns how many were removed; with a null where clause,
     * SQLiteDatabase.delete deletes all rows and still reports the count. The first trace runs
     * before the lock is taken.
     */
    public int deleteAll() {
        LOG.trace("started");
        synchronized (DATABASE_NAME) {
            SQLiteDatabase db = this.getWritableDatabase();
            int value = db.delete(TABLE_ANNOTS, null, null);
            db.close();
            LOG.trace(String.format("deleted, result: %d", value));
            return value;
        }
    }

    /**
     * Returns all rows for one content, page and user, each matched as an exact string, or an
     * empty list. String.valueOf turns a null argument into the text "null", which matches only
     * rows holding that word, not rows where the column is SQL NULL.
     */
    public List<AnnotationEntity> getAnnotsByPageNum(String contentID, String pageNum, String userID) {
        synchronized (DATABASE_NAME) {
            LOG.trace(String.format("started, contentID: %s, pageNum: %s, userID: %s ", contentID, pageNum, userID));
            SQLiteDatabase db = this.getReadableDatabase();
            List<AnnotationEntity> annotsList = new ArrayList<AnnotationEntity>();
            // The projection names the columns in table order, so indices 0 to 12 below line up
            // with KEY_ID through KEY_VISIBLITYSTATUS. The three ? placeholders bind contentID,
            // pageNum and userID in that order.
            Cursor cursor = db.query(TABLE_ANNOTS, new String[]{KEY_ID, KEY_USERID, KEY_TYPE, KEY_PAGENUM,
                            KEY_TEXT, KEY_CONTENTID, KEY_PARAMETERS, KEY_DESCRIPTION, KEY_DATE, KEY_SERVERID,
                            KEY_USERNAME, KEY_PRIVACY, KEY_VISIBLITYSTATUS}, " ( " + KEY_CONTENTID + " = ? ) AND ( " + KEY_PAGENUM + " = ? ) AND ( " + KEY_USERID + " = ? ) ",
                    new String[]{String.valueOf(contentID), String.valueOf(pageNum), String.valueOf(userID)}, null, null, null, null);

            // When nothing matches, annotsList stays empty and is returned as an empty list rather
            // than null.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        AnnotationEntity anE = new AnnotationEntity();
                        anE.setId(cursor.getString(0));
                        anE.setUserID(cursor.getString(1));
                        anE.setType(cursor.getString(2));
                        anE.setPageNum(cursor.getString(3));
                        anE.setText(cursor.getString(4));
                        anE.setContentID(cursor.getString(5));
                        anE.setParameters(cursor.getString(6));
                        anE.setDescription(cursor.getString(7));
                        anE.setDate(cursor.getString(8));
                        anE.setServerID(cursor.getString(9));
                        anE.setUserName(cursor.getString(10));
                        anE.setPrivacy(cursor.getString(11));
                        anE.setVisiblityStatus(cursor.getString(12));
                        annotsList.add(anE);

                    } while (cursor.moveToNext());
                }
            }
            db.close();
            cursor.close();
            if (annotsList != null)
                LOG.trace(String.format("result, annotationList: %s", annotsList.toString()));
            return annotsList;
        }
    }

    /**
     * The same lookup as getAnnotsByPageNum with an extra exact match on Type. For example, type
     * "Bookmark" returns only that user's bookmark rows on that page, and a type that differs only
     * in letter case matches nothing.
     */
    public List<AnnotationEntity> getAnnotsByPageNumAndType(String contentID, String pageNum, String userID, String type) {
        synchronized (DATABASE_NAME) {
            LOG.trace(String.format("started, contentID: %s, pageNum: %s, userID: %s, type: %s ", contentID, pageNum, userID, type));
            SQLiteDatabase db = this.getReadableDatabase();
            List<AnnotationEntity> annotsList = new ArrayList<AnnotationEntity>();
            Cursor cursor = db.query(TABLE_ANNOTS, new String[]{KEY_ID, KEY_USERID, KEY_TYPE, KEY_PAGENUM,
                            KEY_TEXT, KEY_CONTENTID, KEY_PARAMETERS, KEY_DESCRIPTION, KEY_DATE, KEY_SERVERID,
                            KEY_USERNAME, KEY_PRIVACY, KEY_VISIBLITYSTATUS}, " ( " + KEY_CONTENTID + " = ? ) AND ( " + KEY_PAGENUM + " = ? ) AND ( " + KEY_USERID + " = ? ) AND ( " + KEY_TYPE + " = ? )",
                    new String[]{String.valueOf(contentID), String.valueOf(pageNum), String.valueOf(userID), String.valueOf(type)}, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        AnnotationEntity anE = new AnnotationEntity();
                        anE.setId(cursor.getString(0));
                        anE.setUserID(cursor.getString(1));
                        anE.setType(cursor.getString(2));
                        anE.setPageNum(cursor.getString(3));
                        anE.setText(cursor.getString(4));
                        anE.setContentID(cursor.getString(5));
                        anE.setParameters(cursor.getString(6));
                        anE.setDescription(cursor.getString(7));
                        anE.setDate(cursor.getString(8));
                        anE.setServerID(cursor.getString(9));
                        anE.setUserName(cursor.getString(10));
                        anE.setPrivacy(cursor.getString(11));
                        anE.setVisiblityStatus(cursor.getString(12));
                        annotsList.add(anE);

                    } while (cursor.moveToNext());
                }
            }
            db.close();
            cursor.close();
            if (annotsList != null)
                LOG.trace(String.format("result, annotationList: %s", annotsList.toString()));
            return annotsList;
        }
    }

    /**
     * Loads one row by its local id. The id is trimmed first, so " 12 " looks up "12". A null id
     * throws from trim, before the try block. When no row matches, the first getString throws, and
     * the catch closes both objects and returns null.
     */
    public AnnotationEntity getAnnotByID(String id) {
        synchronized (DATABASE_NAME) {
            LOG.trace(String.format("started, id: %s", id));
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_ANNOTS, new String[]{KEY_ID, KEY_USERID, KEY_TYPE, KEY_PAGENUM,
                            KEY_TEXT, KEY_CONTENTID, KEY_PARAMETERS, KEY_DESCRIPTION, KEY_DATE, KEY_SERVERID,
                            KEY_USERNAME, KEY_PRIVACY, KEY_VISIBLITYSTATUS}, " ( " + KEY_ID + " = ? )",
                    new String[]{id.trim()}, null, null, null, null);

            // The result of moveToFirst is ignored here; an empty cursor is detected only by the
            // exception thrown when reading column 0.
            if (cursor != null)
                cursor.moveToFirst();

            AnnotationEntity anE = new AnnotationEntity();
            try {
                anE.setId(cursor.getString(0));
                anE.setUserID(cursor.getString(1));
                anE.setType(cursor.getString(2));
                anE.setPageNum(cursor.getString(3));
                anE.setText(cursor.getString(4));
                anE.setContentID(cursor.getString(5));
                anE.setParameters(cursor.getString(6));
                anE.setDescription(cursor.getString(7));
                anE.setDate(cursor.getString(8));
                anE.setServerID(cursor.getString(9));
                anE.setUserName(cursor.getString(10));
                anE.setPrivacy(cursor.getString(11));
                anE.setVisiblityStatus(cursor.getString(12));
            } catch (Exception e) {
                e.printStackTrace();
                if (cursor != null)
                    cursor.close();
                db.close();
                return null;
            }
            db.close();
            cursor.close();

            if (anE != null)
                LOG.trace(String.format("result, annotation: %s", anE.toString()));
            return anE;
        }
    }

    /**
     * Loads the row whose serverID column equals serverId, or returns null when none matches.
     * Unlike getAnnotByID, the value is not trimmed, and a null argument becomes the text "null"
     * through String.valueOf.
     */
    public AnnotationEntity getAnnotByServerID(String serverId) {
        synchronized (DATABASE_NAME) {
            LOG.trace(String.format("getAnnotByServerID started, serverId: %s", serverId));
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_ANNOTS, new String[]{KEY_ID, KEY_USERID, KEY_TYPE, KEY_PAGENUM,
                            KEY_TEXT, KEY_CONTENTID, KEY_PARAMETERS, KEY_DESCRIPTION, KEY_DATE, KEY_SERVERID,
                            KEY_USERNAME, KEY_PRIVACY, KEY_VISIBLITYSTATUS}, " ( " + KEY_SERVERID + " = ? )",
                    new String[]{String.valueOf(serverId)}, null, null, null, null);

            // On an empty result the cursor stays before the first row, so the first getString
            // inside the try throws and leads to the null return.
            if (cursor != null)
                cursor.moveToFirst();

            AnnotationEntity anE = new AnnotationEntity();
            try {
                anE.setId(cursor.getString(0));
                anE.setUserID(cursor.getString(1));
                anE.setType(cursor.getString(2));
                anE.setPageNum(cursor.getString(3));
                anE.setText(cursor.getString(4));
                anE.setContentID(cursor.getString(5));
                anE.setParameters(cursor.getString(6));
                anE.setDescription(cursor.getString(7));
                anE.setDate(cursor.getString(8));
                anE.setServerID(cursor.getString(9));
                anE.setUserName(cursor.getString(10));
                anE.setPrivacy(cursor.getString(11));
                anE.setVisiblityStatus(cursor.getString(12));
            } catch (Exception e) {
                e.printStackTrace();
                if (cursor != null)
                    cursor.close();
                db.close();
                return null;
            }
            db.close();
            cursor.close();

            if (anE != null)
                LOG.trace(String.format("result, annotation: %s", anE.toString()));
            return anE;
        }
    }

    /**
     * Matches on the serverID column exactly as getAnnotByServerID does, and returns the first
     * such row or null. The only difference is that its catch returns null without printing a
     * stack trace.
     */
    public AnnotationEntity getAnnotByUniqueID(String uniqueID) {
        synchronized (DATABASE_NAME) {
            LOG.trace(String.format("started, uniqueID: %s", uniqueID));
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_ANNOTS, new String[]{KEY_ID, KEY_USERID, KEY_TYPE, KEY_PAGENUM,
                            KEY_TEXT, KEY_CONTENTID, KEY_PARAMETERS, KEY_DESCRIPTION, KEY_DATE, KEY_SERVERID,
                            KEY_USERNAME, KEY_PRIVACY, KEY_VISIBLITYSTATUS}, " ( " + KEY_SERVERID + " = ? )",
                    new String[]{String.valueOf(uniqueID)}, null, null, null, null);

            if (cursor != null)
                cursor.moveToFirst();

            AnnotationEntity anE = new AnnotationEntity();
            try {
                anE.setId(cursor.getString(0));
                anE.setUserID(cursor.getString(1));
                anE.setType(cursor.getString(2));
                anE.setPageNum(cursor.getString(3));
                anE.setText(cursor.getString(4));
                anE.setContentID(cursor.getString(5));
                anE.setParameters(cursor.getString(6));
                anE.setDescription(cursor.getString(7));
                anE.setDate(cursor.getString(8));
                anE.setServerID(cursor.getString(9));
                anE.setUserName(cursor.getString(10));
                anE.setPrivacy(cursor.getString(11));
                anE.setVisiblityStatus(cursor.getString(12));
            } catch (Exception e) {
                if (cursor != null)
                    cursor.close();
                db.close();
                return null;
            }
            db.close();
            cursor.close();

            if (anE != null)
                LOG.trace(String.format("result, annotation: %s", anE.toString()));
            return anE;
        }
    }

    /**
     * Returns every row of one content owned by one user, across all pages and types, or an empty
     * list.
     */
    public List<AnnotationEntity> getAnnotsByContentIDForUser(String contentID, String userID) {
        synchronized (DATABASE_NAME) {
            LOG.trace(String.format("getAnnotsByContentIDForUser started, contentID: %s, userID: %s", contentID, userID));
            SQLiteDatabase db = this.getReadableDatabase();
            List<AnnotationEntity> annotsList = new ArrayList<AnnotationEntity>();
            Cursor cursor = db.query(TABLE_ANNOTS, new String[]{KEY_ID, KEY_USERID, KEY_TYPE, KEY_PAGENUM,
                            KEY_TEXT, KEY_CONTENTID, KEY_PARAMETERS, KEY_DESCRIPTION, KEY_DATE, KEY_SERVERID,
                            KEY_USERNAME, KEY_PRIVACY, KEY_VISIBLITYSTATUS}, " ( " + KEY_CONTENTID + " = ? ) AND ( " + KEY_USERID + " = ? ) ",
                    new String[]{String.valueOf(contentID), String.valueOf(userID)}, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        AnnotationEntity anE = new AnnotationEntity();
                        anE.setId(cursor.getString(0));
                        anE.setUserID(cursor.getString(1));
                        anE.setType(cursor.getString(2));
                        anE.setPageNum(cursor.getString(3));
                        anE.setText(cursor.getString(4));
                        anE.setContentID(cursor.getString(5));
                        anE.setParameters(cursor.getString(6));
                        anE.setDescription(cursor.getString(7));
                        anE.setDate(cursor.getString(8));
                        anE.setServerID(cursor.getString(9));
                        anE.setUserName(cursor.getString(10));
                        anE.setPrivacy(cursor.getString(11));
                        anE.setVisiblityStatus(cursor.getString(12));
                        annotsList.add(anE);

                    } while (cursor.moveToNext());
                }
            }

            db.close();
            cursor.close();

            if (annotsList != null)
                LOG.trace(String.format("result, annotation: %s", annotsList.toString()));
            return annotsList;
        }
    }

    /**
     * Adds an exact Type match to getAnnotsByContentIDForUser. The missing space before the second
     * AND still parses, since SQL needs no whitespace after a closing parenthesis.
     */
    public List<AnnotationEntity> getAnnotsByContentIDForUserByType(String contentID, String userID, String type) {
        synchronized (DATABASE_NAME) {
            LOG.trace(String.format("getAnnotsByContentIDForUserByType started, contentID: %s, userID: %s", contentID, userID));
            SQLiteDatabase db = this.getReadableDatabase();
            List<AnnotationEntity> annotsList = new ArrayList<AnnotationEntity>();
            Cursor cursor = db.query(TABLE_ANNOTS, new String[]{KEY_ID, KEY_USERID, KEY_TYPE, KEY_PAGENUM,
                            KEY_TEXT, KEY_CONTENTID, KEY_PARAMETERS, KEY_DESCRIPTION, KEY_DATE, KEY_SERVERID,
                            KEY_USERNAME, KEY_PRIVACY, KEY_VISIBLITYSTATUS}, " ( " + KEY_CONTENTID + " = ? ) AND ( " + KEY_USERID + " = ? )AND ( " + KEY_TYPE + " = ? ) ",
                    new String[]{String.valueOf(contentID), String.valueOf(userID), String.valueOf(type)}, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        AnnotationEntity anE = new AnnotationEntity();
                        anE.setId(cursor.getString(0));
                        anE.setUserID(cursor.getString(1));
                        anE.setType(cursor.getString(2));
                        anE.setPageNum(cursor.getString(3));
                        anE.setText(cursor.getString(4));
                        anE.setContentID(cursor.getString(5));
                        anE.setParameters(cursor.getString(6));
                        anE.setDescription(cursor.getString(7));
                        anE.setDate(cursor.getString(8));
                        anE.setServerID(cursor.getString(9));
                        anE.setUserName(cursor.getString(10));
                        anE.setPrivacy(cursor.getString(11));
                        anE.setVisiblityStatus(cursor.getString(12));
                        annotsList.add(anE);

                    } while (cursor.moveToNext());
                }
            }

            db.close();
            cursor.close();

            if (annotsList != null)
                LOG.trace(String.format("result, annotation: %s", annotsList.toString()));
            return annotsList;
        }
    }

    /**
     * Returns every row of the content regardless of user, page or type, or an empty list when the
     * content has none.
     */
    public List<AnnotationEntity> getAnnotsByContentID(String contentID) {
        synchronized (DATABASE_NAME) {
            LOG.trace(String.format("started, contentID: %s", contentID));
            SQLiteDatabase db = this.getReadableDatabase();
            List<AnnotationEntity> annotsList = new ArrayList<AnnotationEntity>();
            Cursor cursor = db.query(TABLE_ANNOTS, new String[]{KEY_ID, KEY_USERID, KEY_TYPE, KEY_PAGENUM,
                            KEY_TEXT, KEY_CONTENTID, KEY_PARAMETERS, KEY_DESCRIPTION, KEY_DATE, KEY_SERVERID,
                            KEY_USERNAME, KEY_PRIVACY, KEY_VISIBLITYSTATUS}, " ( " + KEY_CONTENTID + " = ? )",
                    new String[]{String.valueOf(contentID)}, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        AnnotationEntity anE = new AnnotationEntity();
                        anE.setId(cursor.getString(0));
                        anE.setUserID(cursor.getString(1));
                        anE.setType(cursor.getString(2));
                        anE.setPageNum(cursor.getString(3));
                        anE.setText(cursor.getString(4));
                        anE.setContentID(cursor.getString(5));
                        anE.setParameters(cursor.getString(6));
                        anE.setDescription(cursor.getString(7));
                        anE.setDate(cursor.getString(8));
                        anE.setServerID(cursor.getString(9));
                        anE.setUserName(cursor.getString(10));
                        anE.setPrivacy(cursor.getString(11));
                        anE.setVisiblityStatus(cursor.getString(12));
                        annotsList.add(anE);
                    } while (cursor.moveToNext());
                }
            }

            db.close();
            cursor.close();

            if (annotsList != null)
                LOG.trace(String.format("result, annotation: %s", annotsList.toString()));
            return annotsList;
        }
    }

    /**
     * Returns rows of one type within one content for all users, since no User_id condition is
     * applied.
     */
    public List<AnnotationEntity> getAnnotsByType(String contentID, String type) {
        synchronized (DATABASE_NAME) {
            LOG.trace(String.format("started, contentID: %s, type: %s", contentID, type));
            SQLiteDatabase db = this.getReadableDatabase();
            List<AnnotationEntity> annotsList = new ArrayList<AnnotationEntity>();
            Cursor cursor = db.query(TABLE_ANNOTS, new String[]{KEY_ID, KEY_USERID, KEY_TYPE, KEY_PAGENUM,
                            KEY_TEXT, KEY_CONTENTID, KEY_PARAMETERS, KEY_DESCRIPTION, KEY_DATE, KEY_SERVERID,
                            KEY_USERNAME, KEY_PRIVACY, KEY_VISIBLITYSTATUS}, " ( " + KEY_CONTENTID + " = ? ) AND ( " + KEY_TYPE + " = ? ) ",
                    new String[]{String.valueOf(contentID), String.valueOf(type)}, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        AnnotationEntity anE = new AnnotationEntity();
                        anE.setId(cursor.getString(0));
                        anE.setUserID(cursor.getString(1));
                        anE.setType(cursor.getString(2));
                        anE.setPageNum(cursor.getString(3));
                        anE.setText(cursor.getString(4));
                        anE.setContentID(cursor.getString(5));
                        anE.setParameters(cursor.getString(6));
                        anE.setDescription(cursor.getString(7));
                        anE.setDate(cursor.getString(8));
                        anE.setServerID(cursor.getString(9));
                        anE.setUserName(cursor.getString(10));
                        anE.setPrivacy(cursor.getString(11));
                        anE.setVisiblityStatus(cursor.getString(12));
                        annotsList.add(anE);

                    } while (cursor.moveToNext());
                }
            }
            db.close();
            cursor.close();

            if (annotsList != null)
                LOG.trace(String.format("result, annotation: %s", annotsList.toString()));
            return annotsList;
        }
    }

    /**
     * Returns the first row of type Bookmark on the given page of the content, for any user, or
     * null when there is none. The Type literal is written into the SQL, while content and page
     * are bound as arguments.
     */
    public AnnotationEntity getBookMarksOnPage(String contentID, String pageNum) {
        synchronized (DATABASE_NAME) {
            LOG.trace(String.format("started, contentID: %s, pageNum: %s", contentID, pageNum));
            SQLiteDatabase db = this.getReadableDatabase();

            // No ORDER BY is given, so when several bookmark rows exist on the page, the one
            // returned is whichever the cursor yields first.
            Cursor cursor = db.query(TABLE_ANNOTS, new String[]{KEY_ID, KEY_USERID, KEY_TYPE, KEY_PAGENUM,
                            KEY_TEXT, KEY_CONTENTID, KEY_PARAMETERS, KEY_DESCRIPTION, KEY_DATE, KEY_SERVERID,
                            KEY_USERNAME, KEY_PRIVACY, KEY_VISIBLITYSTATUS}, " ( " + KEY_CONTENTID + " = ? ) AND ( " + KEY_PAGENUM +
                            " = ? )  AND ( " + KEY_TYPE + " = '" + "Bookmark" + "' ) ",
                    new String[]{String.valueOf(contentID), String.valueOf(pageNum)}, null, null, null, null);
            AnnotationEntity anE = null;
            boolean value = false;

            // Testing moveToFirst here gives a null result for an empty page without going through
            // an exception, unlike the single-row lookups above.
            if (cursor != null && cursor.moveToFirst()) {
                anE = new AnnotationEntity();
                anE.setId(cursor.getString(0));
                anE.setUserID(cursor.getString(1));
                anE.setType(cursor.getString(2));
                anE.setPageNum(cursor.getString(3));
                anE.setText(cursor.getString(4));
                anE.setContentID(cursor.getString(5));
                anE.setParameters(cursor.getString(6));
                anE.setDescription(cursor.getString(7));
                anE.setDate(cursor.getString(8));
                anE.setServerID(cursor.getString(9));
                anE.setUserName(cursor.getString(10));
                anE.setPrivacy(cursor.getString(11));
                anE.setVisiblityStatus(cursor.getString(12));
            }
            db.close();
            cursor.close();

            if (value != false)
                LOG.trace(String.format("result, annotation: %s", anE.toString()));
            return anE;
        }
    }

    /**
     * Overwrites all twelve non-id columns of the row with the given local id and returns the
     * number of rows changed, which is 0 when the id is unknown. Null entity fields are written as
     * SQL NULL, so this is a full replace, not a merge. annot must be non-null.
     */
    public int updateAnnotationByID(String id, AnnotationEntity annot) {
        synchronized (DATABASE_NAME) {
            if (annot != null)
                LOG.trace(String.format("started, id: %s, annot: %s", id, annot.toString()));
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_USERID, annot.getUserID());
            values.put(KEY_TYPE, annot.getType());
            values.put(KEY_PAGENUM, annot.getPageNum());
            values.put(KEY_TEXT, annot.getText());
            values.put(KEY_CONTENTID, annot.getContentID());
            values.put(KEY_PARAMETERS, annot.getParameters());
            values.put(KEY_DESCRIPTION, annot.getDescription());
            values.put(KEY_DATE, annot.getDate());
            values.put(KEY_SERVERID, annot.getServerID());
            values.put(KEY_USERNAME, annot.getUserName());
            values.put(KEY_PRIVACY, annot.getPrivacy());
            values.put(KEY_VISIBLITYSTATUS, annot.getVisiblityStatus());

            // Because id is the primary key, the result is 1 for an existing row and 0 otherwise.
            int value = db.update(TABLE_ANNOTS, values, KEY_ID + " = ?", new String[]{id});
            db.close();
            LOG.trace(String.format("updated, result: %d", value));
            return value;
        }
    }

    // Deletes all non-bookmark annotations on the given page of the content
    public void deleteAnnotation(String contentID, String pageNum) {
        synchronized (DATABASE_NAME) {
            LOG.trace(String.format("started, contentID: %s, pageNum: %s", contentID, pageNum));
            SQLiteDatabase db = this.getWritableDatabase();

            // The rule applies to every user. Type != 'Bookmark' is not true for rows whose Type
            // is NULL, so those rows survive along with bookmarks. For example, a page with one
            // bookmark, one row of another type and one row with NULL Type loses only the middle
            // row.
            db.delete(TABLE_ANNOTS, " ( " + KEY_CONTENTID + " = ? ) AND ( " + KEY_PAGENUM + " = ? ) AND ( " + KEY_TYPE + " != 'Bookmark'" + ")",
                    new String[]{String.valueOf(contentID), String.valueOf(pageNum)});

            db.close();
            LOG.trace(String.format("deleted"));
        }
    }

    // Delete All Annotation of the given content
    public void deleteAnnotationsForContent(String contentID) {
        synchronized (DATABASE_NAME) {
            LOG.trace(String.format("started, contentID: %s", contentID));
            SQLiteDatabase db = this.getWritableDatabase();

            // Bookmarks and rows of every user and page are removed alike; the number of rows
            // deleted is not returned.
            db.delete(TABLE_ANNOTS, " ( " + KEY_CONTENTID + " = ? ) ", new String[]{String.valueOf(contentID)});

            db.close();
            LOG.trace("deleted");
        }
    }

    // Deleting a single row of the given unique id
    public void deleteAnnotationByID(String annotationID) {
        synchronized (DATABASE_NAME) {
            LOG.trace(String.format("started, annotationID: %s", annotationID));
            SQLiteDatabase db = this.getWritableDatabase();
            // Removes at most one row, since id is the primary key. The count is 0 when nothing
            // matched, and it is only logged, not returned.
            int value = db.delete(TABLE_ANNOTS, KEY_ID + "=?", new String[]{String.valueOf(annotationID)});
            LOG.trace(String.format("deleted, result: %d", value));
            db.close();
        }
    }

    /**
     * Changes only the Date column of one row by local id and returns the number of rows changed.
     * The date text is stored exactly as given, with no format check.
     */
    public int updateAnnotationsDate(String id, String date) {
        synchronized (DATABASE_NAME) {
            LOG.trace(String.format("started, date: %s status: %s", id, date));
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_DATE, date);

            // updating row
            int value = db.update(TABLE_ANNOTS, values, KEY_ID + " =?", new String[]{id});
            db.close();
            LOG.trace(String.format("updated, result: %d", value));
            return value;
        }
    }

    /**
     * Sets only the visibility column of one row by local id, leaving the other columns untouched.
     * It returns 1 when the row exists, else 0.
     */
    public int updateAnnotationVisiblityStatus(String id, String visiblity) {
        synchronized (DATABASE_NAME) {
            LOG.trace(String.format("updateAnnotationVisiblityStatus started, id: %s visiblity: %s", id, visiblity));
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_VISIBLITYSTATUS, visiblity);
            int val = db.update(TABLE_ANNOTS, values, KEY_ID + " =?",
                    new String[]{id});
            db.close();

            LOG.trace(String.format("updateAnnotationVisiblityStatus updated, result: %d", val));
            return val;
        }

    }

    /**
     * Sets the same visibility value on every row of the content, across all users and pages, and
     * returns how many rows changed. For a content with 8 annotations the result is 8.
     */
    public int updateAnnotationVisiblityStatusForContent(String contentId, String visiblity) {
        synchronized (DATABASE_NAME) {
            LOG.trace(String.format("updateAnnotationVisiblityStatusForContent started, contentId: %s visiblity: %s", contentId, visiblity));
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_VISIBLITYSTATUS, visiblity);
            int val = db.update(TABLE_ANNOTS, values, KEY_CONTENTID + " =?",
                    new String[]{contentId});
            db.close();

            LOG.trace(String.format("updateAnnotationVisiblityStatusForContent updated, result: %d", val));
            return val;
        }

    }

    /**
     * Stores a server-side id on the row with the given local id, which is the column
     * getAnnotByServerID and getAnnotByUniqueID search. It returns 1 or 0.
     */
    public int updateAnnotationServerID(String id, String serverID) {
        synchronized (DATABASE_NAME) {
            LOG.trace(String.format("updateAnnotationServerID started, id: %s serverID: %s", id, serverID));
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_SERVERID, serverID);
            int val = db.update(TABLE_ANNOTS, values, KEY_ID + " =?",
                    new String[]{id});
            db.close();

            LOG.trace(String.format("updateAnnotationServerID updated, result: %d", val));
            return val;
        }

    }

    /**
     * Counts rows of every type and user on one page of the content. pageNum arrives as an int and
     * is bound as its decimal text, so 5 matches rows stored as "5" but not "05".
     */
    public int getAnnotsCountPerPage(String localContentId, int pageNum) {
        synchronized (DATABASE_NAME) {
            LOG.trace(String.format("getAnnotsCountPerPage started, contentID: %s, pageNum: %d", localContentId, pageNum));
            SQLiteDatabase db = this.getReadableDatabase();
            int count;

            // The table and column names are written out here instead of using the TABLE_ANNOTS
            // and KEY_ constants, so renaming a constant would not change this query.
            Cursor cursor = db.rawQuery("select count(*) from annotation where ContentID=? and PageNum=?",
                    new String[]{String.valueOf(localContentId), String.valueOf(pageNum)});
            // count(*) always yields exactly one row, so moveToFirst succeeds and getInt returns 0
            // even when the page has no annotations.
            cursor.moveToFirst();
            count = cursor.getInt(0);
            db.close();
            cursor.close();

            LOG.trace(String.format("result, count: %d", count));
            return count;
        }
    }
}
