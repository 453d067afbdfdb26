package com.ralsalin.activities;

import android.app.Activity;
import android.os.Bundle;

import com.ralsalin.R;

/**
 * Activity that tells the user where the secret codes are found
 */
public class ActivitySecretInfo extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret_info);
        getActionBar().setTitle(R.string.secret_info_title);
    }
}
