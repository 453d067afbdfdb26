/*
 * Reports a nugget action outcome: success passes the nugget id, failure a WSError.
 */
package com.ralsalin.webservice.callbacks;

import com.ralsalin.webservice.helpers.WSError;

public interface NuggetActionListener {
	public void onNuggetActionSuccess(int nuggetId);
	public void onNuggetActionsError(WSError error);
}
