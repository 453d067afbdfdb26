package com.ralsalin.webservice.helpers;

/**
 * Backend address. The JVM system property "backend.url" overrides it (runs and tests point it
 * at the stand-in on 127.0.0.1).
 */
public class WSSettings {

	public static final String BACKEND_URL = "https://api.backend.example/v1.0";

	public static String backendUrl() {
		return System.getProperty("backend.url", BACKEND_URL);
	}
}
