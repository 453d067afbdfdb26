package com.ralsalin;

import static com.ralsalin.AppTestSupport.nextStarted;
import static com.ralsalin.AppTestSupport.useBackendStandIn;
import static com.ralsalin.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.ralsalin.activities.CollectionDetailActivity2;
import com.ralsalin.activities.FavouriteGalleryActivity;
import com.ralsalin.activities.MainActivity;
import com.ralsalin.persistence.DatabaseHelper;
import com.ralsalin.stub.BackendStandIn;
import com.ralsalin.tinder.CardContainer;
import com.ralsalin.tinder.CardModel;
import com.ralsalin.utils.Constants;
import com.ralsalin.utils.SharedPreferencesManager;
import com.ralsalin.webservice.model.CollectionDAO;
import com.ralsalin.webservice.model.NuggetDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The random card stack. */
@RunWith(RobolectricTestRunner.class)
public class RandomFragmentTest {

    /**
     * Both fields are set by openRandom; errorOrNoNuggetsShowTheNoDataView sets activity itself.
     */
    private MainActivity activity;
    private CardContainer cards;

    private void openRandom() throws Exception {
        useBackendStandIn();
        Constants.nuggetDAOs = null; // left by an earlier launch in this JVM
        SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(0, "selected_navigation_drawer_position");
        SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(false, "intro");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        cards = (CardContainer) activity.findViewById(R.id.cards);
        // The wait ends only when the main content is shown and at least one card has been added.
        assertTrue(waitFor(() -> activity.findViewById(R.id.mainContent).isShown() && cards.getChildCount() > 0));
    }

    /** The nugget of the card on top of the stack (the last child is drawn on top). */
    private NuggetDAO top() {
        return ((CardModel) cards.getChildAt(cards.getChildCount() - 1).getTag()).getNuggetDAO();
    }

    /**
     * Only dirty nuggets are searched. A card whose swipe was not recorded gives null, and the
     * caller's isFav() call then fails.
     */
    private NuggetDAO stored(int id) {
        for (NuggetDAO nugget : DatabaseHelper.getInstance().getDirtyNuggets()) {
            if (nugget.getId() == id) {
                return nugget;
            }
        }
        return null;
    }

