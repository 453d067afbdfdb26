/*
 * Reports a dirty-nuggets action outcome: plain success, or failure carrying a WSError.
 */
package com.ralsalin.webservice.callbacks;

import com.ralsalin.webservice.helpers.WSError;

public interface DirtyNuggetsActionListener {
	public void onDirtyNuggetsActionSuccess();
	public void onDirtyNuggetsActionError(WSError error);
}
