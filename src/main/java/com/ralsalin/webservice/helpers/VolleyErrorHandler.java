/*
 * Base Volley error listener that separates authentication failures from ordinary errors. A 401
 * whose JSON body has a non-empty Code, or a failure with no response whose cause is an
 * UnauthorizedException, passes the stored request to WSManager.handleAuthenticationRequest so it
 * can be held and re-sent. Every other case goes to the subclass's handleVolleyError. setRequest
 * has to be called before such a failure arrives, because the request is read from the weak
 * reference at that moment.
 */
package com.ralsalin.webservice.helpers;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.UnauthorizedException;
import com.ralsalin.utils.DataUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VolleyErrorHandler implements Response.ErrorListener {
	
	public static final int UNAUTHORIZED = 401;
	
	protected static final String TEXT_TAG = "Text";
	protected static final String CODE_TAG = "Code";
	
	private WeakReference<Request> request;
	
	@Override
	public void onErrorResponse(VolleyError error) {
		if (error.networkResponse != null) {
			switch (error.networkResponse.statusCode) {
			case UNAUTHORIZED:
				try {
					String errorResponse = new String(error.networkResponse.data, "UTF-8");
					
					// The body must be a JSON array, and only its first object is read. For
					// example, [{"Code":"x"}] triggers re-authentication, while [{"Text":"y"}] or
					// a non-array body falls through to handleVolleyError.
					JSONArray array = new JSONArray(errorResponse);
					JSONObject object = array.getJSONObject(0);
					
					if (object.has(CODE_TAG)) {
						if (!DataUtils.isNullOrEmpty(object.getString(CODE_TAG))) {
							WSManager.INSTANCE.handleAuthenticationRequest(request.get());
						} else {
							handleVolleyError(error);
						}
					} else {
						handleVolleyError(error);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					handleVolleyError(error);
				} catch (JSONException e) {
					e.printStackTrace();
					handleVolleyError(error);
				}
				break;

			default:
				handleVolleyError(error);
				break;
			}
		} else {
			if (error.getCause() instanceof UnauthorizedException) {
				WSManager.INSTANCE.handleAuthenticationRequest(request.get());
			} else {
				handleVolleyError(error);
			}
		}
	}
	
	public void setRequest(WeakReference<Request> request) {
		this.request = request;
	}
	
	public abstract void handleVolleyError(VolleyError error);
}
