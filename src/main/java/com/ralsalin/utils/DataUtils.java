/*
 * Keeps the application context in a static field that SharedPreferencesManager and Constants
 * read, so setApplicationContext must run before them.
 */
package com.ralsalin.utils;

import android.content.Context;
import android.util.Log;

public class DataUtils {

	private static Context applicationContext;

	public static void setApplicationContext(Context context) {
		applicationContext = context;
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}

	public static boolean isNullOrEmpty(String value) {
		// A string holding only spaces counts as not empty.
		return value == null || value.length() == 0;
	}

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}
}
