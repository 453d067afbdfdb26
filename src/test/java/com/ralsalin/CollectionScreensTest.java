/*
 * Robolectric tests that open the preview grid, the nugget reader, the collection detail screen
 * and the favourites gallery, passing a collection or nugget as an intent extra. The collection
 * helper fetches the backend's collections, stores them through DatabaseHelper and returns the
 * stored row, so screens and asserts read the same database. Clicks are checked through the next
 * started intent, the database and, for favourites, the backend's /me/collections list. Unknown id
 * 999 must lead to the noData view.
 */
package com.ralsalin;

import static com.ralsalin.AppTestSupport.nextStarted;
import static com.ralsalin.AppTestSupport.shownTexts;
import static com.ralsalin.AppTestSupport.useBackendStandIn;
import static com.ralsalin.AppTestSupport.waitFor;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.ralsalin.activities.ActivitySecretInfo;
import com.ralsalin.activities.CollectionDetailActivity2;
import com.ralsalin.activities.CollectionNuggetsActivity;
import com.ralsalin.activities.FavouriteGalleryActivity;
import com.ralsalin.activities.LoginActivity;
import com.ralsalin.activities.NuggetsPreviewActivity;
import com.ralsalin.persistence.DatabaseHelper;
import com.ralsalin.utils.Constants;
import com.ralsalin.utils.SharedPreferencesManager;
import com.ralsalin.webservice.callbacks.AppTokenCreationListener;
import com.ralsalin.webservice.callbacks.GetCollectionsListener;
import com.ralsalin.webservice.helpers.WSError;
import com.ralsalin.webservice.model.CollectionDAO;
import com.ralsalin.webservice.model.NuggetDAO;
import com.ralsalin.webservice.model.WSNuggetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Preview, reader, detail and gallery, opened with a collection as the library does. */
@RunWith(RobolectricTestRunner.class)
public class CollectionScreensTest {

    /** Stores the backend's pool as the library does and returns one collection of it. */
    @SuppressWarnings("unchecked")
    private static CollectionDAO collection(int id) throws Exception {
        useBackendStandIn();
        // A one-slot array carries the list out of the callback. The error callbacks do nothing,
        // so a failed fetch shows up as waitFor returning false.
        final List<CollectionDAO>[] pool = new List[1];
        WSNuggetManager.INSTANCE.fetchCollections(new GetCollectionsListener() {
            public void onGetCollectionsSuccess(List<CollectionDAO> collections) {
                pool[0] = collections;
            }

            public void onGetCollectionsError(WSError error) {
            }
        }, new AppTokenCreationListener() {
            public void onAppTokenCreationSuccess() {
            }

            public void onAppTokenCreationError(WSError error) {
            }
        });
        assertTrue(waitFor(() -> pool[0] != null));
        DatabaseHelper.getInstance().insertCollections(pool[0]);
        // Returns the row as read back from the database, not the fetched object.
        return DatabaseHelper.getInstance().getCollectionById(id);
    }

    /**
     * Builds and fully sets up the activity with one Serializable extra.
     */
    private static <T extends Activity> T open(Class<T> type, String name, java.io.Serializable value) {
        return Robolectric.buildActivity(type, new Intent(Constants.getContext(), type).putExtra(name, value)).setup().get();
    }

    /**
     * getNextStartedActivity consumes the intent, so each click can be checked only once.
     */
    private static void assertStarted(Class<?> type, Activity from) {
        assertEquals(type.getName(), nextStarted(from).getComponent().getClassName());
    }

