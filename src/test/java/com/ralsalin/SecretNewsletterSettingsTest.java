/*
 * Drives MainActivity under Robolectric against the BackendStandIn backend to check three screens:
 * redeeming a secret code, subscribing to the mailing list, and the settings list. Each test calls
 * useBackendStandIn first and then opens MainActivity through openMain or openMainController,
 * whose argument picks the screen. Results are read from three places: visible views, the started
 * intents that nextStarted returns, and what DatabaseHelper and SharedPreferencesManager hold
 * afterwards. Tests that take another round trip wait on waitFor before they assert. The clickRow
 * helper turns a list position into the activity it starts.
 */
package com.ralsalin;

import static com.ralsalin.AppTestSupport.nextStarted;
import static com.ralsalin.AppTestSupport.shownTexts;
import static com.ralsalin.AppTestSupport.useBackendStandIn;
import static com.ralsalin.AppTestSupport.waitFor;
import static com.ralsalin.MyCollectionsAndFavouritesTest.openMain;
import static com.ralsalin.MyCollectionsAndFavouritesTest.openMainController;
import static com.ralsalin.MyCollectionsAndFavouritesTest.storeLibrary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsalin.activities.ActivitySecretInfo;
import com.ralsalin.activities.FeedbackActivity;
import com.ralsalin.activities.MainActivity;
import com.ralsalin.persistence.DatabaseHelper;
import com.ralsalin.stub.BackendStandIn;
import com.ralsalin.utils.SharedPreferencesManager;
import com.ralsalin.webservice.model.CollectionDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Secret nuggets, Your nuggets (mailing list) and Settings. */
@RunWith(RobolectricTestRunner.class)
public class SecretNewsletterSettingsTest {

    /**
     * One shared database handle, used both to set up rows before a screen runs and to check them
     * after it.
     */
    private static final DatabaseHelper DB = DatabaseHelper.getInstance();

    @Test
    public void knownVoucherShowsMessageAndStoresCollectionsAsSecret() throws Exception {
        useBackendStandIn();
        storeLibrary();
        // Collection 3 is stored as a favourite being read; collection 9 is not stored.
        CollectionDAO stored = DB.getCollectionById(3);
        // Favourite and current nugget 12 are set here so the test can later show that redeeming
        // the code keeps this user state.
        stored.setFav(true);
        stored.setCurrentNuggetID(12);
        DB.updateCollection(stored);
        // Removing collection 9 means the code can only make it appear by inserting a new row.
        DB.deleteCollection(9);

        MainActivity main = openMain(4);
        ((TextView) main.findViewById(R.id.secret)).setText("GOLDMINE");
        // Submitting starts the check asynchronously, so the next assertion waits for the success
        // view instead of reading it at once.
        shadowOf(main).clickMenuItem(R.id.submit_item);
        assertTrue(waitFor(() -> main.findViewById(R.id.successContent).isShown()));
        assertEquals("Two secret collections are yours!", ((TextView) main.findViewById(R.id.codeMsgSuccess)).getText().toString());
        // On success the success view takes the place of the input view instead of sitting beside
        // it.
        assertFalse(main.findViewById(R.id.mainContent).isShown());

        CollectionDAO updated = DB.getCollectionById(3);
        // Status 3 is the value the code gives its collections, while the favourite flag and
        // nugget 12 set above survive the update.
        assertEquals(3, updated.getUserCollectionStatus());
        assertTrue(updated.isFav());
        assertEquals(12, updated.getCurrentNuggetID());
        // Collection 9 is read back with the title that came with the code's answer, so the row
        // was written from that data.
        CollectionDAO inserted = DB.getCollectionById(9);
        assertEquals(3, inserted.getUserCollectionStatus());
        assertEquals("From Garage to Growth", inserted.getTitle());
    }

