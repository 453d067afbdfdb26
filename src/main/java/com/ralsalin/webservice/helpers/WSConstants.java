/*
 * HTTP header names written by WSManager.createHttpHeaders, plus the JSON media type string.
 */
package com.ralsalin.webservice.helpers;

public class WSConstants {
	public static final String AUTHORIZATION_TOKEN = "Authorization";
	public static final String CONTENT_TYPE_HEADER = "Content-Type";
	public static final String ACCEPT_HEADER = "Accept";
	
	public static final String APPLICATION_JSON = "application/json"; 
}
