/*
 * Turns a Volley failure into a status code and a readable description for the callback
 * interfaces. The description is the "Text" field of the first object in a JSON array body. If
 * that is missing, the raw body is used, and if the body is empty too, the caller's fallback text.
 */
package com.ralsalin.webservice.helpers;

import android.util.Log;

import com.android.volley.VolleyError;
import com.ralsalin.utils.DataUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error passed to callbacks: an HTTP status code, or DEFAULT_CONNECTION_ERROR (-1) when no
 * readable response came back.
 */
public class WSError {

	private int mErrorCode;
	private String mErrorDescription = "";
	public static final int DEFAULT_CONNECTION_ERROR = -1;
	private static final String TEXT = "Text";
	
	public WSError(int errorCode, String errorDescription) {
		mErrorCode = errorCode;
		mErrorDescription = errorDescription;
	}
	
	/**
	 * For example, a 404 with body [{"Text":"Not found"}] gives 404 and "Not found", and a body of
	 * "oops" gives 404 and "oops". An empty body fails to parse, leaves the description empty, and
	 * so takes connectionErrorDescription.
	 */
	public WSError(VolleyError volleyError, String connectionErrorDescription) {
		if (volleyError.networkResponse != null) {
			try {
				String errorMessage = new String(volleyError.networkResponse.data, "UTF-8");
				
				Log.d("xxx", errorMessage);
				
				try {
					JSONArray jsonArray = new JSONArray(errorMessage);
					JSONObject jsonObject = jsonArray.getJSONObject(0);
					mErrorDescription = jsonObject.getString(TEXT);
					
					mErrorCode = volleyError.networkResponse.statusCode;
				} catch (JSONException e) {
					e.printStackTrace();
					mErrorDescription = errorMessage;
				}
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// This is set after parsing so the HTTP status is kept even when the JSON parsing or
			// the decoding fails.
			mErrorCode = volleyError.networkResponse.statusCode;
		} else {
			mErrorCode = DEFAULT_CONNECTION_ERROR;
		}
		
		if (DataUtils.isNullOrEmpty(mErrorDescription)) {
			mErrorDescription = connectionErrorDescription;
		}
		
		if (DataUtils.isNullOrEmpty(mErrorDescription)) {
			
		}
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	public void setErrorCode(int errorCode) {
		this.mErrorCode = errorCode;
	}
	public String getErrorDescription() {
		return mErrorDescription;
	}
	public void setErrorDescription(String errorDescription) {
		this.mErrorDescription = errorDescription;
	}
	
	@Override
	public String toString() {
		// Formats as code, dash, description, for example "404 - Not found".
		return mErrorCode + " - " + mErrorDescription;
	}
	
}
