/*
 * Checks how WSNuggetManager gets, refreshes and drops tokens, and how each screen call reports
 * success or failure against the BackendStandIn backend. Each call passes one Calls recorder as
 * every listener. The call helper then waits for the first callback and asserts that it is the
 * only one and the expected one. Tokens and their expiry are read from SharedPreferencesManager.
 * The standIn helper reads the backend's user state directly with the stored token, so the test
 * can check that a change was saved on the server.
 */
package com.ralsalin.webservice.model;

import static com.ralsalin.AppTestSupport.useBackendStandIn;
import static com.ralsalin.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralsalin.persistence.DatabaseHelper;
import com.ralsalin.stub.BackendStandIn;
import com.ralsalin.utils.SharedPreferencesManager;
import com.ralsalin.webservice.callbacks.AddFavCollectionListener;
import com.ralsalin.webservice.callbacks.AppTokenCreationListener;
import com.ralsalin.webservice.callbacks.CheckVoucherListener;
import com.ralsalin.webservice.callbacks.DirtyNuggetsActionListener;
import com.ralsalin.webservice.callbacks.GetCollectionsListener;
import com.ralsalin.webservice.callbacks.GetMessagesListener;
import com.ralsalin.webservice.callbacks.GetNuggetsForCollectionListener;
import com.ralsalin.webservice.callbacks.GetRandomNuggetsListener;
import com.ralsalin.webservice.callbacks.NuggetActionListener;
import com.ralsalin.webservice.callbacks.RemoveFavCollectionListener;
import com.ralsalin.webservice.helpers.WSError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/** The token lifecycle and the calls the screens make through WSNuggetManager, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class WSNuggetManagerTest {

    /**
     * The same singletons the app uses, so tokens stored by one call are seen by the next.
     */
    private static final SharedPreferencesManager PREFS = SharedPreferencesManager.INSTANCE;
    private static final WSNuggetManager WS = WSNuggetManager.INSTANCE;

    /** Every listener at once; records which callback ran and with what. */
    private static class Calls implements AppTokenCreationListener, GetMessagesListener, CheckVoucherListener,
            AddFavCollectionListener, RemoveFavCollectionListener, GetCollectionsListener, DirtyNuggetsActionListener,
            NuggetActionListener, GetRandomNuggetsListener, GetNuggetsForCollectionListener {
        /**
         * Callback names in the order they ran; value is the argument of the last callback, or
         * null for callbacks without one.
         */
        final List<String> events = new ArrayList<String>();
        Object value;

        void on(String event, Object value) { events.add(event); this.value = value; }
        public void onAppTokenCreationSuccess() { on("token", null); }
        public void onAppTokenCreationError(WSError e) { on("tokenError", e); }
        public void onGetMessagesSuccess(List<MessageDAO> m) { on("messages", m); }
        public void onGetMessagesError(WSError e) { on("messagesError", e); }
        public void onCheckVoucherSuccess(VoucherDAO v) { on("voucher", v); }
        public void onCheckVoucherError(WSError e) { on("voucherError", e); }
        public void onAddFavCollectionSuccess() { on("addFav", null); }
        public void onAddFavCollectionError(WSError e) { on("addFavError", e); }
        public void onRemoveFavCollectionSuccess() { on("removeFav", null); }
        public void onRemoveFavCollectionError(WSError e) { on("removeFavError", e); }
        public void onGetCollectionsSuccess(List<CollectionDAO> c) { on("collections", c); }
        public void onGetCollectionsError(WSError e) { on("collectionsError", e); }
        public void onDirtyNuggetsActionSuccess() { on("dirty", null); }
        public void onDirtyNuggetsActionError(WSError e) { on("dirtyError", e); }
        public void onNuggetActionSuccess(int id) { on("nugget", id); }
        public void onNuggetActionsError(WSError e) { on("nuggetError", e); }
        public void onGetRandomNuggetsSuccess(List<NuggetDAO> n) { on("random", n); }
        public void onGetRandomNuggetsError(WSError e) { on("randomError", e); }
        public void onGetNuggetsForCollectionSuccess(List<NuggetDAO> n) { on("nuggets", n); }
        public void onGetNuggetsForCollectionError(WSError e) { on("nuggetsError", e); }
    }

    /** Makes the call with one recorder as both listeners; the first callback must be the expected one. */
    @SuppressWarnings("unchecked")
    private static <T> T call(String expected, Consumer<Calls> call) throws Exception {
        // A new recorder per call keeps callbacks from different calls apart.
        Calls calls = new Calls();
        call.accept(calls);
        assertTrue(expected + " never came", waitFor(() -> !calls.events.isEmpty()));
        // The list must equal exactly the expected name, so a different callback, or a second one
        // recorded before this check, fails the test.
        assertEquals(Arrays.asList(expected), calls.events);
        // The unchecked cast lets the caller's variable type pick T; a wrong type fails with
        // ClassCastException where the result is used.
        return (T) calls.value;
    }

    private static WSError error(String expected, Consumer<Calls> call) throws Exception {
        // Fixes T to WSError so the result can be chained straight into getErrorCode, where a bare
        // generic call would give Object.
        return call(expected, call);
    }

    /** GET on the stand-in with the stored user token; the response body. */
    private static String standIn(String path) throws Exception {
        // The base URL comes from backend.url at call time, so this follows the address the
        // current test has set.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("backend.url") + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + PREFS.getValueFromSharedPreferences("user.token"));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A set, because these checks are about which collections came back, not their order.
     */
    private static Set<Integer> collectionIds(List<CollectionDAO> collections) {
        Set<Integer> ids = new HashSet<Integer>();
        for (CollectionDAO c : collections) {
            ids.add(c.getId());
        }
        return ids;
    }

    @Before
    public void setUp() throws Exception {
        // Every test points the app at the backend before it runs.
        useBackendStandIn();
    }

    @Test
    public void noTokenRunsTheChainAndReplaysTheCallWithStoredTags() throws Exception {
        // The value is the first argument and the key the second; the tags are stored before any
        // token exists.
        PREFS.putValueInSharedPreferences(new HashSet<String>(Arrays.asList("Creativity", "Sales")), "user.tags");
        assertNull(PREFS.getValueFromSharedPreferences("user.token"));

        // Only the collections callback may appear, so the token chain runs inside the call
        // without calling the token listener first.
        List<CollectionDAO> collections = call("collections", c -> WS.fetchCollections(c, c));

        // The replayed pool call went out with the new user token and the ?tag= values.
        assertEquals(new HashSet<Integer>(Arrays.asList(3, 7, 10, 12)), collectionIds(collections));
        assertNotNull(PREFS.getValueFromSharedPreferences("app.token"));
        // The app user id is stored as a string of digits only.
        assertTrue(PREFS.getValueFromSharedPreferences("app.user.id").matches("\\d+"));
        assertNotNull(PREFS.getValueFromSharedPreferences("refresh.token"));
        // expires.in holds an absolute time in milliseconds, so subtracting now gives the time
        // left, which must be over 3500 and at most 3600 seconds.
        long expiresIn = PREFS.getLongValueFromSharedPreferences("expires.in") - System.currentTimeMillis();
        assertTrue("expires.in " + expiresIn, expiresIn > 3500_000 && expiresIn <= 3600_000);
        // A JSON array from /me/collections shows that the backend accepts the new user token.
        assertTrue(standIn("/me/collections").startsWith("["));
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallReplayed() throws Exception {
        // Fetching messages first is how these tests get a user token.
        call("messages", c -> WS.fetchMessages(c, c));
        String token = PREFS.getValueFromSharedPreferences("user.token");
        String refresh = PREFS.getValueFromSharedPreferences("refresh.token");
        BackendStandIn.expireToken(token);
        // With the server's token expired and the stored expiry a second in the past, the next
        // call must refresh before it sends.
        PREFS.putValueInSharedPreferences(System.currentTimeMillis() - 1000, "expires.in");

        List<NuggetDAO> nuggets = call("nuggets", c -> WS.fetchNuggetsForCollection(3, c, c));

        assertEquals(5, nuggets.size());
        // Each nugget comes back linked to the collection it was fetched for.
        assertEquals(3, nuggets.get(0).getNuggetCollection().getId());
        assertNotEquals(token, PREFS.getValueFromSharedPreferences("user.token"));
        // Both tokens change, so the refresh stored the new refresh token along with the new user
        // token.
        assertNotEquals(refresh, PREFS.getValueFromSharedPreferences("refresh.token"));
        assertTrue(PREFS.getLongValueFromSharedPreferences("expires.in") > System.currentTimeMillis() + 3500_000);

        // Two calls refreshing together, as the library's two tabs do, both go on as the same user.
        String userId = PREFS.getValueFromSharedPreferences("app.user.id");
        BackendStandIn.expireToken(PREFS.getValueFromSharedPreferences("user.token"));
        PREFS.putValueInSharedPreferences(System.currentTimeMillis() - 1000, "expires.in");
        Calls first = new Calls();
        Calls second = new Calls();
        // The two calls are started back to back with the expiry already passed, so both reach the
        // refresh at about the same time.
        WS.fetchCollections(first, first);
        WS.fetchNuggetsForCollection(5, second, second);
        assertTrue(waitFor(() -> !first.events.isEmpty() && !second.events.isEmpty()));
        assertEquals(Arrays.asList("collections", "nuggets"), Arrays.asList(first.events.get(0), second.events.get(0)));
        // An unchanged app user id shows that neither refresh signed in as a new user.
        assertEquals(userId, PREFS.getValueFromSharedPreferences("app.user.id"));
    }

    @Test
    public void unauthorizedClearsPreferencesAndDatabaseButKeepsDrawerPosition() throws Exception {
        call("messages", c -> WS.fetchMessages(c, c));
        CollectionDAO stored = new CollectionDAO();
        stored.setId(4);
        // A row that has only an id is enough to show later whether the database was cleared.
        DatabaseHelper.getInstance().insertCollections(Arrays.asList(stored));
        PREFS.putValueInSharedPreferences(4, "selected_navigation_drawer_position");
        PREFS.putValueInSharedPreferences(new HashSet<String>(Arrays.asList("Sales")), "user.tags");
        // The server no longer takes the token while the app still thinks it valid.
        BackendStandIn.expireToken(PREFS.getValueFromSharedPreferences("user.token"));

        WSError error = call("addFavError", c -> WS.addFavCollection(2, c, c));

        assertEquals(401, error.getErrorCode());
        assertNull(PREFS.getValueFromSharedPreferences("user.token"));
        assertNull(PREFS.getValueFromSharedPreferences("app.user.id"));
        // The stored tags are cleared to an empty set, not removed.
        assertTrue(PREFS.getSetValueFromSharedPreferences("user.tags").isEmpty());
        assertTrue(DatabaseHelper.getInstance().getAllCollections().isEmpty());
        // The drawer position set to 4 above is the one value that survives the reset.
        assertEquals(4, PREFS.getIntValueFromSharedPreferences("selected_navigation_drawer_position"));
    }

    @Test
    public void favouritesReachTheBackendAndUnknownIdsFail() throws Exception {
        call("messages", c -> WS.fetchMessages(c, c));

        call("addFav", c -> WS.addFavCollection(4, c, c));
        // Matching the text "id":4, with its comma keeps ids such as 40 from matching.
        assertTrue(standIn("/me/collections").contains("\"id\":4,"));
        call("removeFav", c -> WS.removeFavCollection(4, c, c));
        assertEquals("[]", standIn("/me/collections"));

        // The nugget callback passes the nugget id, boxed here as an Integer for the comparison.
        assertEquals(Integer.valueOf(7), call("nugget", c -> WS.updateNugget(7, true, c, c)));
        assertTrue(standIn("/me/nuggets").contains("\"id\":7,"));
        // Un-favouriting is a DELETE that must carry the user token.
        assertEquals(Integer.valueOf(7), call("nugget", c -> WS.updateNugget(7, false, c, c)));
        assertEquals("[]", standIn("/me/nuggets"));
        assertNotNull(PREFS.getValueFromSharedPreferences("user.token"));

        String body = "{ \"userNuggetPreferences\" : [{ \"nuggetId\" : \"8\", \"like\" : \"true\" }, { \"nuggetId\" : \"9\", \"like\" : \"false\" }]}";
        // A liked nugget is added to the user's nuggets and an unliked one is not, as the two
        // checks below show.
        call("dirty", c -> WS.updateDirtyNuggets(body, c, c));
        assertTrue(standIn("/me/nuggets").contains("\"id\":8,"));
        assertFalse(standIn("/me/nuggets").contains("\"id\":9,"));

        assertEquals(404, error("addFavError", c -> WS.addFavCollection(999, c, c)).getErrorCode());
        assertEquals(404, error("removeFavError", c -> WS.removeFavCollection(999, c, c)).getErrorCode());
        assertEquals(404, error("nuggetError", c -> WS.updateNugget(999, true, c, c)).getErrorCode());
        // A single unknown id in the batch makes the whole update answer 404.
        assertEquals(404, error("dirtyError", c -> WS.updateDirtyNuggets(body.replace("\"9\"", "\"999\""), c, c)).getErrorCode());
        // A 404 does not drop the user token, unlike the 401 in the test above.
        assertNotNull(PREFS.getValueFromSharedPreferences("user.token"));
    }

    @Test
    public void fetchesAndVoucherSucceedOrReportTheError() throws Exception {
        List<MessageDAO> messages = call("messages", c -> WS.fetchMessages(c, c));
        assertEquals("The gold mine awaits!", messages.get(0).getMessage());

        List<NuggetDAO> random = call("random", c -> WS.fetchRandomNuggets(c, c));
        // The random call returns 15 nuggets, and each carries its collection, as the last one
        // here shows.
        assertEquals(15, random.size());
        assertNotNull(random.get(14).getNuggetCollection());

        VoucherDAO voucher = call("voucher", c -> WS.checkVoucher("GOLDMINE", c, c));
        assertEquals("Two secret collections are yours!", voucher.getMessage());
        assertEquals(new HashSet<Integer>(Arrays.asList(3, 9)), collectionIds(Arrays.asList(voucher.getNuggetCollections())));
        // Collections in a voucher answer already have user status 3.
        assertEquals(3, voucher.getNuggetCollections()[0].getUserCollectionStatus());

        WSError wrongCode = call("voucherError", c -> WS.checkVoucher("NOPE", c, c));
        assertEquals(404, wrongCode.getErrorCode());
        // The server's error text is passed on as the error description.
        assertEquals("This code is not a valid secret code", wrongCode.getErrorDescription());
        assertEquals(404, error("nuggetsError", c -> WS.fetchNuggetsForCollection(999, c, c)).getErrorCode());

        // No server at the configured address: each call reports a connection error.
        String backend = System.getProperty("backend.url");
        // Port 9 has no server here, so each call fails to connect instead of getting an HTTP
        // status.
        System.setProperty("backend.url", "http://127.0.0.1:9/v1.0");
        try {
            assertEquals(WSError.DEFAULT_CONNECTION_ERROR, error("messagesError", c -> WS.fetchMessages(c, c)).getErrorCode());
            assertEquals(WSError.DEFAULT_CONNECTION_ERROR, error("collectionsError", c -> WS.fetchCollections(c, c)).getErrorCode());
            assertEquals(WSError.DEFAULT_CONNECTION_ERROR, error("randomError", c -> WS.fetchRandomNuggets(c, c)).getErrorCode());
        } finally {
            // Restoring in finally keeps the real address for later tests even when an assertion
            // fails.
            System.setProperty("backend.url", backend);
        }
    }
}
