package com.ralsalin.utils;

import android.content.Context;

import com.ralsalin.webservice.model.NuggetDAO;

import java.util.List;

public class Constants {

	/** Random nuggets handed from SplashActivity to RandomFragment. */
	public static List<NuggetDAO> nuggetDAOs;

	/** Nuggets of the collection opened from NuggetsPreviewActivity. */
	public static List<NuggetDAO> nuggetsForCollection;

	public static Context getContext() {
		return DataUtils.getApplicationContext();
	}
}
