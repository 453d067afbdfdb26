/*
 * Hosts the navigation drawer screen: onCreate picks a drawer layout and fragment by platform
 * level, sets up Mixpanel tracking, schedules a broadcast alarm three days ahead and may launch
 * the intro screen once. Selections from either drawer fragment funnel into onSendData, which
 * records a Mixpanel event, while openLibrary and openSettings swap fragments into the shared
 * container. A connectivity receiver is registered in onResume and unregistered in onPause, so the
 * no-connection Crouton can only appear while the activity is in the foreground. The public
 * mixPanel methods let other code log rating, favourite, collection and undo events through the
 * same Mixpanel instance.
 */
package com.ralsalin.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.ralsalin.R;
import com.ralsalin.fragments.LibraryFragment;
import com.ralsalin.fragments.NavigationDrawerFragment;
import com.ralsalin.fragments.NavigationDrawerOlderFragment;
import com.ralsalin.fragments.SettingsFragment;
import com.ralsalin.services.AlarmService;
import com.ralsalin.utils.SharedPreferencesManager;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity associated with the navigation drawer layout
 */
public class MainActivity extends FragmentActivity implements NavigationDrawerFragment.SelectionCallback,
        NavigationDrawerOlderFragment.SelectionCallback {

    /**
     * Created once in onCreate and reused, so the very object registered in onResume is the one
     * unregistered in onPause; unregistering an instance that was never registered throws
     * IllegalArgumentException.
     */
    private Reachability mInternetStatusNotifier;
    /**
     * Inflated without a parent and handed to Crouton by Reachability each time an offline state
     * is reported, at most once per five seconds.
     */
    private View noConnection;

    //Google sender ID used for push handling
    private static final String YOUR_12_DIGIT_GOOGLE_SENDER_ID = "YOUR_GOOGLE_SENDER_ID";

    //Mixpanel instance
    private MixpanelAPI mMixpanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //Init Mixpanel
        mMixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

        //Init UI from layout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Lollipop and later use the drawer fragment built for those releases; elevation 0
            // leaves the action bar flat, without a shadow over the drawer.
            getActionBar().setElevation(0);
            setContentView(R.layout.activity_main);

            // Both branches look the fragment up by the same id, so each layout must declare the
            // matching fragment class under R.id.navigation_drawer or this cast fails.
            NavigationDrawerFragment mNavigationDrawerFragment = (NavigationDrawerFragment)
                    getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            // Set up the drawer.
            mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
                    (DrawerLayout) findViewById(R.id.drawer_layout));
        } else {

            // Older releases get their own layout and NavigationDrawerOlderFragment, whose
            // selections arrive through onOldNavigationDrawerItemSelected.
            setContentView(R.layout.activity_main_older);

            NavigationDrawerOlderFragment mNavigationDrawerFragment = (NavigationDrawerOlderFragment)
                    getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            // Set up the drawer.
            mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
                    (DrawerLayout) findViewById(R.id.drawer_layout));
        }

        //Internet status change broadcast receiver
        mInternetStatusNotifier = new MainActivity.Reachability();

        //Custom view for no connection
        noConnection = getLayoutInflater().inflate(R.layout.no_connection, null);

        //Schedule alarm
        scheduleAlarm();

        //Mixpanel Identify
        if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("app.user.id") != null) {
            // The Mixpanel people profile is identified and push handling started only when a
            // stored user id exists.
            MixpanelAPI.People people = mMixpanel.getPeople();
            people.identify(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("app.user.id"));

            //Set a Google Sender ID to support push notifications
            people.initPushHandling(YOUR_12_DIGIT_GOOGLE_SENDER_ID);
        }

        //Check if Intro screen needs to be displayed
        if (SharedPreferencesManager.INSTANCE.getBooleanValueFromSharedPreferences("intro")) {
            // The flag is cleared before SplashActivity starts, so the intro launches on one
            // onCreate only; later creations read false and skip it.
            SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(false, "intro");

            Intent intent = new Intent(this, SplashActivity.class);
            intent.putExtra("intro", "intro");
            startActivity(intent);
        }
    }

    /**
     * Reuses a LibraryFragment already registered under its tag, otherwise creates one, then
     * replaces whatever occupies R.id.container; commit schedules the transaction rather than
     * running it at once, and no back-stack entry is added.
     */
    public void openLibrary() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment mFragment = fragmentManager.findFragmentByTag(LibraryFragment.TAG);
        if (mFragment == null) {
            mFragment = new LibraryFragment();
        }
        fragmentManager.beginTransaction()
                .replace(R.id.container, mFragment, LibraryFragment.TAG).commit();

    }

    //Helper method used to open Settings view
    public void openSettings() {
        // Same lookup-or-create and replace pattern as openLibrary, keyed by SettingsFragment.TAG.
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment mFragment = fragmentManager.findFragmentByTag(SettingsFragment.TAG);
        if (mFragment == null) {
            mFragment = new SettingsFragment();
        }
        fragmentManager.beginTransaction()
                .replace(R.id.container, mFragment, SettingsFragment.TAG).commit();


    }

    //Click on the navigation drawer for SDK >= 21
    @Override
    public void onNavigationDrawerItemSelected(int position) {

        onSendData(position);

    }

    //Click on the navigation drawer for SDK < 21
    @Override
    public void onOldNavigationDrawerItemSelected(int position) {
        onSendData(position);
    }

    //Send event to Mixpanel depending on navigation drawer item
    private void onSendData(int position) {
        // Maps drawer positions 0 to 5 onto a 'menuChanged' event whose 'menuEntered' property
        // names the section, e.g. position 2 sends 'My Collections'; any other position sends
        // nothing, and nothing is sent when mMixpanel is null.
        if (mMixpanel != null) {
            if (position == 0) {
                JSONObject json = new JSONObject();
                try {
                    json.put("menuEntered", "Random");

                    mMixpanel.track("menuChanged", json);

                } catch (JSONException e) {
                    // A JSONException from put is only printed, so that one event is dropped while
                    // navigation carries on.
                    e.printStackTrace();
                }
            } else if (position == 1) {

                JSONObject json = new JSONObject();
                try {
                    json.put("menuEntered", "Discover");

                    mMixpanel.track("menuChanged", json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (position == 2) {

                JSONObject json = new JSONObject();
                try {
                    json.put("menuEntered", "My Collections");

                    mMixpanel.track("menuChanged", json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (position == 3) {
                JSONObject json = new JSONObject();
                try {
                    json.put("menuEntered", "Favorites");

                    mMixpanel.track("menuChanged", json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (position == 4) {
                JSONObject json = new JSONObject();
                try {
                    json.put("menuEntered", "Secret nuggets");

                    mMixpanel.track("menuChanged", json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } else if (position == 5) {
                JSONObject json = new JSONObject();
                try {
                    json.put("menuEntered", "Settings");

                    mMixpanel.track("menuChanged", json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }


    //Internet Broadcast receiver
    public class Reachability extends BroadcastReceiver {
        /**
         * Runs on each connectivity broadcast while registered; a null active network or one that
         * is not connected counts as offline.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            ConnectivityManager connMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            if (networkInfo == null || !networkInfo.isConnected()) {

                // Throttle: if the last notice was shown under 5000 ms ago, skip it, e.g. a drop
                // at t=12000 after one at t=9000 is ignored since 3000 < 5000. The stamp lives in
                // shared preferences, so it carries across activity instances.
                if (System.currentTimeMillis() - SharedPreferencesManager.INSTANCE.getLongValueFromSharedPreferences("last.time.sync") < 5000) {
                    return;
                }

                // The time is saved before showing the Crouton so repeated broadcasts inside the
                // window are suppressed.
                SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(System.currentTimeMillis(), "last.time.sync");
                // Crouton attaches to the outer activity, hence MainActivity.this rather than the
                // receiver's context.
                Crouton.show(MainActivity.this, noConnection);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mInternetStatusNotifier, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors the registration made in onResume, which the lifecycle always runs before
        // onPause.
        unregisterReceiver(mInternetStatusNotifier);
    }

    /**
     * Queued Mixpanel events are flushed and pending Croutons cancelled before the superclass
     * tears the activity down.
     */
    @Override
    protected void onDestroy() {
        //Flush Mixpanel
        mMixpanel.flush();
        
        //Clean up all Crouton views
        Crouton.cancelAllCroutons();
        super.onDestroy();
    }

    /**
     * MARK: Mixpanel events
     **/

    public void mixPanelRandomLike(int nuggetID, boolean like) {
        // Sends 'nuggetRated' with likeType from the flag (true gives 'Like', false 'Dislike'),
        // viewMode fixed to 'From Random' and rateActionType to 'From swipe'.
        JSONObject json = new JSONObject();
        try {
            json.put("likeType", like ? "Like" : "Dislike");
            json.put("viewMode", "From Random");
            json.put("nuggetID", nuggetID);
            json.put("rateActionType", "From swipe");

            mMixpanel.track("nuggetRated", json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void mixPanelFavouriteLike(int nuggetID) {
        // Same 'nuggetRated' event shape as mixPanelRandomLike, with viewMode 'From Favorites'.
        JSONObject json = new JSONObject();
        try {
            json.put("likeType", "Dislike");
            json.put("viewMode", "From Favorites");
            json.put("nuggetID", nuggetID);
            json.put("rateActionType", "From swipe");

            mMixpanel.track("nuggetRated", json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void mixPanelFavouriteSelection(int type) {
        // type 0 logs 'All'; any other value, negative included, logs 'Per Book'.
        JSONObject json = new JSONObject();
        try {
            json.put("selectionType", type == 0 ? "All" : "Per Book");
            mMixpanel.track("favourites", json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void mixPanelCollection(int collectionID, boolean isAdd) {
        // Tracked as 'collectionChanged' with the collection id; isAdd true gives action 'add',
        // false gives 'remove'.
        JSONObject json = new JSONObject();
        try {
            json.put("collectionID", collectionID);
            json.put("action", isAdd ? "add" : "remove");
            mMixpanel.track("collectionChanged", json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void mixPanelUndo() {
        // Undo is reported with fromScreen fixed to 'From Random'.
        JSONObject json = new JSONObject();
        try {
            json.put("fromScreen", "From Random");
            mMixpanel.track("nuggetUndo", json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * END
     **/

    /**
     * Alarm code for starting the alarm service
     **/

    public static class AlarmReceiver extends BroadcastReceiver {
        /**
         * Being static, it has a no-argument constructor and needs no MainActivity instance; on
         * each alarm broadcast it only starts AlarmService.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent service = new Intent(context, AlarmService.class);
            context.startService(service);
        }
    }

    /**
     * Runs on every onCreate: cancelling and then setting with the same PendingIntent (request
     * code 0, no flags) keeps a single pending alarm, three days after the latest launch;
     * launching on day 10 targets day 13, relaunching on day 12 moves it to day 15. RTC fires on
     * wall-clock time without waking the device, so a sleeping device gets it on next wake.
     */
    private void scheduleAlarm() {
        // Set the alarm three days from now
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 3);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(MainActivity.this, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, 0, myIntent, 0);
        try {
            // Any exception from cancel is swallowed so the new alarm is still set.
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {

        }
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);

    }

    /**
     * Alarm code ends
     **/
}
