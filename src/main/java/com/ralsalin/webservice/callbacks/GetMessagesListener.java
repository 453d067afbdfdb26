/*
 * Reports a messages fetch: success delivers the MessageDAO list, failure a WSError.
 */
package com.ralsalin.webservice.callbacks;

import com.ralsalin.webservice.helpers.WSError;
import com.ralsalin.webservice.model.MessageDAO;

import java.util.List;

public interface GetMessagesListener {
	public void onGetMessagesSuccess(List<MessageDAO> messages);
	public void onGetMessagesError(WSError error);
}
