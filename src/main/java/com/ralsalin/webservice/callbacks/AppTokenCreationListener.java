/*
 * Reports an app-token creation outcome: plain success, or failure carrying a WSError.
 */
package com.ralsalin.webservice.callbacks;

import com.ralsalin.webservice.helpers.WSError;

public interface AppTokenCreationListener {
	public void onAppTokenCreationSuccess();
	public void onAppTokenCreationError(WSError error);
}
