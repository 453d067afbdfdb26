/*
 * Wraps each backend endpoint in a method that builds one Volley request, hands it to WSManager's
 * queue and reports back through a WSCompletionHandler. Every request carries the "user.token"
 * value from SharedPreferencesManager. Most calls pass it to WSManager.createHttpHeaders when the
 * request is built, while the two favourite-collection calls subclass StringRequest and add a
 * Bearer header themselves when Volley asks for headers. List endpoints parse the body with
 * CollectionParser or NuggetParser, voucher and registration calls decode a single object with
 * Gson, and the rest ignore the body. The enum holds no fields, so the methods share no mutable
 * state and can be called in any order.
 */
package com.ralsalin.webservice.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralsalin.utils.SharedPreferencesManager;
import com.ralsalin.webservice.callbacks.WSCompletionHandler;
import com.ralsalin.webservice.helpers.VolleyStringRequest;
import com.ralsalin.webservice.helpers.WSConstants;
import com.ralsalin.webservice.helpers.WSError;
import com.ralsalin.webservice.helpers.WSManager;
import com.ralsalin.webservice.helpers.WSRequestEnum;
import com.ralsalin.webservice.helpers.WSSettings;
import com.ralsalin.webservice.model.CollectionDAO;
import com.ralsalin.webservice.model.MessageDAO;
import com.ralsalin.webservice.model.NuggetDAO;
import com.ralsalin.webservice.model.RegistrationDAO;
import com.ralsalin.webservice.model.VoucherDAO;
import com.ralsalin.webservice.parsers.CollectionParser;
import com.ralsalin.webservice.parsers.NuggetParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holds every backend call. Each method builds a single request, tags it with
 * its own WSRequestEnum value and queues it on WSManager. The completion handler gets (result,
 * null) on success and (null, WSError) when Volley reports an error or the answer cannot be
 * parsed.
 */
public enum WSManagerAPI {

    /**
     * The only constant; callers reach every method through WSManagerAPI.INSTANCE, and since the
     * enum has no fields this instance carries nothing from one call to the next.
     */
    INSTANCE;

    /**
     * Gets a list of messages from the backend
     * This network call returns an object of type {@link java.util.List} that wraps an object of type {@link com.ralsalin.webservice.model.MessageDAO}
     */
    public void fetchMessages(final WSCompletionHandler completionHandler) {

        // GET with no body; the token is read from preferences once, here, so the headers keep
        // that value even if the stored token changes before the request is sent.
        VolleyStringRequest request = new
                VolleyStringRequest(Request.Method.GET, WSSettings.backendUrl()+"/splash-messages",
                null,
                WSManager.createHttpHeaders(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token"),null,WSConstants.APPLICATION_JSON),
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // A JSONException from the parser is turned into a WSError with
                // DEFAULT_CONNECTION_ERROR and the exception text, so malformed JSON reaches the
                // caller as a failure instead of escaping the listener.
                try {
                    // parse response
                    List<MessageDAO> messages = CollectionParser.parseMessagesJsonString(response);

                    completionHandler.onRequestFinished(messages, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    completionHandler.onRequestFinished(null, new WSError(WSError.DEFAULT_CONNECTION_ERROR, e.getMessage()));
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // Volley failures such as timeouts or error status codes arrive here; the result
                // argument is null, so callers can branch on the error argument alone.
                completionHandler.onRequestFinished(null, new WSError(volleyError, null));
            }
        });

        // The tag is set before queuing; Volley's RequestQueue.cancelAll(tag) selects requests by
        // this value.
        request.setTag(WSRequestEnum.GET_MESSAGES);
        WSManager.INSTANCE.addRequest(request);
    }


    /**
     * Adds a favourite by POSTing to /me/collections/{collectionID}; the response body is ignored
     * and success is reported as (null, null).
     */
    public void addFavCollection(int collectionID,
                                 final WSCompletionHandler completionHandler) {

        // The int is appended as text, e.g. collectionID 42 gives backendUrl() followed by
        // /me/collections/42; no check rejects zero or negative ids.
        String URL = WSSettings.backendUrl()+"/me/collections/"+collectionID;

        // A StringRequest subclass is built inline instead of a VolleyStringRequest, so the params
        // and headers overridden below replace what WSManager.createHttpHeaders would supply.
        StringRequest request =
                new StringRequest(Request.Method.POST, URL,

                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {

                                // Nothing is parsed from the response; the caller learns of
                                // success only from the null error.
                                completionHandler.onRequestFinished(null, null);
                            }

                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                completionHandler.onRequestFinished(null, new WSError(error,null));
                            }
                        }) {
                    // Volley encodes params into the body only when the map is non-empty, so
                    // returning an empty map sends the POST with no body.
                    @Override
                    protected Map<String, String> getParams() {

                        return new HashMap<String, String>();

                    }

                    // Volley asks for headers when it performs the request, so the token is read
                    // at send time rather than when addFavCollection was called.
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {

                        Map<String, String> headers = new HashMap<String, String>();
                        // Only the authorization header is set, holding the text Bearer, a space
                        // and the stored token; the content type stays at Volley's default form
                        // encoding.
                        headers.put(WSConstants.AUTHORIZATION_TOKEN,
                                "Bearer "+
                                        SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token"));
                        return headers;
                    }
                };
        // Add and remove use distinct tags, so either kind of request can be matched without
        // touching the other.
        request.setTag(WSRequestEnum.ADD_FAV_COLLECTION);
        WSManager.INSTANCE.addRequest(request);
    }

