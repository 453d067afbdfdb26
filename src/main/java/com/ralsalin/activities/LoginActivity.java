/*
 * Each of three buttons runs SocialSignIn.signIn for its network, copies the returned profile into
 * a parameter map under that network's key names, and passes the map to the matching
 * WSNuggetManager register method with this activity as the AppTokenCreationListener. The outcome
 * arrives through that listener: success closes the screen and returns to whichever activity
 * opened it, and an error shows its description in a toast while the buttons stay usable for
 * another try.
 */
package com.ralsalin.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ralsalin.R;
import com.ralsalin.stub.SocialSignIn;
import com.ralsalin.webservice.callbacks.AppTokenCreationListener;
import com.ralsalin.webservice.helpers.WSError;
import com.ralsalin.webservice.model.WSNuggetManager;

import java.util.HashMap;

/**
 * Activity used to sign in with Facebook, Twitter or LinkedIn and register the user on the backend
 */
public class LoginActivity extends Activity implements AppTokenCreationListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getActionBar().setTitle(R.string.login_title);

        // signIn's result is used straight away, so it has to be a non-null profile when the call
        // returns.
        Button facebook = (Button) findViewById(R.id.loginFacebook);
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialSignIn.Profile profile = SocialSignIn.signIn(SocialSignIn.FACEBOOK);
                // Keys differ per network: Facebook and LinkedIn send first name, last name and
                // email, Twitter sends a single name and a picture URL, and LinkedIn sends the
                // picture URL as well.
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("facebookId", profile.getId());
                params.put("token", profile.getToken());
                params.put("firstName", profile.getFirstName());
                params.put("lastName", profile.getLastName());
                params.put("emailAddress", profile.getEmail());
                // LoginActivity.this is needed because a plain this inside the anonymous listener
                // refers to the click listener.
                WSNuggetManager.INSTANCE.registerWithFacebook(params, LoginActivity.this);
            }
        });

        Button twitter = (Button) findViewById(R.id.loginTwitter);
        twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialSignIn.Profile profile = SocialSignIn.signIn(SocialSignIn.TWITTER);
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("twitterId", profile.getId());
                params.put("token", profile.getToken());
                params.put("twitterName", profile.getName());
                params.put("profileImageUrl", profile.getPictureUrl());
                WSNuggetManager.INSTANCE.registerWithTwitter(params, LoginActivity.this);
            }
        });

        Button linkedIn = (Button) findViewById(R.id.loginLinkedIn);
        linkedIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialSignIn.Profile profile = SocialSignIn.signIn(SocialSignIn.LINKEDIN);
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("linkedInId", profile.getId());
                params.put("token", profile.getToken());
                params.put("firstName", profile.getFirstName());
                params.put("lastName", profile.getLastName());
                params.put("emailAddress", profile.getEmail());
                params.put("profileImageUrl", profile.getPictureUrl());
                WSNuggetManager.INSTANCE.registerWithLinkedIn(params, LoginActivity.this);
            }
        });
    }

    @Override
    public void onAppTokenCreationSuccess() {
        finish();
    }

    @Override
    public void onAppTokenCreationError(WSError error) {
        Toast.makeText(this, error.getErrorDescription(), Toast.LENGTH_LONG).show();
    }
}
