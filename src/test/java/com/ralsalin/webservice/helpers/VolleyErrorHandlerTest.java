/*
 * Sends a POST through WSManager whose error handler is a VolleyErrorHandler, and checks what
 * happens to a 401 that carries a Code. Such a request is held by WSManager, and an authentication
 * broadcast goes out instead of an error callback. After a sign-in through WSNuggetManager,
 * executeRequestOnHold sends the held request once and clears it. Calling executeRequestOnHold a
 * second time sends nothing. Other failures, such as a 404, reach handleVolleyError, and nothing
 * is held.
 */
package com.ralsalin.webservice.helpers;

import static com.ralsalin.AppTestSupport.useBackendStandIn;
import static com.ralsalin.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralsalin.utils.SharedPreferencesManager;
import com.ralsalin.webservice.callbacks.AppTokenCreationListener;
import com.ralsalin.webservice.callbacks.GetMessagesListener;
import com.ralsalin.webservice.model.MessageDAO;
import com.ralsalin.webservice.model.WSNuggetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A 401 whose body has a Code holds the request; executeRequestOnHold sends it once. */
@RunWith(RobolectricTestRunner.class)
public class VolleyErrorHandlerTest {

    /**
     * Filled by the request's success listener and by the error handler, so the test can count
     * what each path received.
     */
    private final List<String> responses = new ArrayList<String>();
    private final List<VolleyError> errors = new ArrayList<VolleyError>();

    /** A request with the user token read at send time and a VolleyErrorHandler, as WSManager takes them. */
    private Request<String> send(String path) {
        // Only errors that the handler does not hold reach this override.
        VolleyErrorHandler handler = new VolleyErrorHandler() {
            @Override
            public void handleVolleyError(VolleyError error) {
                errors.add(error);
            }
        };
        // The base URL is read from the backend.url system property at call time, and each
        // response body is added to responses.
        StringRequest request = new StringRequest(Request.Method.POST, System.getProperty("backend.url") + path, responses::add, handler) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built at each send from the stored user token, so the held request,
                // when sent again, carries the token obtained after sign-in.
                return WSManager.createHttpHeaders(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token"), null, null);
            }
        };
        // The handler gets only a weak reference to its request, so the test keeps the request
        // alive by returning it.
        handler.setRequest(new WeakReference<Request>(request));
        request.setTag(WSRequestEnum.ADD_FAV_COLLECTION);
        WSManager.INSTANCE.addRequest(request);
        return request;
    }

    @Test
    public void unauthorizedWithCodeIsHeldAndSentOnceWhenExecuted() throws Exception {
        useBackendStandIn();
        Application app = RuntimeEnvironment.getApplication();

        // No user token: the stand-in answers 401 [{"Code":"MissingToken",...}].
        Request<String> request = send("/me/collections/6");
        // The request held is compared by identity with the one sent, so it is held as it is and
        // not rebuilt.
        assertTrue(waitFor(() -> WSManager.INSTANCE.getRequestOnHold() == request));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The most recent broadcast, not the first one, must be the authentication request.
        assertEquals("authentication_request", broadcasts.get(broadcasts.size() - 1).getAction());
        assertTrue(errors.isEmpty());

        // Authenticate as the app does (the token chain), then send the held request.
        final boolean[] signedIn = {false};
        // fetchMessages is used for sign-in, and its message callback marks that the token chain
        // has finished.
        WSNuggetManager.INSTANCE.fetchMessages(new GetMessagesListener() {
            public void onGetMessagesSuccess(List<MessageDAO> messages) { signedIn[0] = true; }
            public void onGetMessagesError(WSError error) { }
        }, new AppTokenCreationListener() {
            public void onAppTokenCreationSuccess() { }
            public void onAppTokenCreationError(WSError error) { }
        });
        assertTrue(waitFor(() -> signedIn[0]));

        WSManager.INSTANCE.executeRequestOnHold();
        // Executing clears the hold at once, before the response has come back.
        assertNull(WSManager.INSTANCE.getRequestOnHold());
        assertTrue(waitFor(() -> !responses.isEmpty()));
        WSManager.INSTANCE.executeRequestOnHold();
        // The deadline is fixed outside the lambda, and waitFor is used only to let about half a
        // second pass.
        long later = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > later);
        // After the second executeRequestOnHold there is still one response, so nothing was sent
        // again.
        assertEquals(1, responses.size());
        assertTrue(errors.isEmpty());

        // Any other error goes to handleVolleyError and nothing is held.
        send("/me/collections/999");
        assertTrue(waitFor(() -> !errors.isEmpty()));
        // Missing collection 999 gives a 404, which goes to the handler with its network response.
        assertEquals(404, errors.get(0).networkResponse.statusCode);
        assertNull(WSManager.INSTANCE.getRequestOnHold());
    }
}
