/*
 * Reads and writes typed values in the single private "nugget.preferences" file. The file is
 * looked up through DataUtils' application context on every call. Missing keys read as null, 0,
 * true or an empty set, depending on the type.
 */
package com.ralsalin.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public enum SharedPreferencesManager {

	INSTANCE;

	private static final String PREFERENCES_NAME = "nugget.preferences";

	private SharedPreferences getPreferences() {
		// Throws if DataUtils.setApplicationContext has not run yet, since the context is
		// dereferenced here.
		return DataUtils.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public void putValueInSharedPreferences(String value, String key) {
		// apply updates memory at once and writes to disk in the background.
		getPreferences().edit().putString(key, value).apply();
	}

	public void putValueInSharedPreferences(int value, String key) {
		getPreferences().edit().putInt(key, value).apply();
	}

	public void putValueInSharedPreferences(long value, String key) {
		getPreferences().edit().putLong(key, value).apply();
	}

	public void putValueInSharedPreferences(boolean value, String key) {
		getPreferences().edit().putBoolean(key, value).apply();
	}

	public void putValueInSharedPreferences(Set<String> value, String key) {
		getPreferences().edit().putStringSet(key, value).apply();
	}

	public String getValueFromSharedPreferences(String key) {
		return getPreferences().getString(key, null);
	}

	public int getIntValueFromSharedPreferences(String key) {
		// A missing key reads as 0, so counters start from zero.
		return getPreferences().getInt(key, 0);
	}

	public long getLongValueFromSharedPreferences(String key) {
		return getPreferences().getLong(key, 0);
	}

	/**
	 * The only boolean keys are the one-time flags ("intro", "first.swipe", "overlay.book.info"),
	 * which hold until the app stores false.
	 */
	public boolean getBooleanValueFromSharedPreferences(String key) {
		// A missing key reads as true.
		return getPreferences().getBoolean(key, true);
	}

	/** A copy, so callers may change it and store it back. */
	public Set<String> getSetValueFromSharedPreferences(String key) {
		return new HashSet<String>(getPreferences().getStringSet(key, new HashSet<String>()));
	}

	public void clear() {
		getPreferences().edit().clear().apply();
	}
}