    @Test
    public void previewGridOpensTheReaderAtTheTappedNugget() throws Exception {
        final NuggetsPreviewActivity preview = open(NuggetsPreviewActivity.class, "library", collection(3));
        final RecyclerView grid = (RecyclerView) preview.findViewById(R.id.collectionsRV);
        // Waits for six items and at least six laid-out children, since the asserts below index
        // children 0 to 5.
        assertTrue(waitFor(() -> grid.isShown() && grid.getAdapter().getItemCount() == 6 && grid.getChildCount() > 5));
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.secret).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(5).findViewById(R.id.secret).getVisibility());

        // Child 0 opens the detail screen instead, so nugget children are offset by one: child 3
        // must store nugget 13 as current and open the reader at page 2.
        grid.getChildAt(3).performClick();
        assertEquals(13, DatabaseHelper.getInstance().getCollectionById(3).getCurrentNuggetID());
        Intent reader = nextStarted(preview);
        assertEquals(CollectionNuggetsActivity.class.getName(), reader.getComponent().getClassName());
        CollectionNuggetsActivity nuggets = Robolectric.buildActivity(CollectionNuggetsActivity.class, reader).setup().get();
        assertEquals(2, ((ViewPager) nuggets.findViewById(R.id.nuggetsPager)).getCurrentItem());

        grid.getChildAt(0).performClick();
        assertStarted(CollectionDetailActivity2.class, preview);

        // A fresh copy of a stored row, given an id the backend does not know; loading it must end
        // in noData.
        CollectionDAO unknown = collection(3);
        unknown.setId(999);
        final NuggetsPreviewActivity failed = open(NuggetsPreviewActivity.class, "library", unknown);
        assertTrue(waitFor(() -> failed.findViewById(R.id.noData).isShown()));
    }

    @Test
    public void readerOpensAtTheCurrentNuggetAndRemembersThePage() throws Exception {
        CollectionDAO collection = collection(4);
        // Five nuggets whose page 0 is 16, so current 19 must open page 3, and turning to page 0
        // must store 16.
        collection.setCurrentNuggetID(19);
        DatabaseHelper.getInstance().updateCollection(collection);
        // Cleared so the reader loads the nuggets again rather than using a list left by an
        // earlier test.
        Constants.nuggetsForCollection = null;
        CollectionNuggetsActivity reader = open(CollectionNuggetsActivity.class, "library", collection);
        final ViewPager pager = (ViewPager) reader.findViewById(R.id.nuggetsPager);
        assertTrue(waitFor(() -> pager.getAdapter() != null));
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(16, DatabaseHelper.getInstance().getCollectionById(4).getCurrentNuggetID());

        collection.setId(999);
        final CollectionNuggetsActivity failed = open(CollectionNuggetsActivity.class, "library", collection);
        assertTrue(waitFor(() -> failed.findViewById(R.id.noData).isShown()));
    }

    /** Whether the stand-in has the collection among the user's favourites (GET /me/collections). */
    private static boolean favouriteOnTheBackend(int id) {
        try {
            URLConnection connection = new URL(System.getProperty("backend.url") + "/me/collections").openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token"));
            try (InputStream in = connection.getInputStream()) {
                // Matches the raw JSON text "id":N followed by a comma, so id 4 does not match 40.
                // It finds the id only when another field follows it.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"id\":" + id + ",");
            }
        } catch (java.io.IOException e) {
            // Rethrown unchecked so the method can be used inside a BooleanSupplier lambda.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void detailAddsAndRemovesTheFavouriteAndOpensLinksAndOptions() throws Exception {
        CollectionDAO collection = collection(4);
        // Set so the removal below can be seen resetting the current nugget to 0.
        collection.setCurrentNuggetID(17);
        // Stored before the audiobook came out: no audible link yet.
        collection.setAudibleLink("");
        DatabaseHelper.getInstance().updateCollections(Collections.singletonList(collection));
        ActivityController<CollectionDetailActivity2> controller = Robolectric.buildActivity(CollectionDetailActivity2.class,
                new Intent(Constants.getContext(), CollectionDetailActivity2.class).putExtra("library", collection)).setup();
        CollectionDetailActivity2 detail = controller.get();
        assertFalse(detail.findViewById(R.id.link2).isShown());
        // Expects the title, the author and the strings "2" and "1" among the shown texts.
        assertTrue(shownTexts(detail.getWindow().getDecorView()).containsAll(Arrays.asList("Markets in Plain Words", "Daniel Hartmann", "2", "1")));

        final Button action = (Button) detail.findViewById(R.id.actionLibrary);
        assertEquals(detail.getString(R.string.add_collection), action.getText().toString());
        // Adding sets the favourite in the database at once and on the backend later, and the
        // button switches to the remove label.
        action.performClick();
        assertTrue(DatabaseHelper.getInstance().getCollectionById(4).isFav());
        assertTrue(waitFor(() -> favouriteOnTheBackend(4)));
        assertEquals(detail.getString(R.string.remove_collection), ((Button) detail.findViewById(R.id.actionLibrary)).getText().toString());

        // Removing clears the favourite and also resets the current nugget to 0.
        detail.findViewById(R.id.actionLibrary).performClick();
        assertFalse(DatabaseHelper.getInstance().getCollectionById(4).isFav());
        assertEquals(0, DatabaseHelper.getInstance().getCollectionById(4).getCurrentNuggetID());
        assertTrue(waitFor(() -> !favouriteOnTheBackend(4)));

        detail.findViewById(R.id.link1).performClick();
        assertEquals("https://shop.example/books/4", nextStarted(detail).getDataString());
        // A library refresh brings the link while the user is away; back on the screen its button shows.
        collection = DatabaseHelper.getInstance().getCollectionById(4);
        collection.setAudibleLink("https://audio.example/books/4");
        DatabaseHelper.getInstance().updateCollections(Collections.singletonList(collection));
        // The screen is expected to show the newly stored link after a pause and resume.
        controller.pause().resume();
        assertTrue(waitFor(() -> detail.findViewById(R.id.link2).isShown()));
        detail.findViewById(R.id.link2).performClick();
        assertEquals("https://audio.example/books/4", nextStarted(detail).getDataString());
        detail.findViewById(R.id.opt1).performClick();
        assertStarted(NuggetsPreviewActivity.class, detail);
        detail.findViewById(R.id.opt2).performClick();
        assertStarted(LoginActivity.class, detail);
        detail.findViewById(R.id.opt3).performClick();
        assertStarted(ActivitySecretInfo.class, detail);
    }

    private static NuggetDAO nugget(int id, int collectionId) {
        NuggetDAO nugget = new NuggetDAO();
        nugget.setId(id);
        nugget.setCollectionID(collectionId);
        nugget.setFav(true);
        // Replaces the /v1.0 end of backend.url with an images path, so .../v1.0 becomes
        // .../images/nugget-2.png.
        nugget.setImageUrl(System.getProperty("backend.url").replace("/v1.0", "/images/nugget-" + id + ".png"));
        return nugget;
    }

    @Test
    public void galleryShowsOneNuggetOrTheFavouritesFromAPosition() throws Exception {
        // Stores collection rows so nuggets of collection 1 count as belonging to a stored
        // collection.
        collection(1);
        // A single nugget extra gives a one-page gallery.
        FavouriteGalleryActivity one = open(FavouriteGalleryActivity.class, "nugget", nugget(2, 1));
        assertEquals(1, ((ViewPager) one.findViewById(R.id.galleryPager)).getAdapter().getCount());

        // Favourites of stored collections, in id order; 40 is of a collection not stored.
        for (NuggetDAO nugget : Arrays.asList(nugget(3, 1), nugget(40, 77), nugget(1, 1), nugget(5, 1))) {
            DatabaseHelper.getInstance().updateOrInsertNugget(nugget);
        }
        // Without a nugget extra the gallery lists stored favourites, here 1, 3 and 5; position 1
        // opens at the second, nugget 3.
        FavouriteGalleryActivity favourites = Robolectric.buildActivity(FavouriteGalleryActivity.class,
                new Intent(Constants.getContext(), FavouriteGalleryActivity.class).putExtra("position", 1)).setup().get();
        ViewPager pager = (ViewPager) favourites.findViewById(R.id.galleryPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }
}