    @Test
    public void unknownOrEmptyVoucherShowsBackendErrorAndRetryAndWhereIsMySecretOpensInfo() throws Exception {
        useBackendStandIn();
        MainActivity main = openMain(4);
        TextView code = (TextView) main.findViewById(R.id.secret);
        // The same submit path is run for a wrong code and for an empty field, and both must reach
        // the backend's error message.
        for (String typed : new String[] {"NOT-A-CODE", ""}) {
            code.setText(typed);
            shadowOf(main).clickMenuItem(R.id.submit_item);
            assertTrue(waitFor(() -> main.findViewById(R.id.retryContent).isShown()));
            assertEquals("This code is not a valid secret code", ((TextView) main.findViewById(R.id.codeMsgRetry)).getText().toString());
            assertFalse(main.findViewById(R.id.successContent).isShown());
            // Tapping the retry view brings back the input, so the next round of the loop starts
            // from the same screen state.
            main.findViewById(R.id.retryContent).performClick();
            assertTrue(main.findViewById(R.id.mainContent).isShown());
        }
        // Neither failed code may leave a collection in the database.
        assertTrue(DB.getAllCollections().isEmpty());

        main.findViewById(R.id.whereSecret).performClick();
        assertEquals(ActivitySecretInfo.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void mailingListRejectsInvalidEmailAndRecordsValidOne() throws Exception {
        useBackendStandIn();
        MainActivity main = openMain(5);
        TextView email = (TextView) main.findViewById(R.id.secret);
        // The subscriber count before the bad address lets the test show that no request was
        // recorded.
        int before = BackendStandIn.subscribers().size();
        email.setText("reader.at.example.com");
        // An address without an @ is rejected with a toast before any request is sent.
        shadowOf(main).clickMenuItem(R.id.subscribe_item);
        assertEquals(main.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        // The pause gives a request time to arrive if one were sent, so the unchanged count means
        // something.
        Thread.sleep(300);
        assertEquals(before, BackendStandIn.subscribers().size());
        assertTrue(email.isShown());

        // nanoTime makes the address unique to this run, so the later contains check cannot match
        // an earlier subscription.
        String address = "reader" + System.nanoTime() + "@mail.example.com";
        email.setText(address);
        // The list cannot be reached, or answers an error: no confirmation, the address stays for another try.
        for (String list : new String[] {"http://127.0.0.1:1/2.0/", BackendStandIn.mailingListUrl() + "closed/"}) {
            // The toast count is taken before each try, so waitFor waits for a new toast and not
            // one left from the round before.
            int toasts = ShadowToast.shownToastCount();
            // The subscribe call reads the list address from this system property, so changing it
            // redirects the next request.
            System.setProperty("mailinglist.url", list);
            shadowOf(main).clickMenuItem(R.id.subscribe_item);
            assertTrue(waitFor(() -> ShadowToast.shownToastCount() > toasts));
            assertEquals(main.getString(R.string.subscribe_failed), ShadowToast.getTextOfLatestToast());
        }
        // Restoring the working address before the last try means only the endpoint changed
        // between failure and success.
        System.setProperty("mailinglist.url", BackendStandIn.mailingListUrl());
        assertTrue(email.isShown());
        assertFalse(main.findViewById(R.id.secret2).isShown());
        shadowOf(main).clickMenuItem(R.id.subscribe_item);
        // A good subscription swaps the email field for the secret2 view, which stays hidden while
        // attempts fail.
        assertTrue(waitFor(() -> main.findViewById(R.id.secret2).isShown()));
        assertTrue(BackendStandIn.subscribers().contains(address));
        assertFalse(email.isShown());
    }

    @Test
    @Config(qualifiers = "land")
    public void settingsRowsFollowLoginAndLogOutClearsAllButDrawerPosition() throws Exception {
        useBackendStandIn();
        ActivityController<MainActivity> controller = openMainController(6);
        MainActivity main = controller.get();
        StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.settingsLV);
        ListView rows = list.getWrappedList();
        // Logged out, the adapter has 7 rows, and the loop below uses rows 1 to 6.
        assertEquals(7, list.getAdapter().getCount());

        assertEquals(FeedbackActivity.class.getName(), clickRow(main, list, 1).getComponent().getClassName());
        Intent mail = clickRow(main, list, 2);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@nuggets.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String[] links = {"https://facebook.example/exampleapp/", "https://twitter.example/exampleapp/",
                "https://instagram.example/exampleapp/", "http://slideshare.example/exampleapp/"};
        // Rows 3 to 6 each open one link in the order of the array above.
        for (int i = 0; i < 4; i++) {
            Intent link = clickRow(main, list, 3 + i);
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(links[i], link.getDataString());
        }

        // Logged in (as a sign-in stores it), with stored data; the screen comes back.
        storeLibrary();
        // The value is the first argument and the key the second; a stored twitter.id is what
        // counts as signed in here.
        SharedPreferencesManager.INSTANCE.putValueInSharedPreferences("twitter-7", "twitter.id");
        // Pausing and resuming makes the screen rebuild its rows from the new login state, which
        // adds the eighth row.
        controller.pause().resume();
        assertEquals(8, list.getAdapter().getCount());
        // Scrolling down to the last row (landscape) reuses the views of rows gone off the top.
        for (int i = 0; i < 10 && !shownTexts(rows).contains("Log out"); i++) {
            rows.scrollListBy(40);
            waitFor(() -> true);
        }
        assertTrue(shownTexts(rows).contains("Log out"));

        // Row 7 is the eighth and last one, present only while signed in; it opens a confirmation
        // dialog instead of an activity.
        clickRow(main, list, 7);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logging out is asynchronous, so the test waits for the row count to drop back to 7.
        waitFor(() -> list.getAdapter().getCount() == 7);
        assertEquals(7, list.getAdapter().getCount());
        assertNull(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("twitter.id"));
        assertNull(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token"));
        // The drawer position 6 from opening the screen is the one preference that logging out
        // keeps.
        assertEquals(6, SharedPreferencesManager.INSTANCE.getIntValueFromSharedPreferences("selected_navigation_drawer_position"));
        assertTrue(DB.getAllCollections().isEmpty());
    }

    /**
     * Clicks a settings row by adapter position and returns the intent it started, or whatever
     * nextStarted gives when none was.
     */
    private static Intent clickRow(MainActivity main, StickyListHeadersListView list, int position) throws Exception {
        ListView rows = list.getWrappedList();
        // The wrapped ListView counts header views in its positions, so they are added to reach
        // the same row; the adapter position is also passed as the id.
        rows.performItemClick(null, position + rows.getHeaderViewsCount(), position);
        waitFor(() -> true);
        return nextStarted(main);
    }
}
