package com.CalviTia.Badging;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One row of the launcher's badge provider (content://com.sec.badge/apps): the app's package, its
 * launcher class and the number shown on its icon. Launchers without that provider have no badge.
 */
public class Badge implements BadgeColumns {

	private static final Logger LOG = LoggerFactory.getLogger(Badge.class);

	private static final String AUTHORITY = "com.sec.badge";
	private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/apps");

	private long mId = -1;
	public String mPackage;
	public String mClass;
	public int mBadgeCount;

	public Badge() {
	}

	/** True when the launcher offers the badge provider. */
	public static boolean isBadgingSupported(Context context) {
		return context.getPackageManager().resolveContentProvider(AUTHORITY, 0) != null;
	}

	/** This app's row, or null when it has none yet. */
	public static Badge getBadge(Context context) {
		Cursor cursor = context.getContentResolver().query(CONTENT_URI,
				new String[] { ID, PACKAGE, CLASS, BADGE_COUNT }, PACKAGE + "=?",
				new String[] { context.getPackageName() }, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			Badge badge = new Badge();
			badge.mId = cursor.getLong(cursor.getColumnIndex(ID));
			badge.mPackage = cursor.getString(cursor.getColumnIndex(PACKAGE));
			badge.mClass = cursor.getString(cursor.getColumnIndex(CLASS));
			badge.mBadgeCount = cursor.getInt(cursor.getColumnIndex(BADGE_COUNT));
			return badge;
		} finally {
			cursor.close();
		}
	}

	/** Inserts this badge as a new row. */
	public boolean save(Context context) {
		Uri uri = context.getContentResolver().insert(CONTENT_URI, toValues());
		if (uri == null) {
			LOG.warn("badge provider refused the new row");
			return false;
		}
		mId = ContentUris.parseId(uri);
		return true;
	}

	/** Writes this badge over its row (found by id, else by package). */
	public boolean update(Context context) {
		int rows;
		if (mId >= 0) {
			rows = context.getContentResolver().update(ContentUris.withAppendedId(CONTENT_URI, mId), toValues(),
					null, null);
		} else {
			rows = context.getContentResolver().update(CONTENT_URI, toValues(), PACKAGE + "=?",
					new String[] { mPackage });
		}
		return rows > 0;
	}

	private ContentValues toValues() {
		ContentValues values = new ContentValues();
		values.put(PACKAGE, mPackage);
		values.put(CLASS, mClass);
		values.put(BADGE_COUNT, mBadgeCount);
		return values;
	}
}
