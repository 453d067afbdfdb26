/*
 * Reports fetching the nuggets of a collection: success delivers a NuggetDAO list, failure a
 * WSError.
 */
package com.ralsalin.webservice.callbacks;

import com.ralsalin.webservice.helpers.WSError;
import com.ralsalin.webservice.model.NuggetDAO;

import java.util.List;

public interface GetNuggetsForCollectionListener {
	public void onGetNuggetsForCollectionSuccess(List<NuggetDAO> nuggets);
	public void onGetNuggetsForCollectionError(WSError error);
}
