/*
 * Exercises the app's startup under Robolectric: SplashActivity fetching nuggets and storing their
 * collections on first run, choosing and counting a splash message on later runs, falling through
 * to MainActivity when the backend cannot be reached, and the intro wizard that MainActivity opens
 * once. Each test reads the started intent from the activity's shadow, waiting through the
 * waitStarted helper where the start follows a network answer and advancing the main looper clock
 * where it follows a timer. Preferences written through the shared singleton set up each scenario
 * before the activity is built.
 */
package com.ralsalin;

import static com.ralsalin.AppTestSupport.nextStarted;
import static com.ralsalin.AppTestSupport.useBackendStandIn;
import static com.ralsalin.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import com.ralsalin.activities.MainActivity;
import com.ralsalin.activities.SplashActivity;
import com.ralsalin.persistence.DatabaseHelper;
import com.ralsalin.utils.Constants;
import com.ralsalin.utils.SharedPreferencesManager;
import com.ralsalin.utils.TagGroup;
import com.ralsalin.webservice.model.CollectionDAO;
import com.ralsalin.webservice.model.NuggetDAO;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Launch and splash, and the first-run intro. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Singleton shared with SplashActivity and MainActivity, so the values written by a test are
     * the ones those activities read on setup.
     */
    private static final SharedPreferencesManager PREFS = SharedPreferencesManager.INSTANCE;

    private static Intent waitStarted(android.app.Activity activity) throws InterruptedException {
        // One-slot array so the lambda can record each nextStarted result; waitFor polls the
        // condition and the last captured intent is returned, which stays null if nothing was
        // started.
        final Intent[] next = {null};
        waitFor(() -> (next[0] = nextStarted(activity)) != null);
        return next[0];
    }

    @Test
    public void firstLaunchFetchesNuggetsStoresTheirCollectionsAndOpensMain() throws Exception {
        useBackendStandIn();
        // Cleared so the non-empty check below can only pass if this launch filled the list again.
        Constants.nuggetDAOs = null;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With no splash messages stored the title shows this fixed text, and the drawer position
        // is reset to 1 during setup.
        assertEquals("The gold mine awaits!", ((TextView) splash.findViewById(R.id.title)).getText().toString());
        assertEquals(1, PREFS.getIntValueFromSharedPreferences("selected_navigation_drawer_position"));

        Intent next = waitStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertNotNull(PREFS.getValueFromSharedPreferences("user.token"));
        // Collections are compared as sets of ids: every nugget's collection id must be stored,
        // nothing else may be, and the add check fails on any id stored twice.
        assertFalse(Constants.nuggetDAOs.isEmpty());
        Set<Integer> wanted = new HashSet<Integer>();
        for (NuggetDAO nugget : Constants.nuggetDAOs) {
            wanted.add(nugget.getNuggetCollection().getId());
        }
        Set<Integer> stored = new HashSet<Integer>();
        for (CollectionDAO collection : DatabaseHelper.getInstance().getAllCollections()) {
            assertTrue("stored once: " + collection.getId(), stored.add(collection.getId()));
        }
        assertEquals(wanted, stored);
    }

    @Test
    public void laterLaunchShowsLeastSeenMessageAndOpensMainAfterThreeSeconds() throws Exception {
        useBackendStandIn();
        PREFS.putValueInSharedPreferences(2, "selected_navigation_drawer_position");
        // Three messages with seen counts 2, 0 and 0 and a last message of "b"; of the two at the
        // lowest count the test expects C to be shown.
        PREFS.putValueInSharedPreferences("[{\"message\":\"A\",\"id\":1,\"seen\":2},{\"message\":\"B\",\"id\":2,\"seen\":0},"
                + "{\"message\":\"C\",\"id\":3,\"seen\":0}]", "splash.messages");
        PREFS.putValueInSharedPreferences("b", "last.message");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Showing C stores it as the last message and raises only its seen count from 0 to 1; A
        // and B keep 2 and 0.
        assertEquals("C", ((TextView) splash.findViewById(R.id.title)).getText().toString());
        assertEquals("C", PREFS.getValueFromSharedPreferences("last.message"));
        JSONArray messages = new JSONArray(PREFS.getValueFromSharedPreferences("splash.messages"));
        assertEquals(2, messages.getJSONObject(0).getInt("seen"));
        assertEquals(0, messages.getJSONObject(1).getInt("seen"));
        assertEquals(1, messages.getJSONObject(2).getInt("seen"));

        // Advancing 2900 ms then 200 ms brackets the 3000 ms delay: nothing is started before it,
        // MainActivity is started and the splash finishes after it.
        shadowOf(Looper.getMainLooper()).idleFor(2900, TimeUnit.MILLISECONDS);
        assertNull(nextStarted(splash));
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backendErrorStillOpensMain() throws Exception {
        int closedPort;
        // Binds an ephemeral loopback port and closes it at once, so the URL below names a port
        // with no listener and every request fails to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("backend.url", "http://127.0.0.1:" + closedPort + "/v1.0");
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Intent next = waitStarted(splash);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(splash.isFinishing());
        } finally {
            // Restores the backend setting even when an assertion fails, so later tests do not
            // inherit the closed port.
            useBackendStandIn();
        }
    }

    @Test
    public void mainOpensIntroOnceAndItsFinishButtonNeedsThreeTags() throws Exception {
        useBackendStandIn();
        // With the intro flag never set, the first MainActivity starts SplashActivity carrying the
        // "intro" extra, and a second MainActivity starts nothing, so the intro is shown only
        // once.
        Intent intro = nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(SplashActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals("intro", intro.getStringExtra("intro"));
        assertNull(nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get()));

        SplashActivity wizard = Robolectric.buildActivity(SplashActivity.class, intro).setup().get();
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.parallaxviewpager);
        // Each page's action button moves the pager one page forward: 0 to 1, then 1 to 2.
        wizard.findViewById(R.id.actionBnt1).performClick();
        assertEquals(1, pager.getCurrentItem());
        wizard.findViewById(R.id.actionBnt2).performClick();
        assertEquals(2, pager.getCurrentItem());

        TagGroup tags = (TagGroup) wizard.findViewById(R.id.tag_group);
        Button finish = (Button) wizard.findViewById(R.id.actionBnt3);
        // Tags 0, 1 and 2 are tapped, then tag 1 again, which toggles it off and leaves two
        // chosen; with two the button shows setup_page3_2 and clicking it starts nothing.
        tags.getChildAt(0).performClick();
        tags.getChildAt(1).performClick();
        tags.getChildAt(2).performClick();
        tags.getChildAt(1).performClick();
        assertEquals(wizard.getString(R.string.setup_page3_2), finish.getText().toString());
        finish.performClick();
        assertNull(nextStarted(wizard));

        // Tag 3 makes a third choice, and the three chosen tag texts are saved as user.tags; the
        // button then shows setup_page3_3 and clicking it opens MainActivity and finishes the
        // wizard.
        tags.getChildAt(3).performClick();
        assertEquals(new HashSet<String>(Arrays.asList("Personal development", "Creativity", "Economics")),
                PREFS.getSetValueFromSharedPreferences("user.tags"));
        assertEquals(wizard.getString(R.string.setup_page3_3), finish.getText().toString());
        finish.performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(wizard).getComponent().getClassName());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void swipingOutPastTheLastIntroPageClosesIt() throws Exception {
        Intent intro = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("intro", "intro");
        SplashActivity wizard = Robolectric.buildActivity(SplashActivity.class, intro).setup().get();
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.parallaxviewpager);
        swipeLeft(pager);
        assertFalse(wizard.isFinishing());
        // Jumps straight to page index 3 without animation; a left swipe there finishes the wizard
        // without starting another activity, while the same swipe on page 0 did not finish it.
        pager.setCurrentItem(3, false);
        swipeLeft(pager);
        assertTrue(wizard.isFinishing());
        assertNull(nextStarted(wizard));
    }

    private static void swipeLeft(ViewPager pager) {
        long now = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        // Down at x 250, move to 150, up at 50 over 40 ms at mid-height: a 200 px leftward drag,
        // followed by idling the looper so the pager's reaction runs.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 150, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 50, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
