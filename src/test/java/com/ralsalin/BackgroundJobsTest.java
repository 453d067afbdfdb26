/*
 * Robolectric tests of background work: the nugget sync started after the splash screen, the
 * reminder alarm and its notification, throttling of the no-connection notice, and
 * AnimationRepeater's repeat count. Tests that use the network call useBackendStandIn before
 * starting activities, then drive Volley replies by idling the main looper through waitFor. State
 * is shared through SharedPreferencesManager, DatabaseHelper and static Constants fields, so a
 * test clears the fields it waits on before starting.
 */
package com.ralsalin;

import static com.ralsalin.AppTestSupport.shownTexts;
import static com.ralsalin.AppTestSupport.useBackendStandIn;
import static com.ralsalin.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.ralsalin.activities.MainActivity;
import com.ralsalin.activities.SplashActivity;
import com.ralsalin.persistence.DatabaseHelper;
import com.ralsalin.services.AlarmService;
import com.ralsalin.services.UpdateNuggetsService;
import com.ralsalin.utils.Constants;
import com.ralsalin.utils.SharedPreferencesManager;
import com.ralsalin.utils.animations.AnimationRepeater;
import com.ralsalin.webservice.model.NuggetDAO;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** UpdateNuggetsService, the reminder, the offline notice and AnimationRepeater. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private static final SharedPreferencesManager PREFS = SharedPreferencesManager.INSTANCE;

    /**
     * Stores intro as false and drawer position 3 before setup(), so both are in place when
     * MainActivity is created.
     */
    private static MainActivity startMain() throws Exception {
        useBackendStandIn();
        PREFS.putValueInSharedPreferences(false, "intro");
        PREFS.putValueInSharedPreferences(3, "selected_navigation_drawer_position");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void syncPostsDirtyLikesClearsTheFlagsAndMergesMessages() throws Exception {
        useBackendStandIn();
        // Cleared so the wait below sees this splash screen's own load, not a list left by an
        // earlier test.
        Constants.nuggetDAOs = null;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(waitFor(() -> Constants.nuggetDAOs != null));
        List<NuggetDAO> random = Constants.nuggetDAOs;
        for (int i = 0; i < 3; i++) {
            // as RandomFragment stores a like (i < 2) or a dislike
            random.get(i).setFav(i < 2);
            // Marks the nuggets as not yet uploaded; the sync is expected to post them and clear
            // the flag.
            random.get(i).setDirty(true);
            DatabaseHelper.getInstance().updateOrInsertNugget(random.get(i));
        }
        // Stored messages are id 2 (seen 4) and id 99 (seen 1). The asserts expect exactly ids 1
        // to 4 from the backend afterwards: id 2 keeps seen 4 but takes the backend's text, 99 is
        // dropped, and new ones start at 0.
        PREFS.putValueInSharedPreferences("[{\"message\":\"old\",\"id\":2,\"seen\":4},{\"message\":\"gone\",\"id\":99,\"seen\":1}]", "splash.messages");

        // Robolectric only records started services, so the test builds and starts
        // UpdateNuggetsService from the recorded intent.
        Intent start = shadowOf(splash).getNextStartedService();
        assertEquals(UpdateNuggetsService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(UpdateNuggetsService.class, start).create().startCommand(0, 1);
        // Advances the looper clock for delayed posts, then waits until no nugget is dirty and the
        // stored messages include id 4.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(waitFor(() -> DatabaseHelper.getInstance().getDirtyNuggets().isEmpty()
                && PREFS.getValueFromSharedPreferences("splash.messages").contains("\"id\":4")));

        // Reads favourites from the backend with the user token the sync stored: both likes must
        // be present and the dislike absent.
        JSONArray favourites = new JSONArray(get("/me/nuggets", PREFS.getValueFromSharedPreferences("user.token")));
        List<Integer> favIds = new ArrayList<Integer>();
        for (int i = 0; i < favourites.length(); i++) {
            favIds.add(favourites.getJSONObject(i).getInt("id"));
        }
        assertTrue(favIds.contains(random.get(0).getId()) && favIds.contains(random.get(1).getId()));
        assertFalse(favIds.contains(random.get(2).getId()));

        JSONArray messages = new JSONArray(PREFS.getValueFromSharedPreferences("splash.messages"));
        assertEquals(4, messages.length());
        for (int i = 0; i < 4; i++) {
            assertEquals(i + 1, messages.getJSONObject(i).getInt("id"));
            assertEquals(i == 1 ? 4 : 0, messages.getJSONObject(i).getInt("seen"));
        }
        assertEquals("One nugget a day keeps boredom away.", messages.getJSONObject(1).getString("message"));
    }

    /**
     * Plain GET with a bearer header; an error status makes getInputStream throw, which fails the
     * test.
     */
    private static String get(String path, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("backend.url") + path).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void reminderAlarmStartsServiceThatPostsNotificationOpeningMain() throws Exception {
        MainActivity main = startMain();
        // Expects an RTC alarm about three days ahead, within two hours either way.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        long threeDays = TimeUnit.DAYS.toMillis(3);
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - threeDays) < TimeUnit.HOURS.toMillis(2));

        Application app = RuntimeEnvironment.getApplication();
        // Firing the PendingIntent only records the service start, so AlarmService is started by
        // hand; it must post notification 10, whose tap intent opens MainActivity.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(10);
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void goingOfflineShowsTheNoticeAtMostOncePerFiveSeconds() throws Exception {
        MainActivity main = startMain();
        String notice = main.getString(R.string.layout_no_connection);
        // Reports Wi-Fi as disconnected before the connectivity broadcasts sent below.
        shadowOf((ConnectivityManager) main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        // The Crouton leaves after 3 s of the main looper's clock; the 5 s hold runs on the wall clock.
        boolean[] shown = new boolean[3];
        long first = System.currentTimeMillis();
        // Three broadcasts: at once (shown), after 4 s of looper time but little wall time (held
        // back), then after sleeping until 5.1 s of wall time since the first (shown again).
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(i == 0 ? 0 : 4000, TimeUnit.MILLISECONDS);
            if (i == 2) {
                Thread.sleep(Math.max(0, first + 5100 - System.currentTimeMillis()));
            }
            main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Half a second of looper time lets the notice appear before the shown texts are read.
            shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
            shown[i] = shownTexts(main.getWindow().getDecorView()).contains(notice);
        }
        assertTrue(shown[0]);
        assertFalse(shown[1]);
        assertTrue(shown[2]);
    }

    @Test
    public void animationRepeaterWithCountTwoRunsThreeTimes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        final int[] ends = {0};
        // Wraps whatever listener AnimationRepeater installs, counting each end while still
        // forwarding every callback.
        Animation animation = new AlphaAnimation(0f, 1f) {
            @Override
            public void setAnimationListener(final AnimationListener listener) {
                super.setAnimationListener(new AnimationListener() {
                    public void onAnimationStart(Animation a) {
                        listener.onAnimationStart(a);
                    }

                    public void onAnimationEnd(Animation a) {
                        ends[0]++;
                        listener.onAnimationEnd(a);
                    }

                    public void onAnimationRepeat(Animation a) {
                        listener.onAnimationRepeat(a);
                    }
                });
            }
        };
        animation.setDuration(100);
        // Count 2 means two runs after the first, so three ends are expected; 2 s of looper time
        // covers three 100 ms runs.
        new AnimationRepeater(view, animation, 2).start();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(3, ends[0]);
    }
}
