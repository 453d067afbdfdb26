/*
 * Enum singleton that holds two Volley queues, created from the application context when INSTANCE
 * is first used, so that context must already exist by then. addRequest logs each request, applies
 * one retry policy and routes it by tag. When VolleyErrorHandler detects an authentication
 * failure, it parks the request here, and an "authentication_request" broadcast is sent.
 * executeRequestOnHold later re-sends the parked request on the secondary queue.
 */
package com.ralsalin.webservice.helpers;

import android.content.Intent;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralsalin.utils.DataUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum WSManager {
	INSTANCE;
	
	private final RequestQueue mRequestQueue = Volley.newRequestQueue(DataUtils.getApplicationContext());
    private final RequestQueue mSecondaryRequestQueue = Volley.newRequestQueue(DataUtils.getApplicationContext());
    
    public static final int DEFAULT_RETRY_ATTEMPTS = 1;
	public static final int TIMEOUT_SOCKET = 30 * 1000;
	public static final float BACK_OFF_MULTIPLIER = 1.0f;
    
	private Request mRequestOnHold;
	
	public Request getRequestOnHold() {
		return mRequestOnHold;
	}
	
    public void addRequest(Request request) {
    	logRequest(request);
    	
    	// Each request gets a 30 000 ms timeout and one retry. With a back-off multiplier of 1.0,
    	// the retry's timeout grows to 60 000 ms.
    	request.setRetryPolicy( new DefaultRetryPolicy( TIMEOUT_SOCKET, DEFAULT_RETRY_ATTEMPTS, BACK_OFF_MULTIPLIER) );
    	
        // The tag must be a non-null WSRequestEnum, or the cast or the enum switch throws. Only
        // the token re-authentication request uses the secondary queue.
        switch ((WSRequestEnum)request.getTag()) {
		case PUT_AUTHENTICATE_EXISTING_AUTHORIZATION_TOKEN:
			mSecondaryRequestQueue.add(request);
			break;
			
		default:
			mRequestQueue.add(request);
			break;
		}
    }
    
    private void logRequest(Request request) {
    	switch (request.getMethod()) {
		case Request.Method.GET:
			DataUtils.log("TAG", "GET " + request.getUrl());
			break;
			
		case Request.Method.POST:
			DataUtils.log("TAG", "POST  " + request.getUrl());
			break;
			
		case Request.Method.PUT:
			DataUtils.log("TAG", "PUT " + request.getUrl());
			break;
			
		case Request.Method.DELETE:
			DataUtils.log("TAG", "DELETE " + request.getUrl());
			break;

		default:
			break;
		}
    	
    	Map<String, String> headersMap;
		try {
			headersMap = request.getHeaders();
			Set<String> headerMapKeySet = headersMap.keySet();
	        for(String key : headerMapKeySet) {
	                // The bearer token is not written to the log
	                String value = WSConstants.AUTHORIZATION_TOKEN.equalsIgnoreCase(key) ? "<hidden>" : headersMap.get(key);
	                Log.d("TAG", key + " :" + value);
	        }
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Cancels only on the main queue; requests on the secondary queue, including re-sent held
     * ones, are not touched.
     */
    public void cancelRequestsForTag(Object tag) {
    	mRequestQueue.cancelAll(tag);
    }
    
    public static Map<String, String> createHttpHeaders(String authToken, String accept, String contentType) {
    	Map<String, String> headers = new HashMap<String, String>();
    	
    	// Null arguments are skipped. For example, ("abc", "application/json", null) yields
    	// Authorization: Bearer abc and Accept: application/json.
    	if (authToken != null) {
    		headers.put(WSConstants.AUTHORIZATION_TOKEN, "Bearer " + authToken);	
    	}
    	
    	if (accept != null) {
    		headers.put(WSConstants.ACCEPT_HEADER, accept);
    	}
    	
    	if (contentType != null) {
    		headers.put(WSConstants.CONTENT_TYPE_HEADER, contentType);
    	}
    	
    	return headers;
    }
    
    
	public void handleAuthenticationRequest(Request request) {
		// Only one request is held at a time; a second failure before executeRequestOnHold
		// replaces the first.
		mRequestOnHold = request;
		
		Intent intent = new Intent("authentication_request");
		DataUtils.getApplicationContext().sendBroadcast(intent);
	}
    
	public void executeRequestOnHold() {
		if (mRequestOnHold != null) {
			// The request goes straight onto the queue instead of through addRequest. Clearing the
			// field afterwards makes a repeated call do nothing.
			mSecondaryRequestQueue.add(mRequestOnHold);
			mRequestOnHold = null;
		}
	}
	
}
