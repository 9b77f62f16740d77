package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's telephony carriers provider (authority "telephony"), which a device
 * has and Robolectric lacks; tests and runs register it. content://telephony/carriers lists
 * and takes the APN rows; content://telephony/carriers/preferapn gives the preferred row, and
 * an update with apn_id makes that row the preferred one.
 */
public class TelephonyProvider extends ContentProvider {
	private static final String[] COLUMNS = { "_id", "name", "apn", "user", "password", "proxy",
			"port" };
	private final List<Object[]> rows = new ArrayList<Object[]>();
	private long preferred = -1;

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * query ignores projection, selection, selectionArgs and sortOrder and always returns all
	 * seven columns, unlike the platform provider, which applies them.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		boolean prefer = "preferapn".equals(uri.getLastPathSegment());
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		for (Object[] row : rows) {
			if (!prefer || row[0].equals(preferred)) {
				cursor.addRow(row);
			}
		}
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		Object[] row = new Object[COLUMNS.length];
		row[0] = (long) rows.size() + 1;
		for (int i = 1; i < COLUMNS.length; i++) {
			row[i] = values.getAsString(COLUMNS[i]);
		}
		rows.add(row);
		return ContentUris.withAppendedId(uri, (Long) row[0]);
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		Long id = values.getAsLong("apn_id");
		if (!"preferapn".equals(uri.getLastPathSegment()) || id == null || id < 1
				|| id > rows.size()) {
			return 0;
		}
		preferred = id;
		return 1;
	}

	/**
	 * delete removes nothing and returns 0, unlike the platform provider.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
