/*
 * Generic completion callback that receives a response object and a WSError in one call.
 */
package com.ralsalin.webservice.callbacks;

import com.ralsalin.webservice.helpers.WSError;

public interface WSCompletionHandler {
	public void onRequestFinished(Object response, WSError error);
}
