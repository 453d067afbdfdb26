/*
 * Drives MainActivity under Robolectric to check that each navigation drawer entry swaps the
 * fragment in R.id.container, that the chosen position is saved in shared preferences and restored
 * by a fresh activity, and that the drawer header reacts to the login state. The pick and settles
 * helpers open the drawer through the action bar home item, step its slide animation frame by
 * frame, click an entry, and wait for the drawer to close again. The setUp values fix the starting
 * position to 1 and switch the intro off before each test builds its activity.
 */
package com.ralsalin;

import static com.ralsalin.AppTestSupport.nextStarted;
import static com.ralsalin.AppTestSupport.useBackendStandIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsalin.activities.LoginActivity;
import com.ralsalin.activities.MainActivity;
import com.ralsalin.fragments.FavouritesFragment;
import com.ralsalin.fragments.LibraryFragment;
import com.ralsalin.fragments.MyCollectionFragment;
import com.ralsalin.fragments.RandomFragment;
import com.ralsalin.fragments.SecretNuggetsFragment;
import com.ralsalin.fragments.SettingsFragment;
import com.ralsalin.fragments.YourNuggetsFragment;
import com.ralsalin.utils.SharedPreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

/** The main screen and navigation drawer. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * One preferences singleton, shared by the tests and the activities under test, so values
     * written here are the ones MainActivity reads when it is built.
     */
    private static final SharedPreferencesManager PREFS = SharedPreferencesManager.INSTANCE;

    /**
     * Runs before each test: calls useBackendStandIn, marks the intro as not needed so
     * MainActivity starts no intro screen, and stores position 1 so the first activity opens on
     * LibraryFragment.
     */
    @Before
    public void setUp() throws Exception {
        useBackendStandIn();
        PREFS.putValueInSharedPreferences(false, "intro");
        PREFS.putValueInSharedPreferences(1, "selected_navigation_drawer_position");
    }

    /** Opens the drawer as the user does (the action bar's home button) unless it is open, then picks the entry. */
    private static void pick(MainActivity main, int entry) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            // Only clicks home when the drawer is closed; clicking home on an open drawer would
            // toggle it shut and settles(open) would then fail.
            shadowOf(main).clickMenuItem(android.R.id.home);
        }
        assertTrue(settles(main, drawer, true));
        ListView list = (ListView) main.findViewById(R.id.navigation_drawer);
        // The header occupies list position 0, so entry n is clicked at position n + 1; entry 0
        // (RandomFragment) is therefore position 1.
        list.performItemClick(null, entry + 1, 0);
        assertTrue(settles(main, drawer, false));
    }

    /** Runs the drawer's frames (Robolectric draws no window) until it has come to rest open or closed. */
    private static boolean settles(MainActivity main, DrawerLayout drawer, boolean open) {
        // Capped at 100 frames of 16 ms, about 1.6 s of looper time; each frame calls
        // computeScroll so the drag helper advances, then idles the main looper so posted
        // callbacks run. Returns false if the drawer never reaches the wanted state.
        for (int i = 0; i < 100 && drawer.isDrawerOpen(GravityCompat.START) != open; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
        }
        return drawer.isDrawerOpen(GravityCompat.START) == open;
    }

    private static Fragment shown(MainActivity main) {
        // Idles the main looper first so a pending fragment transaction is committed before the
        // container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void eachEntryShowsItsFragmentAndIsRememberedAcrossRestart() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(main) instanceof LibraryFragment);
        // Array index equals drawer entry, so fragments[entry] is the expected class for each
        // pick.
        Class<?>[] fragments = {RandomFragment.class, LibraryFragment.class, MyCollectionFragment.class,
                FavouritesFragment.class, SecretNuggetsFragment.class, YourNuggetsFragment.class, SettingsFragment.class};
        // Starts from position 1, visits every other entry except 0 and returns to 1 on the way,
        // and ends on 6 so the restart below must come back to SettingsFragment.
        for (int entry : new int[] {2, 3, 4, 5, 1, 6}) {
            pick(main, entry);
            assertEquals(fragments[entry], shown(main).getClass());
            assertEquals(entry, PREFS.getIntValueFromSharedPreferences("selected_navigation_drawer_position"));
        }

        // A second activity built from the same stored position; showing SettingsFragment proves
        // position 6 persisted across the restart.
        ActivityController<MainActivity> restarted = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(shown(restarted.get()) instanceof SettingsFragment);
        pick(restarted.get(), 0);
        assertTrue(shown(restarted.get()) instanceof RandomFragment);
        DrawerLayout drawer = (DrawerLayout) restarted.get().findViewById(R.id.drawer_layout);
        // While RandomFragment is shown the drawer is expected to be locked closed, yet the next
        // pick must still open it through the home item and settle open.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        pick(restarted.get(), 1);
        assertTrue(shown(restarted.get()) instanceof LibraryFragment);
        // Takes the restarted activity through pause, stop and destroy so it does not stay alive
        // after the test.
        restarted.pause().stop().destroy();
    }

    @Test
    public void headerOpensLoginWhenLoggedOutAndShowsTheNameWhenLoggedIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.navigation_drawer);
        // The header is the list's first child; its userNotLogin view is expected visible when no
        // login values are stored.
        View header = list.getChildAt(0);
        assertEquals(View.VISIBLE, header.findViewById(R.id.userNotLogin).getVisibility());
        // Clicking position 0 with nothing stored is expected to start LoginActivity rather than
        // switch fragments.
        list.performItemClick(header, 0, 0);
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        // All three keys are written before the next activity is built, since the header reads the
        // login state when MainActivity is set up.
        PREFS.putValueInSharedPreferences("fb-7", "facebook.id");
        PREFS.putValueInSharedPreferences("Ada Reader", "facebook.name");
        PREFS.putValueInSharedPreferences("7", "app.user.id");
        ActivityController<MainActivity> loggedIn = Robolectric.buildActivity(MainActivity.class).setup();
        list = (ListView) loggedIn.get().findViewById(R.id.navigation_drawer);
        header = list.getChildAt(0);
        assertEquals(View.VISIBLE, header.findViewById(R.id.userLogin).getVisibility());
        assertEquals("Ada Reader", ((TextView) header.findViewById(R.id.username)).getText().toString());
        // With a login stored the same header click opens SettingsFragment and saves position 6,
        // matching the drawer's Settings entry.
        list.performItemClick(header, 0, 0);
        assertTrue(shown(loggedIn.get()) instanceof SettingsFragment);
        assertEquals(6, PREFS.getIntValueFromSharedPreferences("selected_navigation_drawer_position"));
        loggedIn.pause().stop().destroy();
    }
}
