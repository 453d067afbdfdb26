/*
 * Robolectric tests that open LoginActivity from MainActivity, press a network button and check
 * what the login leaves in shared preferences and in the database. The logOut, logIn and pref
 * helpers work on the SharedPreferencesManager and DatabaseHelper singletons, and so do the static
 * helpers taken from MyCollectionsAndFavouritesTest. Each test therefore builds its starting state
 * with logOut and storeLibrary before it calls logIn. The first test checks that a login keeps a
 * favourite held only on this device. The second checks that a returning user's login replaces the
 * local collections with that user's favourites.
 */
package com.ralsalin;

import static com.ralsalin.AppTestSupport.nextStarted;
import static com.ralsalin.AppTestSupport.useBackendStandIn;
import static com.ralsalin.AppTestSupport.waitFor;
import static com.ralsalin.MyCollectionsAndFavouritesTest.addFavourite;
import static com.ralsalin.MyCollectionsAndFavouritesTest.likeNuggets;
import static com.ralsalin.MyCollectionsAndFavouritesTest.openMainController;
import static com.ralsalin.MyCollectionsAndFavouritesTest.storeLibrary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsalin.activities.LoginActivity;
import com.ralsalin.activities.MainActivity;
import com.ralsalin.persistence.DatabaseHelper;
import com.ralsalin.persistence.NuggetContract;
import com.ralsalin.persistence.query.QueryNuggets;
import com.ralsalin.stub.SocialSignIn;
import com.ralsalin.utils.Constants;
import com.ralsalin.utils.SharedPreferencesManager;
import com.ralsalin.webservice.model.CollectionDAO;
import com.ralsalin.webservice.model.NuggetDAO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Login: LoginActivity opened from the drawer header, each network, and the migration rule. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Used directly to plant a device-only favourite before a login and to read the collections
     * and nuggets afterwards.
     */
    private static final DatabaseHelper DB = DatabaseHelper.getInstance();

    @After
    public void signInAsDefaultUser() {
        // Runs after each test to drop the user that the test set with SocialSignIn.setUser.
        SocialSignIn.setUser(null);
    }

    @Test
    public void eachNetworkRegistersLogsInAndShowsTheUserWithoutMigrating() throws Exception {
        useBackendStandIn();
        // One MainActivity at drawer position 6 serves all three logins, so the drawer header is
        // checked again after each network.
        ActivityController<MainActivity> main = openMainController(6);
        int[] button = {R.id.loginFacebook, R.id.loginTwitter, R.id.loginLinkedIn};
        String[] network = {"facebook", "twitter", "linkedin"};
        for (int i = 0; i < 3; i++) {
            // The nanoTime suffix makes each loop's name new, so each of the three networks signs
            // in a user not seen before in this run.
            String user = "login" + i + "-" + System.nanoTime();
            SocialSignIn.setUser(user);
            // Logging out first removes every network id from the preferences, so logIn reaches
            // LoginActivity through the drawer header.
            logOut();
            // A favourite kept on this device only: a login that migrated would wipe it.
            storeLibrary();
            CollectionDAO local = DB.getCollectionById(1);
            local.setFav(true);
            DB.updateCollection(local);

            // Kept so the picture shown after the login can be compared with the one before it.
            Drawable picture = ((ImageView) main.get().findViewById(R.id.userIcon)).getDrawable();
            logIn(main.get(), button[i]);
            // The stored id is the network name, a dash and the user; for i = 1 it is
            // "twitter-login1-" followed by the nanoTime value.
            assertEquals(network[i] + "-" + user, pref(network[i] + ".id"));
            assertEquals("User " + user, pref(network[i] + ".name"));
            assertNotNull(pref("user.token"));
            assertNotNull(pref("refresh.token"));
            // The device-only favourite is still set, so this login did not wipe the database.
            assertTrue(DB.getCollectionById(1).isFav());
            main.pause().resume();
            assertEquals("User " + user, ((TextView) main.get().findViewById(R.id.username)).getText().toString());
            assertTrue(main.get().findViewById(R.id.userLogin).isShown());
            // The network's profile picture replaces the previous one.
            assertTrue(waitFor(() -> ((ImageView) main.get().findViewById(R.id.userIcon)).getDrawable() != picture));
        }

        // The same account again: same backend user, nothing migrated.
        String userId = pref("app.user.id");
        // Preferences now hold the LinkedIn id, so logIn starts LoginActivity directly instead of
        // going through the drawer header.
        logIn(main.get(), R.id.loginLinkedIn);
        assertEquals(userId, pref("app.user.id"));
        assertTrue(DB.getCollectionById(1).isFav());
        assertEquals(12, DB.getAllCollections().size());
    }

    @Test
    public void loginAsAnotherUserWipesTheDatabaseAndMigratesThatUsersCollectionsAndNuggets() throws Exception {
        useBackendStandIn();
        // Set before the first login so that both Facebook logins in this test sign in the same
        // user.
        SocialSignIn.setUser("migrating-" + System.nanoTime());
        ActivityController<MainActivity> main = openMainController(6);
        // On a first device the user logs in and keeps collection 5 and nugget 22 (of collection 5) and 47 (of 10).
        logIn(main.get(), R.id.loginFacebook);
        // Kept to show that the second login, made after logOut cleared the preferences, is
        // matched to the same backend user.
        String firstUserId = pref("app.user.id");
        addFavourite(5);
        likeNuggets(5, 22);
        likeNuggets(10, 47);

        // On this device someone else used the app anonymously, then the user logs in.
        logOut();
        storeLibrary();
        CollectionDAO local = DB.getCollectionById(1);
        local.setFav(true);
        DB.updateCollection(local);
        logIn(main.get(), R.id.loginFacebook);
        assertEquals(firstUserId, pref("app.user.id"));

        // Wiped, then the user's collection 5 as a favourite, nugget 47's collection 10 stored, both nuggets favourites.
        assertTrue(waitFor(() -> collectionIds().size() == 2 && favouriteNuggetIds().size() == 2));
        // collectionIds is sorted, so this comparison does not depend on the order in which the
        // database returns collections.
        assertEquals(List.of(5, 10), collectionIds());
        assertTrue(DB.getCollectionById(5).isFav());
        assertFalse(DB.getCollectionById(10).isFav());
        assertEquals(List.of(22, 47), favouriteNuggetIds());
    }

    /** Log out as the settings screen does: preferences and database cleared, drawer position kept. */
    private static void logOut() {
        // clear() drops every preference, the drawer position among them, so the position is read
        // first and written back after the clear.
        int position = SharedPreferencesManager.INSTANCE.getIntValueFromSharedPreferences("selected_navigation_drawer_position");
        SharedPreferencesManager.INSTANCE.clear();
        DatabaseHelper.getInstance().clearDatabase();
        SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(position, "selected_navigation_drawer_position");
    }

    /** Taps the drawer header (logged out, it opens LoginActivity) and signs in with the given button. */
    private static void logIn(MainActivity main, int button) throws Exception {
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        // If no network id is stored, the user is logged out and the header row at index 0 is
        // clicked; otherwise LoginActivity is started by hand.
        if (pref("facebook.id") == null && pref("twitter.id") == null && pref("linkedin.id") == null) {
            drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        } else {
            main.startActivity(new Intent(main, LoginActivity.class));
        }
        // Robolectric does not launch the activities a test starts, so the intent is taken from
        // MainActivity and LoginActivity is built from it.
        Intent intent = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        login.findViewById(button).performClick();
        // The sign-in is over once LoginActivity finishes; waitFor keeps checking until then.
        assertTrue(waitFor(login::isFinishing));
    }

    private static String pref(String key) {
        // logIn reads a null result here as meaning that network was not used to log in.
        return SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences(key);
    }

    private static List<Integer> favouriteNuggetIds() {
        // Queries through the content resolver for rows whose isFav column is 1, in the contract's
        // default order, and turns the cursor into nuggets with DatabaseHelper.
        Cursor cursor = Constants.getContext().getContentResolver().query(NuggetContract.Nugget.CONTENT_URI,
                QueryNuggets.PROJECTION_SIMPLE, "nugget.isFav == 1", null, NuggetContract.Nugget.DEFAULT_SORT);
        List<Integer> ids = new ArrayList<Integer>();
        for (NuggetDAO nugget : DB.parseCursorForNuggets(cursor)) {
            ids.add(nugget.getId());
        }
        return ids;
    }

    private static List<Integer> collectionIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (CollectionDAO collection : DB.getAllCollections()) {
            ids.add(collection.getId());
        }
        // Sorted so that callers can compare the result with a fixed list such as 5 then 10.
        Collections.sort(ids);
        return ids;
    }
}
