/*
 * Sends the authorization POST calls through Volley and reports each outcome to a
 * WSCompletionHandler as either a result with null, or null with a WSError.
 * createAuthorizationToken sends no bearer and yields the app token string. The other calls send
 * the value stored under "app.token", so that must be stored first, and obtainUserToken also needs
 * "app.user.id". The user-token, refresh and social-login calls share sendTokenRequest, which
 * parses the reply into an AuthorizationAppToken. None of these methods store what they return.
 */
package com.ralsalin.webservice.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.ralsalin.utils.SharedPreferencesManager;
import com.ralsalin.webservice.callbacks.WSCompletionHandler;
import com.ralsalin.webservice.helpers.VolleyStringRequest;
import com.ralsalin.webservice.helpers.WSConstants;
import com.ralsalin.webservice.helpers.WSError;
import com.ralsalin.webservice.helpers.WSManager;
import com.ralsalin.webservice.helpers.WSRequestEnum;
import com.ralsalin.webservice.helpers.WSSettings;
import com.ralsalin.webservice.model.AuthorizationAppToken;
import com.ralsalin.webservice.model.RegistrationDAO;

import org.json.JSONObject;

/**
 * The token calls: app token, anonymous user, user token, refresh and the social logins. All but
 * the first send the stored app token ("app.token") as the bearer.
 */
public enum WSManagerAuthorizationAPI {

    /**
     * Single enum constant used as the shared instance.
     */
    INSTANCE;

    /**
     * Creates an app token. The result is the token as a String.
     */
    public void createAuthorizationToken(final WSCompletionHandler completionHandler) {

        // No body, and headers built with no bearer token.
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                WSSettings.backendUrl()+"/authorization", null,
                WSManager.createHttpHeaders(null, null, WSConstants.APPLICATION_JSON),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // A JSON reply without access_token gives a null result together with a
                        // null error.
                        AuthorizationAppToken appToken = new Gson().fromJson(response, AuthorizationAppToken.class);

                        completionHandler.onRequestFinished(appToken.getAccessToken(), null);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // Every failure reaches the same handler wrapped in a WSError, with null as its
                // second argument.
                completionHandler.onRequestFinished(null, new WSError(volleyError, null));
            }
        });

        // Marks the request with its kind before WSManager queues it.
        request.setTag(WSRequestEnum.POST_AUTHORIZATION);
        WSManager.INSTANCE.addRequest(request);
    }

    /**
     * Registers an anonymous user. The result is the app user id as a String.
     */
    public void registerUser(final WSCompletionHandler completionHandler) {

        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST,
                WSSettings.backendUrl()+"/users", null,
                WSManager.createHttpHeaders(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("app.token"), null, WSConstants.APPLICATION_JSON),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        RegistrationDAO registrationDAO = new Gson().fromJson(response, RegistrationDAO.class);

                        // The int id is passed on as text, so 42 becomes "42"; a reply without id
                        // leaves Gson's default 0, giving "0".
                        completionHandler.onRequestFinished(String.valueOf(registrationDAO.getId()), null);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                completionHandler.onRequestFinished(null, new WSError(volleyError, null));
            }
        });

        request.setTag(WSRequestEnum.POST_REGISTER_ANONYMOUS_USER);
        WSManager.INSTANCE.addRequest(request);
    }

    /**
     * Gets a user token for the stored "app.user.id". The result is an AuthorizationAppToken.
     */
    public void obtainUserToken(final WSCompletionHandler completionHandler) {

        // The stored id goes into the path unencoded, and this call sends no body.
        String URL = WSSettings.backendUrl()+"/users/"+SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("app.user.id")+"/token";

        sendTokenRequest(URL, null, WSRequestEnum.POST_REGISTER_GET_TOKEN, completionHandler);
    }

    /**
     * Trades the stored "refresh.token" for a new user token. The result is an AuthorizationAppToken.
     */
    public void refreshUserToken(final WSCompletionHandler completionHandler) {

        // JSONObject.quote escapes and wraps the value, so a token abc gives { "refresh_token" :
        // "abc" } and quotes inside stay valid JSON. String.valueOf turns a null value into the
        // quoted string "null", not JSON null.
        String body = String.format("{ \"refresh_token\" : %s }",
                JSONObject.quote(String.valueOf(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("refresh.token"))));

        sendTokenRequest(WSSettings.backendUrl()+"/token/refresh", body, WSRequestEnum.POST_REFRESH_TOKEN, completionHandler);
    }

    /**
     * Sends the Facebook id and token to the facebook realm and reports the resulting user token.
     */
    public void loginWithFacebook(String facebookId, String token, final WSCompletionHandler completionHandler) {

        sendTokenRequest(WSSettings.backendUrl()+"/login?realmName=facebook", loginBody(facebookId, token),
                WSRequestEnum.LOGIN_WITH_FACEBOOK, completionHandler);
    }

    public void loginWithTwitter(String twitterId, String token, final WSCompletionHandler completionHandler) {

        sendTokenRequest(WSSettings.backendUrl()+"/login?realmName=twitter", loginBody(twitterId, token),
                WSRequestEnum.LOGIN_WITH_TWITTER, completionHandler);
    }

    public void loginWithLinkedIn(String linkedInId, String token, final WSCompletionHandler completionHandler) {

        sendTokenRequest(WSSettings.backendUrl()+"/login?realmName=linkedIn", loginBody(linkedInId, token),
                WSRequestEnum.LOGIN_WITH_LINKEDIN, completionHandler);
    }

    /**
     * For example ("7", "t") gives { "socialId" : "7", "token" : "t" }; a null argument is sent as
     * the string "null".
     */
    private String loginBody(String socialId, String token) {
        return String.format("{ \"socialId\" : %s, \"token\" : %s }",
                JSONObject.quote(String.valueOf(socialId)), JSONObject.quote(String.valueOf(token)));
    }

    /**
     * Body may be null, as for obtainUserToken. The app token for the header is read when the
     * request is built, so each call uses the value stored at that moment.
     */
    private void sendTokenRequest(String URL, String body, WSRequestEnum tag, final WSCompletionHandler completionHandler) {

        VolleyStringRequest request = new VolleyStringRequest(Request.Method.POST, URL, body,
                WSManager.createHttpHeaders(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("app.token"), null, WSConstants.APPLICATION_JSON),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        AuthorizationAppToken userToken = new Gson().fromJson(response, AuthorizationAppToken.class);

                        // Passes the whole token object, unlike createAuthorizationToken, which
                        // passes only the access token string; handlers must expect the matching
                        // type.
                        completionHandler.onRequestFinished(userToken, null);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                completionHandler.onRequestFinished(null, new WSError(volleyError, null));
            }
        });

        request.setTag(tag);
        WSManager.INSTANCE.addRequest(request);
    }
}
