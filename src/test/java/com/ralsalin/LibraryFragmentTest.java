/*
 * Opens MainActivity on the library and checks its Recommended and All tabs: which collections
 * each lists after fetching, that search filtering and the list/grid toggle work together, which
 * screen a tapped collection opens, how a pull-to-refresh reconciles the stored collections with
 * the server, and the no-data view when fetching fails with nothing stored. Backend requests are
 * tracked by a listener attached to both of WSManager's Volley queues, read by reflection, so a
 * test can wait until every queued request has finished before asserting. Tabs are located as
 * child fragments of the fragment tagged LibraryFragment, and their lists through
 * R.id.collectionsRV.
 */
package com.ralsalin;

import static com.ralsalin.AppTestSupport.draw;
import static com.ralsalin.AppTestSupport.nextStarted;
import static com.ralsalin.AppTestSupport.shownTexts;
import static com.ralsalin.AppTestSupport.useBackendStandIn;
import static com.ralsalin.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.SearchView;

import com.ralsalin.activities.CollectionDetailActivity2;
import com.ralsalin.activities.CollectionNuggetsActivity;
import com.ralsalin.activities.MainActivity;
import com.ralsalin.activities.NuggetsPreviewActivity;
import com.ralsalin.adapters.LibraryAdapter;
import com.ralsalin.adapters.LibraryGridAdapter;
import com.ralsalin.fragments.LibraryAllFragment;
import com.ralsalin.fragments.LibraryRecommendedFragment;
import com.ralsalin.persistence.DatabaseHelper;
import com.ralsalin.utils.SharedPreferencesManager;
import com.ralsalin.webservice.helpers.WSManager;
import com.ralsalin.webservice.model.CollectionDAO;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The library's Recommended and All tabs. */
@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest {

    /**
     * Set by openLibrary; the page, list and tab helpers all read it, so they must be called after
     * it.
     */
    private MainActivity activity;

    /** The app's backend requests not yet answered (WSManager's queues live for the whole JVM). */
    private final Set<Request<?>> unanswered = Collections.synchronizedSet(new HashSet<Request<?>>());
    /**
     * Adds a request when queued and removes it when finished, so an empty set means every request
     * made since openLibrary has been answered; the set is synchronized because Volley may report
     * these events from other threads.
     */
    private final RequestQueue.RequestEventListener requestEvents = (request, event) -> {
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
            unanswered.add(request);
        } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
            unanswered.remove(request);
        }
    };

    private RequestQueue queue(String name) throws Exception {
        // WSManager keeps its queues in private fields, so the field named by the caller is made
        // accessible and read from the singleton.
        java.lang.reflect.Field field = WSManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return (RequestQueue) field.get(WSManager.INSTANCE);
    }

    @After
    public void stopTrackingRequests() throws Exception {
        // Runs after every test and detaches the listener from both queues, since they outlive the
        // test and would otherwise keep feeding a finished test's set.
        queue("mRequestQueue").removeRequestEventListener(requestEvents);
        queue("mSecondaryRequestQueue").removeRequestEventListener(requestEvents);
    }

    private void openLibrary() throws Exception {
        // Listeners are attached before the activity is built so the requests fired during setup
        // are tracked too; the two preferences select the library entry and suppress the intro.
        queue("mRequestQueue").addRequestEventListener(requestEvents);
        queue("mSecondaryRequestQueue").addRequestEventListener(requestEvents);
        SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(1, "selected_navigation_drawer_position");
        SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(false, "intro");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Fragment page(Class<?> type) {
        // Looks through the library fragment's child fragments for the first of the given type;
        // returns null if none is attached.
        for (Fragment fragment : activity.getSupportFragmentManager().findFragmentByTag("LibraryFragment").getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        return null;
    }

    private RecyclerView list(Class<?> type) {
        return (RecyclerView) page(type).getView().findViewById(R.id.collectionsRV);
    }

    /** Taps the tab strip right (All) or left (Recommended) of the current title. */
    private void tapTabStrip(boolean right) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Touches 5 px from the left or right edge at y 10, in the tab strip above the pages; a
        // down and up 50 ms apart count as a tap, and draw then renders the result.
        float x = right ? pager.getWidth() - 5 : 5;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 10, 0));
        draw(activity);
    }

    private void showAllTab() {
        // The assertion confirms the tap really switched pages, so later lookups act on the
        // intended tab.
        tapTabStrip(true);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    private void showRecommendedTab() {
        tapTabStrip(false);
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    private CollectionDAO stored(int id) {
        return DatabaseHelper.getInstance().getCollectionById(id);
    }

    @Test
    public void tabsFillFromThePoolFilterToggleAndOpen() throws Exception {
        useBackendStandIn();
        // Calm by Design (Health & Happiness) was added to My collections from its detail screen.
        MyCollectionsAndFavouritesTest.storeLibrary();
        // Marks collection 5 as a favourite in the database and through addFavourite, so the All
        // tab's fetch can be checked not to clear that flag.
        CollectionDAO calm = stored(5);
        calm.setFav(true);
        DatabaseHelper.getInstance().updateCollection(calm);
        MyCollectionsAndFavouritesTest.addFavourite(5);
        SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(new HashSet<String>(Arrays.asList("Economics", "Leadership")), "user.tags");
        openLibrary();
        RecyclerView recommended = list(LibraryRecommendedFragment.class);
        // With user.tags set to two topics, Recommended settles on two collections; shownTexts
        // returns each row's title followed by its author.
        assertTrue(waitFor(() -> recommended.getAdapter().getItemCount() == 2));
        assertEquals(Arrays.asList("Teams That Think", "Rafael Costa", "Markets in Plain Words", "Daniel Hartmann"), shownTexts(recommended));
        showAllTab();
        // Waiting for an empty request set as well as five rows makes sure the fetch has been
        // answered before stored(5).isFav() is checked.
        assertTrue(waitFor(() -> list(LibraryAllFragment.class).getAdapter().getItemCount() == 5 && unanswered.isEmpty()));
        assertTrue(stored(5).isFav());
        assertEquals(Arrays.asList("Teams That Think", "Rafael Costa", "Time, Money and You", "Hana Sato", "Leading Quietly", "Samuel Adeyemi",
                "Calm by Design", "Priya Anand"), shownTexts(list(LibraryAllFragment.class)));
        showRecommendedTab();

        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.search).getActionView();
        // The search view belongs to the options menu; the upper-case query still matches one
        // title, so the filter ignores case.
        search.setQuery("MARKETS", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Markets in Plain Words", "Daniel Hartmann"), shownTexts(recommended));

        // The fab toggles Recommended to a GridLayoutManager, whose cells show "title - author";
        // the lower-case query below shows the filter also applies in grid mode.
        page(LibraryRecommendedFragment.class).getView().findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recommended.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(Arrays.asList("Teams That Think - Rafael Costa", "Markets in Plain Words - Daniel Hartmann"), shownTexts(recommended));
        search.setQuery("team", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("Teams That Think - Rafael Costa"), shownTexts(recommended));
        // This collection has no current nugget stored, so tapping it starts
        // NuggetsPreviewActivity.
        recommended.getChildAt(0).performClick();
        assertEquals(NuggetsPreviewActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // A collection with a current nugget opens in the reader; the list follows the database.
        page(LibraryRecommendedFragment.class).getView().findViewById(R.id.fab).performClick();
        // The fab has switched back to the list layout, so the adapter is a LibraryAdapter;
        // writing nugget 57 to collection 12 must reach the list without a refresh, hence the wait
        // on item 0.
        CollectionDAO teams = stored(12);
        teams.setCurrentNuggetID(57);
        DatabaseHelper.getInstance().updateCollection(teams);
        assertTrue(waitFor(() -> ((LibraryAdapter) recommended.getAdapter()).getItem(0).getCurrentNuggetID() == 57));
        // Now that a current nugget is set, the same tap starts CollectionNuggetsActivity, and the
        // row's info button starts CollectionDetailActivity2.
        recommended.getChildAt(0).performClick();
        assertEquals(CollectionNuggetsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        recommended.getChildAt(0).findViewById(R.id.info).performClick();
        assertEquals(CollectionDetailActivity2.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void refreshReconcilesThePoolWithTheDatabase() throws Exception {
        useBackendStandIn();
        openLibrary();
        // Both tabs fetch on start and the last answer reconciles again: local changes wait for it.
        assertTrue(waitFor(() -> list(LibraryRecommendedFragment.class).getAdapter().getItemCount() == 8 && unanswered.isEmpty()));
        for (Class<?> type : Arrays.asList(LibraryRecommendedFragment.class, LibraryAllFragment.class)) {
            if (type == LibraryAllFragment.class) {
                showAllTab();
                assertTrue(waitFor(() -> list(LibraryAllFragment.class).getAdapter().getItemCount() == 12));
            }
            // In the grid, which follows the database too.
            page(type).getView().findViewById(R.id.fab).performClick();
            // Changed on the server (other date): updated, keeping the user's favourite and place.
            CollectionDAO changed = stored(1);
            // Collection 1 gets an older modified date and a different title, plus a favourite
            // flag and current nugget 3; after the refresh the title and date must come from the
            // server while the flag and nugget stay.
            changed.setTitle("Old title");
            changed.setModifiedDate(1);
            changed.setFav(true);
            changed.setCurrentNuggetID(3);
            DatabaseHelper.getInstance().updateCollections(Collections.singletonList(changed));
            DatabaseHelper.getInstance().updateCollection(changed);
            // Missing here: inserted. Gone from the server: deleted, also when as many are stored as served.
            DatabaseHelper.getInstance().deleteCollection(5);
            DatabaseHelper.getInstance().deleteCollection(8);
            // Copies of collection 2 are inserted under ids 98 and 99, which the server does not
            // serve; in the All tab this keeps 12 rows (5 and 8 gone, 98 and 99 added).
            CollectionDAO gone = stored(2);
            for (int id : new int[] {98, 99}) {
                gone.setId(id);
                DatabaseHelper.getInstance().insertCollections(Collections.singletonList(gone));
            }
            boolean all = type == LibraryAllFragment.class;
            // The grid must reflect the edited database before refreshing, shown by the row count
            // for the tab and row 99 being present.
            assertTrue(waitFor(() -> list(type).getAdapter().getItemCount() == (all ? 12 : 10) && shows(type, 99)));

            ((SwipeRefreshLayout) page(type).getView().findViewById(R.id.ptr_layout)).setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) page(type)).onRefresh();
            // setRefreshing(true) alone does not call the listener, so onRefresh is called
            // directly; the wait ends when both extra rows are deleted.
            assertTrue(waitFor(() -> stored(99) == null && stored(98) == null));
            // Collections 5 and 8, deleted locally, are inserted again with their served titles.
            assertEquals("Calm by Design", stored(5).getTitle());
            assertEquals("Leading Quietly", stored(8).getTitle());
            assertEquals("The Focused Hour", stored(1).getTitle());
            // Collection 1 now carries the server's title and modified date while keeping the
            // favourite flag and current nugget 3.
            assertEquals(1420156800000L, stored(1).getModifiedDate());
            assertTrue(stored(1).isFav());
            assertEquals(3, stored(1).getCurrentNuggetID());
            // The spinner is switched off once the refresh is handled, and the grid returns to its
            // start count without row 99.
            assertFalse(((SwipeRefreshLayout) page(type).getView().findViewById(R.id.ptr_layout)).isRefreshing());
            assertTrue(waitFor(() -> list(type).getAdapter().getItemCount() == (all ? 12 : 8) && !shows(type, 99)));
        }
    }

    /** Whether the tab's grid lists the collection. */
    private boolean shows(Class<?> type, int id) {
        // Casts to LibraryGridAdapter, so this only works after the fab has switched the tab to
        // its grid.
        LibraryGridAdapter grid = (LibraryGridAdapter) list(type).getAdapter();
        for (int i = 0; i < grid.getItemCount(); i++) {
            if (grid.getItem(i).getId() == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void errorWithNothingStoredShowsTheNoDataView() throws Exception {
        useBackendStandIn();
        // Read after useBackendStandIn so the finally block puts that setting back.
        String backend = System.getProperty("backend.url");
        try {
            // Nothing is stored and the fetch is expected to fail at this address, so both tabs
            // must end up showing R.id.noData.
            System.setProperty("backend.url", "http://127.0.0.1:1/v1.0");
            openLibrary();
            assertTrue(waitFor(() -> page(LibraryRecommendedFragment.class).getView().findViewById(R.id.noData).isShown()
                    && page(LibraryAllFragment.class).getView().findViewById(R.id.noData).isShown()));
        } finally {
            // Restores the earlier URL even when the wait fails, because later tests read this
            // property.
            System.setProperty("backend.url", backend);
        }
    }
}
