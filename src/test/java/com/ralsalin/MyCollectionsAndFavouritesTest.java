/*
 * Robolectric tests for the "My collections" list and grid and for the two favourites pages, plus
 * static helpers that LoginTest also uses. Each helper calls WSNuggetManager with an Answers
 * object and waits until its done counter reaches one, and some then write the result through
 * DatabaseHelper. Each test plants data with storeLibrary, addFavourite or likeNuggets, then opens
 * MainActivity at a drawer position with openMainController. It reads the visible rows with
 * rowTexts and checks what the server holds with backend, which sends the user token stored in
 * preferences.
 */
package com.ralsalin;

import static com.ralsalin.AppTestSupport.nextStarted;
import static com.ralsalin.AppTestSupport.useBackendStandIn;
import static com.ralsalin.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.ralsalin.activities.CollectionNuggetsActivity;
import com.ralsalin.activities.FavouriteGalleryActivity;
import com.ralsalin.activities.MainActivity;
import com.ralsalin.activities.NuggetsPreviewActivity;
import com.ralsalin.adapters.MyCollectionsGridAdapter;
import com.ralsalin.fragments.AllFavsFragment;
import com.ralsalin.fragments.ByBookFavFragment;
import com.ralsalin.fragments.LibraryFragment;
import com.ralsalin.persistence.DatabaseHelper;
import com.ralsalin.utils.SharedPreferencesManager;
import com.ralsalin.webservice.callbacks.AddFavCollectionListener;
import com.ralsalin.webservice.callbacks.AppTokenCreationListener;
import com.ralsalin.webservice.callbacks.GetCollectionsListener;
import com.ralsalin.webservice.callbacks.GetNuggetsForCollectionListener;
import com.ralsalin.webservice.callbacks.NuggetActionListener;
import com.ralsalin.webservice.helpers.WSError;
import com.ralsalin.webservice.model.AuthorDAO;
import com.ralsalin.webservice.model.CollectionDAO;
import com.ralsalin.webservice.model.NuggetDAO;
import com.ralsalin.webservice.model.WSNuggetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** My collections and Favourites, opened from the drawer position as MainActivity does. */
@RunWith(RobolectricTestRunner.class)
public class MyCollectionsAndFavouritesTest {

    /**
     * Written by the setup helpers and read by the assertions, alongside the screens under test.
     */
    private static final DatabaseHelper DB = DatabaseHelper.getInstance();

    @Test
    public void myCollectionsListSearchGridDeleteAndEmptyView() throws Exception {
        useBackendStandIn();
        // The collections pool has to be stored first, or getCollectionById would not find
        // collections 2 and 7.
        storeLibrary();
        // The detail screen's add button: collections 2 and 7 become favourites, locally and on the backend.
        for (int id : new int[] {2, 7}) {
            CollectionDAO collection = DB.getCollectionById(id);
            collection.setFav(true);
            DB.updateCollection(collection);
            // The favourite is set twice, once in the database and once on the backend, so that
            // the list and the later backend checks agree.
            addFavourite(id);
        }
        // The pool lists "Stories That Sell" with an empty author list.
        CollectionDAO noAuthors = DB.getCollectionById(7);
        noAuthors.setAuthors(new AuthorDAO[0]);
        // Only collection 7 is written back, now with an empty author array, to show that its row
        // still renders and is found by the search.
        DB.updateCollections(Arrays.asList(noAuthors));
        // Reading collection 2 up to its third of five nuggets.
        ActivityController<CollectionNuggetsActivity> reader = Robolectric.buildActivity(CollectionNuggetsActivity.class,
                new Intent().putExtra("library", DB.getCollectionById(2))).setup();
        ViewPager pager = (ViewPager) reader.get().findViewById(R.id.nuggetsPager);
        // The pager gets its adapter after setup() returns, so the wait must end before
        // setCurrentItem can move to a page.
        assertTrue(waitFor(() -> pager.getAdapter() != null));
        // Page index 2 is the third page, which makes the "nugget 3 of 5" that the dots later
        // show.
        pager.setCurrentItem(2);
        reader.pause().stop().destroy();

        // Drawer position 2 is the screen whose RecyclerView has the collectionsRV id.
        ActivityController<MainActivity> controller = openMainController(2);
        MainActivity main = controller.get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.collectionsRV);
        assertTrue(waitFor(() -> rowTexts(list).size() == 2));
        // Newest sequence number first; the dots show nugget 3 of 5 as 20 * 2 / 5.
        assertEquals(Arrays.asList("Stories That Sell", "Small Habits, Long Roads"), rowTexts(list));
        // Row index 1 is collection 2, listed second. Its dots view keeps the filled count in the
        // field filledNo, which is read by reflection.
        assertEquals(8, (int) ReflectionHelpers.getField(list.getChildAt(1).findViewById(R.id.dots), "filledNo"));

