/*
 * Reports a random-nuggets fetch: success delivers a NuggetDAO list, failure a WSError.
 */
package com.ralsalin.webservice.callbacks;

import com.ralsalin.webservice.helpers.WSError;
import com.ralsalin.webservice.model.NuggetDAO;

import java.util.List;

public interface GetRandomNuggetsListener {
	public void onGetRandomNuggetsSuccess(List<NuggetDAO> nuggets);
	public void onGetRandomNuggetsError(WSError error);
}