    /**
     * Same request shape as addFavCollection, but a DELETE on the same URL; success again reports
     * (null, null).
     */
    public void removeFavCollection(int collectionID,
                                 final WSCompletionHandler completionHandler) {

        String URL = WSSettings.backendUrl()+"/me/collections/"+collectionID;

        StringRequest request =
                new StringRequest(Request.Method.DELETE, URL,

                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {

                                completionHandler.onRequestFinished(null, null);
                            }

                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Errors are wrapped the same way as in every other call in this
                                // enum, with null as the result.
                                completionHandler.onRequestFinished(null, new WSError(error,null));
                            }
                        }) {
                    @Override
                    protected Map<String, String> getParams() {

                        // As in addFavCollection, the empty map leaves the DELETE without a form
                        // body.
                        return new HashMap<String, String>();

                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {

                        // The Bearer header is rebuilt from preferences each time Volley asks for
                        // headers, matching addFavCollection.
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put(WSConstants.AUTHORIZATION_TOKEN,
                                "Bearer "+
                                        SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token"));
                        return headers;
                    }
                };
        request.setTag(WSRequestEnum.REMOVE_FAV_COLLECTION);
        WSManager.INSTANCE.addRequest(request);
    }

    /**
     * Fetches the collection pool, adding the tags stored for the user as query parameters, and
     * returns the parsed list of CollectionDAO.
     */
    public void fetchCollections(final WSCompletionHandler completionHandler) {

        // get set of tags from local user data if any
        Set<String> tags = SharedPreferencesManager.INSTANCE.getSetValueFromSharedPreferences("user.tags");

        String URL = WSSettings.backendUrl()+"/me/collections-pool";

        if (tags.size() >0) {

            // idx only separates the first tag, which opens the query with ?, from later ones
            // joined with &, in the set's iteration order; e.g. tags art and sci fi give
            // ?tag=art&tag=sci+fi.
            int idx = 0;
            // UTF-8 is a charset every Java runtime must support, so the catch should not run; if
            // it did, the URL would keep only the tags appended before the failure.
            try {
                for (String tag : tags) {
                    if (idx == 0) {
                        URL += "?tag=" + URLEncoder.encode(tag, "UTF-8");
                    } else {
                        URL += "&tag=" + URLEncoder.encode(tag, "UTF-8");
                    }
                    idx += 1;
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // The finished URL, with or without the query, is sent as a GET with the token-bearing
        // JSON headers.
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.GET,
                URL, null,
                WSManager.createHttpHeaders(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token"), null, WSConstants.APPLICATION_JSON),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // This call and fetchMyCollections both decode with
                        // parseCollectionsJsonString, so their two endpoints must answer in the
                        // same JSON shape.
                        try {
                            // parse response
                            List<CollectionDAO> collectionDAOs = CollectionParser.parseCollectionsJsonString(response);

                            completionHandler.onRequestFinished(collectionDAOs, null);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            completionHandler.onRequestFinished(null, new WSError(WSError.DEFAULT_CONNECTION_ERROR, e.getMessage()));
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                completionHandler.onRequestFinished(null, new WSError(volleyError, null));
            }
        });

        request.setTag(WSRequestEnum.GET_COLLECTIONS);
        WSManager.INSTANCE.addRequest(request);

    }

    /**
     * Differs from fetchCollections only in its URL, which has no tag query, and in its tag;
     * parsing and error handling are identical.
     */
    public void fetchMyCollections(final WSCompletionHandler completionHandler) {

        String URL = WSSettings.backendUrl()+"/me/collections";

        VolleyStringRequest request = new VolleyStringRequest(Request.Method.GET,
                URL, null,
                WSManager.createHttpHeaders(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token"), null, WSConstants.APPLICATION_JSON),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // parse response
                            List<CollectionDAO> collectionDAOs = CollectionParser.parseCollectionsJsonString(response);

                            completionHandler.onRequestFinished(collectionDAOs, null);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            completionHandler.onRequestFinished(null, new WSError(WSError.DEFAULT_CONNECTION_ERROR, e.getMessage()));
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                completionHandler.onRequestFinished(null, new WSError(volleyError, null));
            }
        });

        // GET_ME_COLLECTIONS keeps this request apart from GET_COLLECTIONS even though both return
        // CollectionDAO lists.
        request.setTag(WSRequestEnum.GET_ME_COLLECTIONS);
        WSManager.INSTANCE.addRequest(request);

    }

    /**
     * POSTs a body the caller has already serialised to /me/nuggets; the headers declare JSON, so
     * body must be JSON text, and it is passed on unchanged.
     */
    public void updateDirtyNuggets(String body,
                                       final WSCompletionHandler completionHandler) {

        VolleyStringRequest request;

        String URL = WSSettings.backendUrl()+"/me/nuggets";

        request = new VolleyStringRequest(Request.Method.POST, URL, body,
                WSManager.createHttpHeaders(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token"), null, WSConstants.APPLICATION_JSON),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        // The response body is discarded; success yields (null, null).
                        completionHandler.onRequestFinished(null, null);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                completionHandler.onRequestFinished(null, new WSError(volleyError, null));
            }
        });

        // POST_NUGGETS, plural, tags this bulk call; updateNugget uses POST_NUGGET.
        request.setTag(WSRequestEnum.POST_NUGGETS);
        WSManager.INSTANCE.addRequest(request);

    }

    /**
     * isFav picks the HTTP method on one URL: true POSTs to /me/nuggets/{nuggetId}, false sends a
     * DELETE.
     */
    public void updateNugget(final int nuggetId, final boolean isFav,
                             final WSCompletionHandler completionHandler) {

        VolleyStringRequest request;

        String URL = WSSettings.backendUrl()+"/me/nuggets/"+nuggetId;

        if (isFav) {
            request = new VolleyStringRequest(Request.Method.POST, URL, null,
                    WSManager.createHttpHeaders(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token"), null, WSConstants.APPLICATION_JSON),
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {

                            // The POST branch returns nuggetId, boxed to an Integer, as its
                            // result; nuggetId is declared final so the anonymous listener can
                            // capture it.
                            completionHandler.onRequestFinished(nuggetId, null);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    completionHandler.onRequestFinished(null, new WSError(volleyError, null));
                }
            });
        } else {
            request = new VolleyStringRequest(Request.Method.DELETE, URL, null,
                    WSManager.createHttpHeaders(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token"), null, WSConstants.APPLICATION_JSON),
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {

                            // The DELETE branch reports success as (null, null), so a caller using
                            // one handler for both can tell the outcomes apart by the result.
                            completionHandler.onRequestFinished(null, null);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    completionHandler.onRequestFinished(null, new WSError(volleyError, null));
                }
            });
        }

        // Both branches share POST_NUGGET as tag, so the tag does not distinguish the POST request
        // from the DELETE request.
        request.setTag(WSRequestEnum.POST_NUGGET);
        WSManager.INSTANCE.addRequest(request);

    }

    /**
     * Gets a list of nuggets from the backend
     * This network call returns an object of type {@link java.util.List} that wraps an object of type {@link com.ralsalin.webservice.model.NuggetDAO}
     */
    public void fetchMyNuggets(final WSCompletionHandler completionHandler) {

        // GET /me/nuggets, parsed with NuggetParser into a List of NuggetDAO; a parse failure
        // becomes a DEFAULT_CONNECTION_ERROR.
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.GET,
                WSSettings.backendUrl()+"/me/nuggets", null,
                WSManager.createHttpHeaders(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token"),null,WSConstants.APPLICATION_JSON),
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    // parse response
                    List<NuggetDAO> nuggetDAOs = NuggetParser.parseNuggetsJsonString(response);

                    completionHandler.onRequestFinished(nuggetDAOs, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    completionHandler.onRequestFinished(null, new WSError(WSError.DEFAULT_CONNECTION_ERROR, e.getMessage()));
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                completionHandler.onRequestFinished(null, new WSError(volleyError, null));
            }
        });


        request.setTag(WSRequestEnum.GET_ME_NUGGETS);
        WSManager.INSTANCE.addRequest(request);
    }


    /**
     * Gets a list of nuggets from the backend
     * This network call returns an object of type {@link java.util.List} that wraps an object of type {@link com.ralsalin.webservice.model.NuggetDAO}
     */
    public void fetchRandomNuggets(final WSCompletionHandler completionHandler) {

        // Same flow as fetchMyNuggets against /me/collections-pool/random; the response must use
        // the nugget list format that NuggetParser reads.
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.GET,
                WSSettings.backendUrl()+"/me/collections-pool/random", null,
                WSManager.createHttpHeaders(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token"),null,WSConstants.APPLICATION_JSON),
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    // parse response
                    List<NuggetDAO> nuggetDAOs = NuggetParser.parseNuggetsJsonString(response);

                    completionHandler.onRequestFinished(nuggetDAOs, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    completionHandler.onRequestFinished(null, new WSError(WSError.DEFAULT_CONNECTION_ERROR, e.getMessage()));
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                completionHandler.onRequestFinished(null, new WSError(volleyError, null));
            }
        });


        // A separate tag keeps this request distinct from GET_ME_NUGGETS, although both are parsed
        // the same way.
        request.setTag(WSRequestEnum.GET_RANDOM_NUGGETS);
        WSManager.INSTANCE.addRequest(request);
    }

    /**
     * Gets a list of nuggets from the backend
     * This network call returns an object of type {@link java.util.List} that wraps an object of type {@link com.ralsalin.webservice.model.NuggetDAO}
     */
    public void fetchNuggetsForCollection(int collectionID,
                final WSCompletionHandler completionHandler) {

        // The collection id is appended to the pool path, e.g. 7 gives /me/collections-pool/7, and
        // the response is read as nuggets, not as collections.
        String URL = WSSettings.backendUrl()+"/me/collections-pool/"+collectionID;

        VolleyStringRequest request = new VolleyStringRequest(Request.Method.GET,
                URL, null,
                WSManager.createHttpHeaders(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token"),null,WSConstants.APPLICATION_JSON),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // parse response
                            List<NuggetDAO> nuggetDAOs = NuggetParser.parseNuggetsJsonString(response);

                            completionHandler.onRequestFinished(nuggetDAOs, null);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            completionHandler.onRequestFinished(null, new WSError(WSError.DEFAULT_CONNECTION_ERROR, e.getMessage()));
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                completionHandler.onRequestFinished(null, new WSError(volleyError, null));
            }
        });


        request.setTag(WSRequestEnum.GET_NUGGETS_FOR_COLLECTION);
        WSManager.INSTANCE.addRequest(request);
    }

    /**
     *
     * Checks a voucher code against the backend and returns the parsed {@link com.ralsalin.webservice.model.VoucherDAO}
     *
     * @param voucher the voucher code
     * @param completionHandler receives the result
     */
    public void checkVoucher(String voucher, final WSCompletionHandler completionHandler) {

        // The voucher text is placed in the path as given, without URLEncoder, so it must already
        // be valid as a path segment.
        String URL = WSSettings.backendUrl()+"/me/vouchers/"+voucher;

        // POST with a null body; the request sends only the path and the token header.
        VolleyStringRequest request =  new VolleyStringRequest(Request.Method.POST, URL,
                null,
                WSManager.createHttpHeaders(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token"),null,WSConstants.APPLICATION_JSON),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        // Gson is not wrapped in a try: malformed JSON throws JsonSyntaxException
                        // out of the listener and the handler is not called, while an empty
                        // response decodes to null and yields (null, null).
                        Gson gson = new Gson();
                        // The anonymous TypeToken subclass yields VoucherDAO's Type; for this
                        // non-generic class that is the same as VoucherDAO.class.
                        VoucherDAO voucherDAO = gson.fromJson(response, new TypeToken<VoucherDAO>() {}.getType());

                        completionHandler.onRequestFinished(voucherDAO, null);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                completionHandler.onRequestFinished(null, new WSError(volleyError, null));
            }
        });


        request.setTag(WSRequestEnum.CHECK_VOUCHER);
        WSManager.INSTANCE.addRequest(request);

    }

    /**
     * Registers user to backend via Facebook login route
     *
     * @param facebookParams the Facebook profile values
     * @param completionHandler receives the result
     */
    public void registerWithFacebook(HashMap<String, Object> facebookParams, final  WSCompletionHandler completionHandler) {

        // values are quoted and escaped as JSON strings
        String requestBody = String.format("{ \"facebookId\" : %s, \"lastName\" : %s, \"firstName\" : %s, \"emailAddress\" : %s}",
                JSONObject.quote(String.valueOf(facebookParams.get("facebookId"))), JSONObject.quote(String.valueOf(facebookParams.get("lastName"))),
                JSONObject.quote(String.valueOf(facebookParams.get("firstName"))), JSONObject.quote(String.valueOf(facebookParams.get("emailAddress"))));


        // Missing map entries are not rejected: String.valueOf turns null into the text null,
        // which quote then wraps, so an absent emailAddress is sent as the string "null", not JSON
        // null.
        String URL = WSSettings.backendUrl()+"/me/register?realmName=facebook";

        // Registration still sends the stored user token in its headers, read at this point,
        // together with the JSON body built above.
        VolleyStringRequest request =  new VolleyStringRequest(Request.Method.POST, URL,
                requestBody,
                WSManager.createHttpHeaders(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token"),null,WSConstants.APPLICATION_JSON),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        Gson gson = new Gson();
                        // As with checkVoucher, only Volley errors reach the handler as a WSError;
                        // a Gson decoding exception is not caught.
                        RegistrationDAO registrationDAO = gson.fromJson(response, new TypeToken<RegistrationDAO>() {}.getType());

                        completionHandler.onRequestFinished(registrationDAO, null);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                completionHandler.onRequestFinished(null, new WSError(volleyError, null));
            }
        });


        // Each login route has its own tag.
        request.setTag(WSRequestEnum.REGISTER_WITH_FACEBOOK);
        WSManager.INSTANCE.addRequest(request);
    }

    /**
     * Registers user to backend via Twitter login route
     *
     * @param twitterParams the Twitter profile values
     * @param completionHandler receives the result
     */
    public void registerWithTwitter(HashMap<String, Object> twitterParams, final  WSCompletionHandler completionHandler) {

        // values are quoted and escaped as JSON strings
        String requestBody = String.format("{ \"twitterId\" : %s, \"profileImageUrl\" : %s, \"fullName\" : %s}",
                JSONObject.quote(String.valueOf(twitterParams.get("twitterId"))), JSONObject.quote(String.valueOf(twitterParams.get("profileImageUrl"))),
                JSONObject.quote(String.valueOf(twitterParams.get("twitterName"))));


        // The body above fills fullName from the map's twitterName key, so callers must supply
        // twitterName; a fullName entry in the map is not read.
        String URL = WSSettings.backendUrl()+"/me/register?realmName=twitter";

        // Headers and response handling match registerWithFacebook; only the body fields, the
        // query value and the tag differ.
        VolleyStringRequest request =  new VolleyStringRequest(Request.Method.POST, URL,
                requestBody,
                WSManager.createHttpHeaders(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token"),null,WSConstants.APPLICATION_JSON),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        Gson gson = new Gson();
                        // The answer is decoded into the same RegistrationDAO type as in the other
                        // two login routes.
                        RegistrationDAO registrationDAO = gson.fromJson(response, new TypeToken<RegistrationDAO>() {}.getType());

                        completionHandler.onRequestFinished(registrationDAO, null);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                completionHandler.onRequestFinished(null, new WSError(volleyError, null));
            }
        });


        request.setTag(WSRequestEnum.REGISTER_WITH_TWITTER);
        WSManager.INSTANCE.addRequest(request);
    }

    /**
     * Registers user to backend via LinkedIn login route
     *
     * @param linkedInParams the LinkedIn profile values
     * @param completionHandler receives the result
     */
    public void registerWithLinkedIn(HashMap<String, Object> linkedInParams, final  WSCompletionHandler completionHandler) {

        // values are quoted and escaped as JSON strings
        String requestBody = String.format("{ \"linkedInId\" : %s, \"profileImageUrl\" : %s,  \"lastName\" : %s, \"firstName\" : %s, \"emailAddress\" : %s}",
                JSONObject.quote(String.valueOf(linkedInParams.get("linkedInId"))), JSONObject.quote(String.valueOf(linkedInParams.get("profileImageUrl"))),
                JSONObject.quote(String.valueOf(linkedInParams.get("lastName"))), JSONObject.quote(String.valueOf(linkedInParams.get("firstName"))),
                JSONObject.quote(String.valueOf(linkedInParams.get("emailAddress"))));


        String URL = WSSettings.backendUrl()+"/me/register?realmName=linkedIn";

        VolleyStringRequest request =  new VolleyStringRequest(Request.Method.POST, URL,
                requestBody,
                WSManager.createHttpHeaders(SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token"),null,WSConstants.APPLICATION_JSON),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        Gson gson = new Gson();
                        // Decoding is identical across the three routes, so a change to
                        // RegistrationDAO affects all of them.
                        RegistrationDAO registrationDAO = gson.fromJson(response, new TypeToken<RegistrationDAO>() {}.getType());

                        completionHandler.onRequestFinished(registrationDAO, null);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                completionHandler.onRequestFinished(null, new WSError(volleyError, null));
            }
        });


        // The method returns right after queuing; the result arrives later through
        // completionHandler.
        request.setTag(WSRequestEnum.REGISTER_WITH_LINKEDIN);
        WSManager.INSTANCE.addRequest(request);
    }
}
