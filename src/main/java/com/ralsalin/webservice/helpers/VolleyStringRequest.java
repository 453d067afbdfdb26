/*
 * Volley string request that lets the caller supply the whole header map and a request body. It
 * logs each response and error before Volley hands them to the listeners. The six-argument
 * constructor takes an HTTP method and a body. The four-argument one uses StringRequest's GET form
 * with no body, so getBody then returns an empty array.
 */
package com.ralsalin.webservice.helpers;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralsalin.utils.DataUtils;

import java.util.Map;

import org.apache.http.util.EncodingUtils;

public class VolleyStringRequest extends StringRequest {
    private final Map<String, String> mHttpHeaders;
    private String mContentType;
    private String mRequestBody;
    private String mEncoding;
    
    public VolleyStringRequest(int method, String url, String requestBody, Map<String, String> httpHeaders, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.mRequestBody = requestBody;
        this.mHttpHeaders = httpHeaders;
    }
    
    public VolleyStringRequest(String url, Map<String, String> httpHeaders, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        this.mHttpHeaders = httpHeaders;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
    	// A non-null map replaces Volley's default headers entirely instead of merging with them.
    	return mHttpHeaders != null ? mHttpHeaders : super.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        if (DataUtils.isNullOrEmpty(mContentType)) {
            return super.getBodyContentType();
        }
        return mContentType;
    }

    @Override
    public byte[] getBody() {
        // A null or empty body yields zero bytes; otherwise the text is encoded as UTF-8.
        return DataUtils.isNullOrEmpty(mRequestBody) ? new byte[0] : EncodingUtils.getBytes(mRequestBody, "UTF-8");
    }
    
    @Override
    protected void deliverResponse(String response) {
    	DataUtils.log("TAG", "RESPONSE: " + response);
    	
    	super.deliverResponse(response);
    }
    
    
    @Override
    public void deliverError(VolleyError error) {
    	
		// The status code is logged only when the server answered; a connection failure logs just
		// the message.
		if (error.networkResponse != null) {
			DataUtils.log("TAG", "RESPONSE CODE: " + error.networkResponse.statusCode);
			DataUtils.log("TAG", "NETWORK RESPONSE: " + error.networkResponse.toString());
		} 

    	DataUtils.log("TAG", "MESSAGE RESPONSE: " + error.getMessage());
    	
    	super.deliverError(error);
    }

}