    /**
     * A drag from the centre to the left: four moves of a fifth of the width each, 20 ms apart,
     * then the release at 100 ms. With a width of 500 the moves reach x − 100 through x − 400.
     */
    private void swipeLeft() {
        long t = SystemClock.uptimeMillis();
        float y = cards.getHeight() / 2f;
        float x = cards.getWidth() / 2f;
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - i * cards.getWidth() / 5f, y, 0));
        }
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 4 * cards.getWidth() / 5f, y, 0));
        // Runs the work the swipe posted to the main looper before the caller checks its results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void likeDislikeTapInfoAndShare() throws Exception {
        openRandom();
        NuggetDAO first = top();
        activity.findViewById(R.id.like).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stored(first.getId()).isFav());
        // The first swipe shows the first_swipe toast.
        assertEquals(activity.getString(R.string.first_swipe), ShadowToast.getTextOfLatestToast());

        NuggetDAO second = top();
        swipeLeft();
        assertFalse(stored(second.getId()).isFav());
        // The second swipe shows no further toast, and the swipe counter in preferences has
        // reached 2.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(2, SharedPreferencesManager.INSTANCE.getIntValueFromSharedPreferences("no.of.swipes"));

        NuggetDAO third = top();
        // Tapping the top card opens the gallery with that nugget; the card stays on top.
        cards.getChildAt(cards.getChildCount() - 1).performClick();
        Intent gallery = nextStarted(activity);
        assertEquals(FavouriteGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(third.getId(), ((NuggetDAO) gallery.getSerializableExtra("nugget")).getId());

        // The info item opens the detail screen of the top card's collection, so third is still
        // the top card after the tap.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.info));
        Intent detail = nextStarted(activity);
        assertEquals(CollectionDetailActivity2.class.getName(), detail.getComponent().getClassName());
        assertEquals(third.getNuggetCollection().getId(), ((CollectionDAO) detail.getSerializableExtra("library")).getId());

        // Share: the apps that take an image are offered; the chosen one gets the nugget's image.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png");
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.photos";
        app.activityInfo.name = "Share";
        app.nonLocalizedLabel = "Photos";
        // Registers one app for ACTION_SEND with the image/png type, so the chooser has exactly
        // one entry.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, app);
        activity.findViewById(R.id.share).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Photos", chooser.getListView().getAdapter().getItem(0).toString());
        shadowOf(chooser).clickOnItem(0);
        Intent shared = nextStarted(activity);
        assertEquals("com.example.photos", shared.getPackage());
        // The chosen app gets the card's text as EXTRA_TEXT and an image as EXTRA_STREAM.
        assertEquals(third.getText(), shared.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(shared.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private Object state(String name) {
        // Reads a private field, by reflection, of the fragment tagged "RandomFragment".
        return ReflectionHelpers.getField(activity.getSupportFragmentManager().findFragmentByTag("RandomFragment"), name);
    }

    private int loaded() {
        return ((List<?>) state("randomNuggets")).size();
    }

    private boolean loading() {
        return (Boolean) state("loadingMoreData");
    }

    @Test
    public void moreAreFetchedAtTenAndZeroLeftAndTheOverlayShowsAtNineSwipes() throws Exception {
        openRandom();
        // The first fetch loads 15 nuggets. Four dislikes leave 11, and the fifth leaves 10, which
        // starts the next fetch; 15 + 15 gives 30.
        assertEquals(15, loaded());
        for (int i = 1; i <= 4; i++) {
            cards.dislike();
        }
        assertFalse(loading());
        cards.dislike();
        assertTrue(loading());
        assertTrue(waitFor(() -> loaded() == 30 && !loading()));

        for (int i = 6; i <= 8; i++) {
            cards.like();
        }
        assertNull(ShadowDialog.getLatestDialog());
        // The ninth swipe overall (five dislikes and four likes) brings up the overlay.
        cards.like();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.overlayInfo).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(CollectionDetailActivity2.class.getName(), nextStarted(activity).getComponent().getClassName());
        ShadowDialog.reset();
        // The flag is cleared, so the overlay never comes back.
        SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(8, "no.of.swipes");
        cards.like();
        assertNull(ShadowDialog.getLatestDialog());

        // A failed fetch at 10 left leaves the stack as it is; the next try comes at 0 left.
        String backend = System.getProperty("backend.url");
        try {
            // Nothing listens on port 1, so each fetch fails.
            System.setProperty("backend.url", "http://127.0.0.1:1/v1.0");
            // Ten more swipes make 20 of 30, which leaves 10 and starts a fetch that fails.
            for (int i = 11; i <= 20; i++) {
                cards.like();
            }
            assertTrue(loading());
            assertTrue(waitFor(() -> !loading()));
        } finally {
            System.setProperty("backend.url", backend);
        }
        assertEquals(30, loaded());
        assertFalse(activity.findViewById(R.id.noData).isShown());
        // Nine more swipes make 29, with one card left; the thirtieth swipe leaves none and starts
        // the retry.
        for (int i = 21; i <= 29; i++) {
            cards.like();
        }
        assertFalse(loading());
        cards.like();
        // No card left to share while the next ones load.
        activity.findViewById(R.id.share).performClick();
        assertTrue(waitFor(() -> loaded() == 45 && cards.getChildCount() > 0));
    }

    @Test
    public void shakeBringsTheLastCardBack() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer must exist before openRandom, or the fragment would have no sensor to
        // listen to.
        shadowOf(sensors).addSensor(accelerometer);
        openRandom();
        NuggetDAO first = top();
        cards.like();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment itself is the SensorEventListener, so the test feeds readings to it
        // directly.
        SensorEventListener shake = (SensorEventListener) activity.getSupportFragmentManager().findFragmentByTag("RandomFragment");
        assertTrue(shadowOf(sensors).hasListener(shake));
        // A seed reading, then three strong changes 150 ms apart: one shake.
        for (int i = 0; i < 4; i++) {
            // Real sleeps and the looper's clock both move on by 150 ms, so the readings, stamped
            // with elapsedRealtimeNanos, are 150 ms apart.
            Thread.sleep(150);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            // The values alternate 0, 30, 0, 30, so each reading after the seed changes all three
            // axes by 30.
            float v = i % 2 == 0 ? 0f : 30f;
            shake.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(new float[] {v, v, v}).build());
            if (i < 3) {
                // The card is not back before the fourth reading, checked after each of the first
                // three.
                assertTrue(top() != first);
            }
        }
        assertEquals(first.getId(), top().getId());
    }

    @Test
    public void errorOrNoNuggetsShowTheNoDataView() throws Exception {
        useBackendStandIn();
        String backend = System.getProperty("backend.url");
        try {
            // Nothing listens on this port, so the first fetch fails and the noData view must be
            // shown.
            System.setProperty("backend.url", "http://127.0.0.1:1/v1.0");
            Constants.nuggetDAOs = null; // left by an earlier launch in this JVM
            SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(false, "intro");
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(waitFor(() -> activity.findViewById(R.id.noData).isShown()));
            assertEquals(View.GONE, activity.findViewById(R.id.mainContent).getVisibility());
        } finally {
            System.setProperty("backend.url", backend);
        }

        // A backend with no nuggets yet answers an empty list.
        Map<Integer, JsonObject> nuggets = ReflectionHelpers.getStaticField(BackendStandIn.class, "nuggets");
        Map<Integer, JsonObject> kept = new HashMap<Integer, JsonObject>(nuggets);
        try {
            nuggets.clear();
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(waitFor(() -> activity.findViewById(R.id.noData).isShown()));
        } finally {
            nuggets.putAll(kept);
        }
    }
}
