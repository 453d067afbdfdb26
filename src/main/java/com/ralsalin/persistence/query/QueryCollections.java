/*
 * Lists the collection table columns to request from a query, along with the cursor position each
 * column takes in the result.
 */
package com.ralsalin.persistence.query;

public interface QueryCollections {

	/**
	 * The names are qualified with the table name, so the query must read from the table called
	 * collection.
	 */
	String[] PROJECTION_SIMPLE = {
		"collection.id",
		"collection.title",
		"collection.description",
		"collection.authors",
		"collection.releaseYear",
		"collection.isbn",
		"collection.imageUrl",
		"collection.amazonLink",
		"collection.audibleLink",
		"collection.modifiedDate",
		"collection.bookURL",
		"collection.shareSecretCode",
		"collection.needUpdate",
		"collection.isFav",
		"collection.isSharedForSecret",
		"collection.currentNuggetId",
		"collection.anonymousNuggetsCount",
		"collection.registeredNuggetsCount",
		"collection.secretNuggetsCount",
		"collection.userCollectionStatus",
		"collection.sequenceNumber",
		"collection.recommended",
		"collection.featured"
	};
	
	/**
	 * Each index is the column's position in PROJECTION_SIMPLE; for example, SEQUENCE_NUMBER = 20
	 * reads "collection.sequenceNumber". Adding or reordering a column means renumbering every
	 * constant after it.
	 */
	int ID = 0;
	int TITLE = 1;
	int DESCRIPTION = 2;
	int AUTHORS = 3;
	int RELEASE_YEAR = 4;
	int ISBN = 5;
	int IMAGE_URL = 6;
	int AMAZON_LINK = 7;
	int AUDIBLE_LINK = 8;
	int MODIFIED_DATE = 9;
	int BOOK_URL = 10;
	int SHARE_SECRET_CODE = 11;
	int NEED_UPDATE = 12;
	int IS_FAV = 13;
	int IS_SHARED_FOR_SECRET = 14;
	int CURRENT_NUGGET_ID = 15;
	int ANONYMOUS_NUGGETS_COUNT = 16;
	int REGISTERED_NUGGETS_COUNT = 17;
	int SECRET_NUGGETS_COUNT = 18;
	int USER_COLLECTION_STATUS = 19;
	int SEQUENCE_NUMBER = 20;
	int RECOMMENDED = 21;
	int FEATURED = 22;
}