        // The SearchView is the action view of the search item in the options menu. setQuery
        // without submitting filters the list as the user types.
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.search).getActionView();
        search.setQuery("habits", false);
        // The lowercase "habits" keeps "Small Habits, Long Roads", so the filter ignores case.
        assertTrue(waitFor(() -> rowTexts(list).equals(Arrays.asList("Small Habits, Long Roads"))));
        // The one row left, its info button too, opens collection 2 (in the reader, as it was read).
        list.getChildAt(0).performClick();
        assertEquals(CollectionNuggetsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        list.getChildAt(0).findViewById(R.id.info).performClick();
        assertEquals(2, ((CollectionDAO) nextStarted(main).getSerializableExtra("library")).getId());
        controller.pause().stop().restart().start().resume();
        search.setQuery("", false);
        assertTrue(waitFor(() -> rowTexts(list).size() == 2));

        View fab = main.findViewById(R.id.fab);
        // The floating button switches the list to a GridLayoutManager; the second press further
        // down switches it back.
        fab.performClick();
        assertTrue(waitFor(() -> list.getLayoutManager() instanceof GridLayoutManager && list.getChildCount() == 2));
        search.setQuery("habits", false);
        assertTrue(waitFor(() -> list.getChildCount() == 1));
        list.getChildAt(0).performClick();
        assertEquals(2, ((CollectionDAO) nextStarted(main).getSerializableExtra("library")).getId());
        search.setQuery("", false);
        assertTrue(waitFor(() -> list.getChildCount() == 2));
        // Read up to nugget 31 from the preview the cell opens: back in the grid, the cell opens the reader.
        list.getChildAt(0).performClick();
        assertEquals(NuggetsPreviewActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        CollectionDAO read = DB.getCollectionById(7);
        read.setCurrentNuggetID(31);
        DB.updateCollection(read);
        // The lifecycle round trip makes the grid take up the new currentNuggetID, which the next
        // wait confirms through the adapter's item 0.
        controller.pause().stop().restart().start().resume();
        assertTrue(waitFor(() -> ((MyCollectionsGridAdapter) list.getAdapter()).getItem(0).getCurrentNuggetID() == 31));
        list.getChildAt(0).performClick();
        assertEquals(CollectionNuggetsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        fab.performClick();
        assertTrue(waitFor(() -> !(list.getLayoutManager() instanceof GridLayoutManager) && rowTexts(list).size() == 2));

        // Swipe-delete "Small Habits, Long Roads": no longer a favourite here nor on the backend.
        list.getChildAt(1).findViewById(R.id.delete).performClick();
        // The trailing comma stops ids such as 20 or 21 from matching "id":2.
        assertTrue(waitFor(() -> !backend("/me/collections").contains("\"id\":2,")));
        assertFalse(DB.getCollectionById(2).isFav());
        assertTrue(waitFor(() -> rowTexts(list).equals(Arrays.asList("Stories That Sell"))));
        // Deleting the last row empties the list, which brings up the noData view.
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        View noData = main.findViewById(R.id.noData);
        assertTrue(waitFor(() -> noData.isShown()));

        // The empty view leads to the library.
        noData.performClick();
        // The empty view moves the drawer to position 1, and the stored position changes with it.
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LibraryFragment));
        assertEquals(1, SharedPreferencesManager.INSTANCE.getIntValueFromSharedPreferences("selected_navigation_drawer_position"));
    }

    @Test
    public void favouritesAllInIdOrderDeleteTellsBackendAndTapOpensGallery() throws Exception {
        useBackendStandIn();
        storeLibrary();
        // Liked on the random cards: nuggets 17, 2 and 16, told to the backend.
        likeNuggets(1, 2);
        likeNuggets(4, 16, 17);
        // Drawer position 3 is the screen that hosts the favourites pages as child fragments.
        MainActivity main = openMain(3);
        RecyclerView all = favouritesPage(main, AllFavsFragment.class);
        assertTrue(waitFor(() -> rowTexts(all).size() == 3));
        // The rows follow nugget id order, 2, 16 and 17, not the order of the likes.
        assertEquals(Arrays.asList(nuggetText(1, 2), nuggetText(4, 16), nuggetText(4, 17)), rowTexts(all));

        // Row 2 is nugget 17. The gallery gets its index in the id-ordered list of all favourites,
        // which is 2.
        all.getChildAt(2).performClick();
        Intent gallery = nextStarted(main);
        assertEquals(FavouriteGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(2, gallery.getIntExtra("position", -1));

        // Row 0 is nugget 2, so the backend check below looks for id 2.
        all.getChildAt(0).findViewById(R.id.delete).performClick();
        assertTrue(waitFor(() -> rowTexts(all).size() == 2 && !backend("/me/nuggets").contains("\"id\":2,")));
        // Once the backend has it, the un-favourite is no longer waiting to be sent.
        assertTrue(waitFor(() -> DB.getDirtyNuggets().stream().noneMatch(nugget -> nugget.getId() == 2)));
        all.getChildAt(0).findViewById(R.id.delete).performClick();
        assertTrue(waitFor(() -> rowTexts(all).size() == 1));
        all.getChildAt(0).findViewById(R.id.delete).performClick();
        assertTrue(waitFor(() -> main.findViewById(R.id.noData).isShown()));
    }

    @Test
    public void favouritesByBookSectionsSkipMissingCollectionsAndMapTapsToIdOrder() throws Exception {
        useBackendStandIn();
        storeLibrary();
        // The ids are given out of order. likeNuggets walks the fetched nuggets, so the order of
        // the arguments has no effect.
        likeNuggets(4, 17, 16);
        likeNuggets(1, 3, 2);
        // Nugget 41's collection has left the stored library.
        likeNuggets(9, 41);
        // Nugget 41 stays a favourite, but its collection is gone from the database, so no section
        // can show it.
        DB.deleteCollection(9);
        MainActivity main = openMain(3);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Moves the pager to its second page before the by-book list is read.
        pager.setCurrentItem(1);
        RecyclerView byBook = favouritesPage(main, ByBookFavFragment.class);
        assertTrue(waitFor(() -> rowTexts(byBook).size() == 6));
        // Collection 1's section comes before collection 4's, and each header is followed by its
        // nuggets in id order.
        assertEquals(Arrays.asList("The Focused Hour", nuggetText(1, 2), nuggetText(1, 3),
                "Markets in Plain Words", nuggetText(4, 16), nuggetText(4, 17)), rowTexts(byBook));

        // The gallery pages all favourites in id order: 2, 3, 16, 17, 41.
        byBook.getChildAt(4).performClick();
        assertEquals(2, nextStarted(main).getIntExtra("position", -1));

        // Deleting the last nugget of a section drops its header.
        byBook.getChildAt(1).findViewById(R.id.delete).performClick();
        assertTrue(waitFor(() -> rowTexts(byBook).size() == 5));
        byBook.getChildAt(1).findViewById(R.id.delete).performClick();
        List<String> left = Arrays.asList("Markets in Plain Words", nuggetText(4, 16), nuggetText(4, 17));
        assertTrue(waitFor(() -> rowTexts(byBook).equals(left)));
    }

    /** Takes the answers of the backend calls the tests make as the screens do. */
    static class Answers implements AppTokenCreationListener, GetCollectionsListener, GetNuggetsForCollectionListener,
            AddFavCollectionListener, NuggetActionListener {
        /**
         * Collects the results of every successful fetch made with this object.
         */
        final List<CollectionDAO> collections = new ArrayList<CollectionDAO>();
        final List<NuggetDAO> nuggets = new ArrayList<NuggetDAO>();
        /**
         * Counts successes only. An error callback leaves it unchanged, so the caller's assertTrue
         * on waitFor fails instead of carrying on with missing data.
         */
        int done;

        public void onGetCollectionsSuccess(List<CollectionDAO> fetched) {
            collections.addAll(fetched);
            done++;
        }

        public void onGetNuggetsForCollectionSuccess(List<NuggetDAO> fetched) {
            nuggets.addAll(fetched);
            done++;
        }

        public void onAddFavCollectionSuccess() {
            done++;
        }

        public void onNuggetActionSuccess(int nuggetId) {
            done++;
        }

        public void onAppTokenCreationSuccess() {
        }

        public void onAppTokenCreationError(WSError error) {
        }

        public void onGetCollectionsError(WSError error) {
        }

        public void onGetNuggetsForCollectionError(WSError error) {
        }

        public void onAddFavCollectionError(WSError error) {
        }

        public void onNuggetActionsError(WSError error) {
        }
    }

    private static RecyclerView favouritesPage(MainActivity main, Class<?> page) {
        Fragment favourites = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The favourites screen in the container holds its pages as child fragments, and the page
        // of the asked class is found among them.
        for (Fragment fragment : favourites.getChildFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return (RecyclerView) fragment.getView().findViewById(R.id.collectionsRV);
            }
        }
        // Returned when no page of the asked class is attached.
        return null;
    }

    /** MainActivity opened at a drawer position, the intro already seen. */
    static MainActivity openMain(int position) throws Exception {
        return openMainController(position).get();
    }

    static ActivityController<MainActivity> openMainController(int position) throws Exception {
        // Both values are written before the activity is built, so MainActivity opens at that
        // position without the intro.
        SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(position, "selected_navigation_drawer_position");
        SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(false, "intro");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The result of the wait is not asserted. The caller goes on once the container holds a
        // fragment or once the wait ends.
        waitFor(() -> main.get().getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return main;
    }

    /** The library screen's fetch: the collections pool stored in the database. */
    static void storeLibrary() throws Exception {
        Answers answers = new Answers();
        // The same Answers object is passed as both listener arguments of fetchCollections.
        WSNuggetManager.INSTANCE.fetchCollections(answers, answers);
        assertTrue(waitFor(() -> answers.done == 1));
        // Only the fetched pool is inserted; favourite flags are set by the tests afterwards.
        DB.insertCollections(answers.collections);
    }

    static List<NuggetDAO> fetchNuggets(int collectionId) throws Exception {
        Answers answers = new Answers();
        // Nuggets come from the backend each time and are not read from the database.
        WSNuggetManager.INSTANCE.fetchNuggetsForCollection(collectionId, answers, answers);
        assertTrue(waitFor(() -> answers.done == 1));
        return answers.nuggets;
    }

    /**
     * Each call fetches the whole collection again and returns null if the nugget id is not in it.
     */
    private static String nuggetText(int collectionId, int nuggetId) throws Exception {
        for (NuggetDAO nugget : fetchNuggets(collectionId)) {
            if (nugget.getId() == nuggetId) {
                return nugget.getText();
            }
        }
        return null;
    }

    /** The detail screen's add to favourites, on the backend. */
    static void addFavourite(int collectionId) throws Exception {
        Answers answers = new Answers();
        WSNuggetManager.INSTANCE.addFavCollection(collectionId, answers, answers);
        assertTrue(waitFor(() -> answers.done == 1));
    }

    /** As a like on the random cards stores a nugget, then tells the backend. */
    static void likeNuggets(int collectionId, Integer... ids) throws Exception {
        for (NuggetDAO nugget : fetchNuggets(collectionId)) {
            // The ids are boxed Integers, so contains compares them by value with the boxed nugget
            // id. Ids not in the collection are skipped without a message.
            if (Arrays.asList(ids).contains(nugget.getId())) {
                nugget.setFav(true);
                nugget.setDirty(true);
                DB.updateOrInsertNugget(nugget);
                Answers answers = new Answers();
                // Each matching nugget gets its own backend call, and the loop waits for it before
                // moving on.
                WSNuggetManager.INSTANCE.updateNugget(nugget.getId(), true, answers, answers);
                assertTrue(waitFor(() -> answers.done == 1));
            }
        }
    }

    /** The shown texts of the list's rows (titles and section headers), top to bottom. */
    static List<String> rowTexts(RecyclerView list) {
        List<String> texts = new ArrayList<String>();
        // getChildCount counts only the rows laid out as children, so rows scrolled out of view
        // are not in the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = (TextView) row.findViewById(R.id.text);
            if (text == null) {
                // Section header rows have no text view, so their section_text view is read
                // instead.
                text = (TextView) row.findViewById(R.id.section_text);
            }
            texts.add(text.getText().toString());
        }
        return texts;
    }

    /** A GET on the backend stand-in with the app's user token. */
    static String backend(String path) {
        try {
            // The URL is the backend.url system property followed by the given path.
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("backend.url") + path).openConnection();
            connection.setRequestProperty("Authorization", "Bearer "
                    + SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token"));
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, including an error status that makes getInputStream throw, is rethrown
            // as a RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
