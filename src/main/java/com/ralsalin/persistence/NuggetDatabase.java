/*
 * Creates the local SQLite file that holds the collection and nugget tables. Each CREATE TABLE
 * statement is built from the column names in NuggetContract and the table names in Tables.
 * SQLiteOpenHelper calls onCreate the first time the file is opened. It calls onUpgrade only when
 * DATABASE_VERSION is higher than the version stored in an existing file.
 */
package com.ralsalin.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralsalin.persistence.NuggetContract.CollectionColumns;
import com.ralsalin.persistence.NuggetContract.NuggetColumns;
import com.ralsalin.utils.DataUtils;

public class NuggetDatabase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "nuggets.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * These names must match the "nugget." and "collection." prefixes used in the query
	 * projections and the sort clauses.
	 */
	public interface Tables {
		String NUGGET = "nugget";
		String COLLECTION = "collection";
	}

	public NuggetDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Deletes the whole file, so the next open runs onCreate again and starts with empty tables.
	 */
	public static void deleteDatabase(Context context) {
		context.deleteDatabase(DATABASE_NAME);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		DataUtils.log("SQLiteDatabase", "*** create database ***");
		
		// SQLite gives columns declared BOOL NUMERIC affinity, so boolean values are stored as
		// integers.
		db.execSQL("CREATE TABLE " + Tables.COLLECTION + "("
				+ CollectionColumns.id + " INTEGER PRIMARY KEY, "
				+ CollectionColumns.title + " TEXT, "
				+ CollectionColumns.description + " TEXT, "
				+ CollectionColumns.authors + " TEXT, "
				+ CollectionColumns.releaseYear + " INTEGER, "
				+ CollectionColumns.isbn + " TEXT, "
				+ CollectionColumns.imageUrl + " TEXT, "
				+ CollectionColumns.amazonLink + " TEXT, "
				+ CollectionColumns.audibleLink + " TEXT, "
				+ CollectionColumns.modifiedDate + " INTEGER, "
				+ CollectionColumns.bookURL + " TEXT, "
				+ CollectionColumns.shareSecretCode + " TEXT, "
				+ CollectionColumns.needUpdate + " BOOL, "
				+ CollectionColumns.isFav + " BOOL, "
				+ CollectionColumns.isSharedForSecret + " BOOL, "
				+ CollectionColumns.currentNuggetId + " INTEGER, "
				+ CollectionColumns.anonymousNuggetsCount + " INTEGER, "
				+ CollectionColumns.registeredNuggetsCount + " INTEGER, "
				+ CollectionColumns.secretNuggetsCount + " INTEGER, "
				+ CollectionColumns.userCollectionStatus + " INTEGER, "
				+ CollectionColumns.sequenceNumber + " INTEGER, "
				+ CollectionColumns.recommended + " BOOL, "
				+ CollectionColumns.featured + " BOOL)");

		// collectionId holds the id of a collection row, but no constraint is declared that ties
		// the two tables together.
		db.execSQL("CREATE TABLE " + Tables.NUGGET + "("
				+ NuggetColumns.id + " INTEGER PRIMARY KEY, "
				+ NuggetColumns.title + " TEXT, "
				+ NuggetColumns.description + " TEXT, "
				+ NuggetColumns.imageUrl + " TEXT, "
				+ NuggetColumns.modifiedDate + " INTEGER, "
				+ NuggetColumns.isFav + " BOOL, "
				+ NuggetColumns.visibility + " INTEGER, "
				+ NuggetColumns.isDirty + " BOOL, "
				+ NuggetColumns.collectionId + " INTEGER, "
				+ NuggetColumns.sequence + " INTEGER)");		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
