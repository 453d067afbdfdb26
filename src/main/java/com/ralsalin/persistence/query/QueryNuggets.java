/*
 * Lists the nugget columns to request from a query and their cursor positions. A second projection
 * also reads the title of the nugget's collection.
 */
package com.ralsalin.persistence.query;

public interface QueryNuggets {
	String[] PROJECTION_SIMPLE = {
			"nugget.id",
			"nugget.title",
			"nugget.description",
			"nugget.imageUrl",
			"nugget.modifiedDate",
			"nugget.isFav",
			"nugget.visibility",
			"nugget.isDirty",
			"nugget.collectionId",
			"nugget.sequence"
	};

	/**
	 * The first ten entries match PROJECTION_SIMPLE, so the constants below work for both
	 * projections. collection.title sits at index 10 and has no constant.
	 */
	String[] PROJECTION_WITH_COLLECTION = {
			"nugget.id",
			"nugget.title",
			"nugget.description",
			"nugget.imageUrl",
			"nugget.modifiedDate",
			"nugget.isFav",
			"nugget.visibility",
			"nugget.isDirty",
			"nugget.collectionId",
			"nugget.sequence",
			"collection.title"
	};

	int ID = 0;
	int TITLE = 1;
	int DESCRIPTION = 2;
	int IMAGE_URL = 3;
	int MODIFIED_DATE = 4;
	int IS_FAV = 5;
	int VISIBILITY = 6;
	int IS_DIRTY = 7;
	int COLLECTION_ID = 8;
	int SEQUENCE = 9;
}
