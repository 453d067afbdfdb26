/*
 * Defines the content URIs, MIME type strings, column names and sort clauses for the nugget and
 * collection tables, so the schema, the query projections and URI parsing all use the same
 * strings. Each public nested class combines its column interface with BaseColumns. It also adds a
 * helper that builds an item URI from a numeric id and one that reads the id back from such a URI.
 */
package com.ralsalin.persistence;

import android.net.Uri;
import android.provider.BaseColumns;

public class NuggetContract {

	public static final String CONTENT_AUTHORITY = "com.ralsalin";
	public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
	protected static final String PATH_NUGGET = "nugget";
	protected static final String PATH_COLLECTION = "collection";
	
	/**
	 * These names are also the SQL column names in NuggetDatabase, and the tables key on "id", not
	 * on BaseColumns._ID.
	 */
	interface NuggetColumns {
		String id = "id";
		String title = "title";
		String description = "description";
		String imageUrl = "imageUrl";
		
		String modifiedDate = "modifiedDate";
		String visibility = "visibility";
		String isFav = "isFav";
		String isDirty = "isDirty";
		String collectionId = "collectionId";
		String sequence = "sequence";
	}
	
	interface CollectionColumns {
		String id = "id";
		String title = "title";
		String description = "description";
		String authors = "authors";
		String releaseYear = "releaseYear";
		String isbn = "isbn";
		String imageUrl = "imageUrl";
		String amazonLink = "amazonLink";
		String audibleLink = "audibleLink";
		String modifiedDate = "modifiedDate";
		String bookURL = "bookURL";
		String shareSecretCode = "shareSecretCode";
		String needUpdate = "needUpdate";
		String isFav = "isFav";
		String isSharedForSecret = "isSharedForSecret";
		String currentNuggetId = "currentNuggetId";
		String anonymousNuggetsCount = "anonymousNuggetsCount";
		String registeredNuggetsCount = "registeredNuggetsCount";
		String secretNuggetsCount = "secretNuggetsCount";
		String userCollectionStatus = "userCollectionStatus";
		String sequenceNumber = "sequenceNumber";
		String recommended = "recommended";
		String featured = "featured";
	}
	
	public static class Nugget implements NuggetColumns, BaseColumns {
		
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_NUGGET).build();
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.nugget.nugget";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.nugget.nugget";
		
		/**
		 * The column is qualified with the table name, as in "nugget.sequence ASC", so the clause
		 * stays unambiguous when a query also reads the collection table.
		 */
		public static final String SORT_SEQUENCE = NuggetDatabase.Tables.NUGGET + "." + sequence + " ASC";
		public static final String DEFAULT_SORT = NuggetDatabase.Tables.NUGGET + "." + id + " ASC";
		
		public static final String getNuggetId(Uri uri) {
			return uri.getPathSegments().get(1);
		}
		
		/**
		 * Appends the id as a path segment, which produces the form that getNuggetId reads back.
		 */
		public static Uri buildNuggetUri(int nuggetID) {
			return CONTENT_URI.buildUpon().appendPath("" + nuggetID).build();
		}
	}
	
	public static class Collection implements CollectionColumns, BaseColumns {
		
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_COLLECTION).build();
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.nugget.collection";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.nugget.collection";
		
		/**
		 * The sort is descending, so the collection with the highest sequenceNumber comes first.
		 */
		public static final String DEFAULT_SORT = NuggetDatabase.Tables.COLLECTION + "." + sequenceNumber + " DESC";
		public static final String getCollectionId(Uri uri) {
			return uri.getPathSegments().get(1);
		}
		
		public static Uri buildCollectionUri(int collectionID) {
			return CONTENT_URI.buildUpon().appendPath("" + collectionID).build();
		}
	}	
}
