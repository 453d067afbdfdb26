/*
 * Reports a remove-fav-collection outcome: plain success, or failure carrying a WSError.
 */
package com.ralsalin.webservice.callbacks;

import com.ralsalin.webservice.helpers.WSError;

public interface RemoveFavCollectionListener {
	public void onRemoveFavCollectionSuccess();
	public void onRemoveFavCollectionError(WSError error);
}
