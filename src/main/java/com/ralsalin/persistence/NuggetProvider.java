/*
 * A content provider over the nugget and collection tables of NuggetDatabase. A UriMatcher maps
 * each table's directory URI and its numeric item URI to a code; getTable turns the code into a
 * table name and throws IllegalArgumentException for anything else. For item URIs, query, update
 * and delete AND a "table.id = ?" clause onto the caller's selection, taking the id from the URI,
 * while insert accepts only directory URIs. Writes that change something call notifyChange, and
 * query registers its cursor for notifications on the requested URI.
 */
package com.ralsalin.persistence;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.ralsalin.persistence.NuggetContract.Collection;
import com.ralsalin.persistence.NuggetContract.Nugget;
import com.ralsalin.persistence.NuggetDatabase.Tables;

/**
 * Serves the nugget and collection tables under the "com.ralsalin" authority. Selections may
 * use table-qualified column names such as "nugget.id".
 */
public class NuggetProvider extends ContentProvider {

	/**
	 * Codes returned by the matcher; getTable and isItem group them by table and by item form.
	 */
	private static final int NUGGETS = 100;
	private static final int NUGGET_ID = 101;
	private static final int COLLECTIONS = 200;
	private static final int COLLECTION_ID = 201;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI(NuggetContract.CONTENT_AUTHORITY, NuggetContract.PATH_NUGGET, NUGGETS);
		// The # wildcard matches digits only, so an item URI with a non-numeric id gets no match
		// and getTable throws.
		sUriMatcher.addURI(NuggetContract.CONTENT_AUTHORITY, NuggetContract.PATH_NUGGET + "/#", NUGGET_ID);
		sUriMatcher.addURI(NuggetContract.CONTENT_AUTHORITY, NuggetContract.PATH_COLLECTION, COLLECTIONS);
		sUriMatcher.addURI(NuggetContract.CONTENT_AUTHORITY, NuggetContract.PATH_COLLECTION + "/#", COLLECTION_ID);
	}

	private NuggetDatabase mOpenHelper;

	@Override
	public boolean onCreate() {
		// Only the helper is built here; a database is requested from it inside each call.
		mOpenHelper = new NuggetDatabase(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case NUGGETS:
			return Nugget.CONTENT_TYPE;
		case NUGGET_ID:
			return Nugget.CONTENT_ITEM_TYPE;
		case COLLECTIONS:
			return Collection.CONTENT_TYPE;
		case COLLECTION_ID:
			return Collection.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown uri: " + uri);
		}
	}

	private static String getTable(int match, Uri uri) {
		switch (match) {
		case NUGGETS:
		case NUGGET_ID:
			return Tables.NUGGET;
		case COLLECTIONS:
		case COLLECTION_ID:
			return Tables.COLLECTION;
		default:
			throw new IllegalArgumentException("Unknown uri: " + uri);
		}
	}

	private static boolean isItem(int match) {
		return match == NUGGET_ID || match == COLLECTION_ID;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = sUriMatcher.match(uri);
		String table = getTable(match, uri);

		if (isItem(match)) {
			// concatenateWhere wraps both parts and joins them with AND, and appendSelectionArgs
			// puts the id last, matching the position of its placeholder; a null caller selection
			// leaves just the id clause.
			selection = DatabaseUtils.concatenateWhere(selection, table + ".id = ?");
			// The id is taken from the URI's second path segment.
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getPathSegments().get(1) });
		}

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(table);
		Cursor cursor = builder.query(mOpenHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
		// Lets observers of this cursor be told when notifyChange is called for its URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * A plain insert: a row whose id already exists is not written and null is returned, so a
	 * batch insert fails and DatabaseHelper.updateOrInsertNugget falls back to its update.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = sUriMatcher.match(uri);
		if (isItem(match)) {
			throw new IllegalArgumentException("Insert needs a directory uri: " + uri);
		}
		String table = getTable(match, uri);

		long id = mOpenHelper.getWritableDatabase().insert(table, null, values);
		if (id == -1) {
			return null;
		}

		getContext().getContentResolver().notifyChange(uri, null);
		// Returns the directory URI with the new row id appended: row id 42 gives the directory
		// URI plus "/42".
		return uri.buildUpon().appendPath(String.valueOf(id)).build();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = sUriMatcher.match(uri);
		String table = getTable(match, uri);

		if (isItem(match)) {
			selection = DatabaseUtils.concatenateWhere(selection, table + ".id = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getPathSegments().get(1) });
		}

		int count = mOpenHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
		// Only a write that matched rows sends a notification, so an update that changes nothing
		// wakes no observers.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = sUriMatcher.match(uri);
		String table = getTable(match, uri);

		if (isItem(match)) {
			selection = DatabaseUtils.concatenateWhere(selection, table + ".id = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getPathSegments().get(1) });
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// A null selection removes every row, and then delete returns 0; "1" makes it count them.
		int count = db.delete(table, selection != null ? selection : "1", selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}
}
