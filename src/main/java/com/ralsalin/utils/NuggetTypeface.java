/*
 * Creates one light sans-serif Typeface by family name on the first getInstance call and returns
 * it after that.
 */
package com.ralsalin.utils;

import android.content.Context;
import android.graphics.Typeface;

public class NuggetTypeface {

	private static NuggetTypeface instance;

	private final Typeface typeface;

	private NuggetTypeface() {
		typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
	}

	public static NuggetTypeface getInstance(Context context) {
		if (instance == null)
			instance = new NuggetTypeface();

		return instance;
	}

	public Typeface getTypeFace() {
		return typeface;
	}
}
