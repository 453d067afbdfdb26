/*
 * Runs once per process before any activity, storing the application context in DataUtils and
 * initialising the shared ImageLoader that later displayImage calls depend on.
 */
package com.ralsalin;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralsalin.utils.DataUtils;

public class NuggetApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		DataUtils.setApplicationContext(getApplicationContext());
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
