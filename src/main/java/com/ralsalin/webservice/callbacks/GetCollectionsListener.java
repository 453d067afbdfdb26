/*
 * Reports a collections fetch: success delivers the list of CollectionDAO items, failure a
 * WSError.
 */
package com.ralsalin.webservice.callbacks;

import com.ralsalin.webservice.helpers.WSError;
import com.ralsalin.webservice.model.CollectionDAO;

import java.util.List;

public interface GetCollectionsListener {
	public void onGetCollectionsSuccess(List<CollectionDAO> collections);
	public void onGetCollectionsError(WSError error);
}
