/*
 * Reports an add-fav-collection outcome: plain success, or failure carrying a WSError.
 */
package com.ralsalin.webservice.callbacks;

import com.ralsalin.webservice.helpers.WSError;

public interface AddFavCollectionListener {
	public void onAddFavCollectionSuccess();
	public void onAddFavCollectionError(WSError error);
}
