/*
 * Stores annotation entities in a local SQLite table named favorites and reads them back, normally
 * through one shared helper returned by getInstance. Every data method takes the same lock on
 * DATABASE_NAME, opens a database handle, runs one insert, query, update or delete, and closes the
 * handle before returning. Calls from different threads therefore run one at a time. Readers map
 * cursor columns to AnnotationEntity setters by position, so the column order in onCreate, the
 * query projections and the index numbers in the readers must stay in step.
 */
package com.CalviTia.DAL;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.CalviTia.Entities.AnnotationEntity;

import java.util.ArrayList;
import java.util.List;

public class FavoritesRepository extends SQLiteOpenHelper{
	
	
	/**
	 * Only version 1 exists; raising it makes the helper call onUpgrade, which only logs, so no
	 * schema change would be applied.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_NAME = "favsDB";
	private static final String TABLE_FAVS = "favorites";

	// Favs Table Columns names
	private static final String KEY_ID = "id";
	/**
	 * Holds the entity's own id from getId, kept apart from the INTEGER primary key in KEY_ID,
	 * which no reader copies into the entity.
	 */
	private static final String KEY_LOCALID = "localID";
	private static final String KEY_USERID = "User_id";
	private static final String KEY_TYPE = "Type";
	private static final String KEY_PAGENUM = "PageNum";
	private static final String KEY_TEXT = "Text";
	private static final String KEY_CONTENTID = "ContentID";
	private static final String KEY_PARAMETERS = "Parameters";
	private static final String KEY_DESCRIPTION = "Description";
	private static final String KEY_SERVERID = "serverID";
	/**
	 * The column is created with this exact spelling, so changing the string would break queries
	 * against databases already created.
	 */
	private static final String KEY_USERNAME = "uaserName";
	private static final String KEY_PRIVACY = "privacy";
	private static final String KEY_DATE = "Date";

	/**
	 * Lazily set by getInstance and kept for the life of the process; the constructor is still
	 * public, so other instances can also be created.
	 */
	private static FavoritesRepository mInstance = null;

	private static final String TAG = "FavoritesRepository";

	public FavoritesRepository(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	/**
	 * 
	 * @return the shared FavoritesRepository instance
	 */
	public static FavoritesRepository getInstance(Context ctx) {
 
        if (mInstance == null) {
            // The application context is kept instead of the caller's, so a short-lived Activity
            // passed in is not held by the static instance.
            mInstance = new FavoritesRepository(ctx.getApplicationContext());
        }
        return mInstance;
    }
	
	/**
	 * Method is called during creation of the database
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// This order fixes the positions SELECT * returns: id 0, User_id 1, Type 2, PageNum 3,
		// Text 4, ContentID 5, Parameters 6, Description 7, Date 8, serverID 9, uaserName 10,
		// privacy 11, localID 12; every reader's getString indexes depend on it.
		String CREATE_ANNOTATIONS_TABLE_QUERY = "CREATE TABLE " + TABLE_FAVS
				+ "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_USERID
				+ " TEXT," + KEY_TYPE + " TEXT," + KEY_PAGENUM + " TEXT,"
				+ KEY_TEXT + " TEXT," + KEY_CONTENTID + " TEXT,"
				+ KEY_PARAMETERS + " TEXT," + KEY_DESCRIPTION + " TEXT,"
				+ KEY_DATE + " TEXT," + KEY_SERVERID + " TEXT," + KEY_USERNAME
				+ " TEXT," + KEY_PRIVACY + " TEXT," + KEY_LOCALID + " TEXT)";
		db.execSQL(CREATE_ANNOTATIONS_TABLE_QUERY);
	}

	/**
	 * Called when the database needs to be upgraded
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade: Old version: " + oldVersion + " New version: "
				+ newVersion);
	}

	/**
	 * Returns the new row's primary key, or -1 when SQLite's insert fails; every column except the
	 * auto-assigned id is filled from the entity.
	 */
	public long addAnnotation(AnnotationEntity annot) {

		// The string constant serves as a single class-wide lock shared by every method, so all
		// instances and threads serialize their database work on it.
		synchronized (DATABASE_NAME) {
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
			// The entity id goes into localID, the column that getAnnotByID,
			// updateAnnotationFavServerID and deleteAnnotationFromFavsByLocalID match on.
			values.put(KEY_LOCALID, annot.getId());

			// Inserting Row
			long rowID = db.insert(TABLE_FAVS, null, values);

			db.close(); // Closing database connection

			// return the row id of the newly inserted annotation
			return rowID;
		}
	}
	
	// Getting All Annotations
	public List<AnnotationEntity> getAllAnnotations() {
		synchronized (DATABASE_NAME) {
		List<AnnotationEntity> annotsList = new ArrayList<AnnotationEntity>();

		// SELECT * returns columns in table order, so index 1 is User_id and index 12 is localID,
		// matching the reads below; column 0, the primary key, is skipped.
		String selectQuery = "SELECT  * FROM " + TABLE_FAVS;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// On an empty table moveToFirst is false and an empty list is returned.
		if (cursor.moveToFirst()) {
			do {
				AnnotationEntity annot = new AnnotationEntity();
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
				annot.setId(cursor.getString(12));

				annotsList.add(annot);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();

		// return annotations list
		return annotsList;
	  }
	}
	
	// Getting Annotation by local Id
	public AnnotationEntity getAnnotByID(String id) {
		
		synchronized (DATABASE_NAME) {
		SQLiteDatabase db = this.getReadableDatabase();

		// The projection repeats the table's column order so the cursor indexes match those used
		// in getAllAnnotations.
		Cursor cursor = db.query(TABLE_FAVS, new String[] { KEY_ID, KEY_USERID,
				KEY_TYPE, KEY_PAGENUM, KEY_TEXT, KEY_CONTENTID, KEY_PARAMETERS,
				KEY_DESCRIPTION, KEY_DATE, KEY_SERVERID, KEY_USERNAME,
				KEY_PRIVACY, KEY_LOCALID }, " ( " + KEY_LOCALID + " = ? )",
				new String[] { String.valueOf(id) }, null, null, null, null);
		if (cursor != null)
			cursor.moveToFirst();

		AnnotationEntity anE = new AnnotationEntity();
		// When no row has this localID the cursor sits before the first row and getString throws,
		// so the catch closes both handles and returns null; with several matches only the first
		// row is returned.
		try {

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
			anE.setId(cursor.getString(12));

		} catch (Exception e) {
			if (cursor != null)
				cursor.close();
			db.close();
			return null;
		}

		db.close();

		cursor.close();
		return anE;
	  }
	}
	
	// Getting Annotation by Server Id
	public AnnotationEntity getAnnotByServerID(String serverID) {

		synchronized (DATABASE_NAME) {
			SQLiteDatabase db = this.getReadableDatabase();

			// Same positional mapping and null-on-no-match behaviour as getAnnotByID, but rows are
			// matched on serverID.
			Cursor cursor = db.query(TABLE_FAVS, new String[] { KEY_ID,
					KEY_USERID, KEY_TYPE, KEY_PAGENUM, KEY_TEXT, KEY_CONTENTID,
					KEY_PARAMETERS, KEY_DESCRIPTION, KEY_DATE, KEY_SERVERID,
					KEY_USERNAME, KEY_PRIVACY, KEY_LOCALID }, " ( "
					+ KEY_SERVERID + " = ? )", new String[] { String.valueOf(serverID) },
					null, null, null, null);
			if (cursor != null)
				cursor.moveToFirst();

			AnnotationEntity anE = new AnnotationEntity();
			try {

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
				anE.setId(cursor.getString(12));

			} catch (Exception e) {
				if (cursor != null)
					cursor.close();
				db.close();
				return null;
			}

			db.close();

			cursor.close();
			return anE;
			
		}
	}	
	
	// Getting Annotation for a contentID
	public List<AnnotationEntity> getAnnotsByContentID(String contentID) {
		
		AnnotationEntity anE;
		synchronized (DATABASE_NAME) {
		SQLiteDatabase db = this.getReadableDatabase();
		List<AnnotationEntity> annotsList = new ArrayList<AnnotationEntity>();

		Cursor cursor = db.query(TABLE_FAVS, new String[] { KEY_ID, KEY_USERID,
				KEY_TYPE, KEY_PAGENUM, KEY_TEXT, KEY_CONTENTID, KEY_PARAMETERS,
				KEY_DESCRIPTION, KEY_DATE, KEY_SERVERID, KEY_USERNAME,
				KEY_PRIVACY, KEY_LOCALID }, " ( " + KEY_CONTENTID + " = ? )",
				new String[] { String.valueOf(contentID) }, null, null, null, null);

		// No matching rows gives an empty list rather than null.
		if (cursor != null && cursor.moveToFirst()) {
			do {

				anE = new AnnotationEntity();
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
				anE.setId(cursor.getString(12));
				annotsList.add(anE);
			} while (cursor.moveToNext());
		}

		db.close();

		cursor.close();
		return annotsList;
	  }
	}

	/**
	 * Sets serverID on the rows whose localID equals id and returns how many rows changed, 0 when
	 * none match.
	 */
	public int updateAnnotationFavServerID(String id, String serverID) {
		
		synchronized (DATABASE_NAME) {

			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues values = new ContentValues();

			values.put(KEY_SERVERID, serverID);


			int value = db.update(TABLE_FAVS, values, KEY_LOCALID + " =?",
					new String[] { id });

			db.close();
			return value;
		}
		
	}

	/**
	 * A null where clause deletes every row; the returned value is the number of rows removed.
	 */
	public int deleteAll() {
		Log.i(TAG, "deleting Favs Database");
		synchronized (DATABASE_NAME) {
			SQLiteDatabase db = this.getWritableDatabase();
			int value = db.delete(TABLE_FAVS, null, null);
			db.close();			
			Log.i(TAG, "deleting Favs Database result: " + value);
			return value;			
		}
	}
	/**
	 * Matches on the INTEGER primary key column, not on localID; the id string is bound as a query
	 * argument.
	 */
	public void deleteAnnotationFromFavs(String id) {
		synchronized (DATABASE_NAME) {
			SQLiteDatabase db = this.getWritableDatabase();
			int result = db.delete(TABLE_FAVS, " ( " + KEY_ID + " = ?)",
					new String[] { String.valueOf(id) });
			Log.i(TAG, "deleteAnnotationFromFavsByLocalID: result: " + result);
			db.close();
		}

	}

	public void deleteAnnotationFromFavsByLocalID(String localId) {
		synchronized (DATABASE_NAME) {
			SQLiteDatabase db = this.getWritableDatabase();
			int result = db.delete(TABLE_FAVS, " ( " + KEY_LOCALID + " = ?)",
					new String[] { String.valueOf(localId) });
			Log.i(TAG, "deleteAnnotationFromFavsByLocalID: result: " + result);
			db.close();
		}

	}
	
	public void deleteFavAnnotationsForContent(String contentID) {

		synchronized (DATABASE_NAME) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.delete(TABLE_FAVS, " ( " + KEY_CONTENTID + " = ? ) ",
					new String[] { String.valueOf(contentID) });
			db.close();
		}
	}
	
	/**
	 * Removes every row with this serverID, so duplicate rows for one server id are all deleted.
	 */
	public void deleteAnnotationFromFavsByServerID(String serverID) {
		synchronized (DATABASE_NAME) {
			SQLiteDatabase db = this.getWritableDatabase();
			int result = db.delete(TABLE_FAVS, " ( " + KEY_SERVERID + " = ?)",
					new String[] { String.valueOf(serverID) });
			Log.i(TAG, "deleteAnnotationFromFavsByLocalID: result: " + result);
			db.close();
		}

	}


}
