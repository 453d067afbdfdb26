package com.ralsalin.webservice.model;

import android.os.AsyncTask;
import android.util.Log;

import com.ralsalin.persistence.DatabaseHelper;
import com.ralsalin.utils.SharedPreferencesManager;
import com.ralsalin.webservice.api.WSManagerAPI;
import com.ralsalin.webservice.api.WSManagerAuthorizationAPI;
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
import com.ralsalin.webservice.callbacks.WSCompletionHandler;
import com.ralsalin.webservice.helpers.VolleyErrorHandler;
import com.ralsalin.webservice.helpers.WSError;
import com.ralsalin.webservice.helpers.WSRequestEnum;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * WebService Manager Singleton <br>
 * 
 * This is the WebService Manager Singleton. Its goal is to provide asynchronous methods for developers to call on their activities.<br>
 * 
 * Every request first makes sure a valid user token exists: if there is none, a new one is created; if it has expired, it is refreshed.
 * The original request is then performed again.<br>
 * <p>
 * All activities that call this java singleton methods, must implement any of this interfaces explained below: <br>
 * <br>
 * - <b>AppTokenCreationListener</b>: Notified about the result of the token creation. => <code>createAuthorizationToken()</code> <br>
 * 
 */
public enum WSNuggetManager {
	/**
	 * The single enum constant makes this the only instance, so the listener fields below are
	 * shared by every caller.
	 */
	INSTANCE;

	/**
	 * Each field holds the listener passed to the latest call of the matching method. After a
	 * token is created or refreshed, the replayed request reports to this field. A second call of
	 * the same kind made before the replay replaces it, so both replays report to the newer
	 * listener.
	 */
	private GetMessagesListener getMessagesListener;
	private CheckVoucherListener checkVoucherListener;
	private AddFavCollectionListener addFavCollectionListener;
	private RemoveFavCollectionListener removeFavCollectionListener;
	private GetCollectionsListener getCollectionsListener;
	private DirtyNuggetsActionListener dirtyNuggetsActionListener;
	private NuggetActionListener nuggetActionListener;
	private GetRandomNuggetsListener getRandomNuggetsListener;
	private GetNuggetsForCollectionListener getNuggetsForCollectionListener;

	/**
	 * Creates an authorization Token for your application.
	 * 
	 * <p>
	 * <b>Note:</b> The returned Authorization Token is a String, stored in shared preferences before the user gets registered.
	 * 
	 * @param operationCode
	 * @param tokenCreationListener
	 */
	public void createAuthorizationToken( final HashMap<String, Object> operationCode, final AppTokenCreationListener tokenCreationListener ) {

		// First step of the chain: app token, then registerUser, then obtainUserToken, which
		// replays the original request. On failure the chain stops and only tokenCreationListener
		// hears of it.
		WSManagerAuthorizationAPI.INSTANCE.createAuthorizationToken( new WSCompletionHandler() {

			@Override
			public void onRequestFinished( Object responseObject, WSError error ) {

				if (error != null) {

					tokenCreationListener.onAppTokenCreationError( error );

				} else {

					final String authorizationToken = (String) responseObject;

					// The app token is stored before registerUser runs so the next step can use
					// it.
					SharedPreferencesManager.INSTANCE.putValueInSharedPreferences( authorizationToken, "app.token" );
					registerUser( operationCode, tokenCreationListener );
				}
			}
		} );
	}
	
	/**
	 * Create an empty user to start migration process.
	 * 
	 * <p>
	 * <b>Note:</b> The returned appUserID is provided as a String.
	 * 
	 * <p>
	 * <i><b>Use case:</b> After the authorization token has been created. This end point will provide an AppUserID to identify each user.</i>
	 * 
	 * @param operationCode
	 * @param tokenCreationListener
	 */
	public void registerUser( final HashMap<String, Object> operationCode, final AppTokenCreationListener tokenCreationListener ) {

		// The app user id returned here is what registerWithFacebook, registerWithTwitter and
		// registerWithLinkedIn later compare against to decide whether to migrate.
		WSManagerAuthorizationAPI.INSTANCE.registerUser( new WSCompletionHandler() {

			@Override
			public void onRequestFinished(Object responseObject, WSError error) {

				if (error != null) {

					// On 401 the app token stored just before is wiped along with everything else,
					// so the next request starts the chain again from the beginning.
					if (error.getErrorCode() == VolleyErrorHandler.UNAUTHORIZED) {
						// The token we got is invalid, so we're going to clear user
						// data.
						clearPrefs();
					}

					tokenCreationListener.onAppTokenCreationError( error );

				} else {

					final String appUserId = (String) responseObject;

					SharedPreferencesManager.INSTANCE.putValueInSharedPreferences( appUserId, "app.user.id" );
					obtainUserToken( operationCode, tokenCreationListener );
				}
			}
		});
	}

	/**
	 * Obtain access token which allows subsequent access to the Nugget API for a particular user.
	 * 
	 * <p>
	 * <b>Note:</b> The returned user token is provided inside the <b>AuthorizationAppToken</b> object.
	 * 
	 * <p>
	 * <i><b>Use case:</b> After registerUser has finished with success</i>
	 * 
	 * @param operationCode
	 * @param tokenCreationListener
	 */
	public void obtainUserToken( final HashMap<String, Object> operationCode, final AppTokenCreationListener tokenCreationListener ) {

		// All three values are stored before the replay so that the replayed request takes its
		// direct branch.
		WSManagerAuthorizationAPI.INSTANCE.obtainUserToken( new WSCompletionHandler() {

			@Override
			public void onRequestFinished( Object responseObject, WSError error ) {

				if (error != null) {

					tokenCreationListener.onAppTokenCreationError( error );

				} else {				
					final AuthorizationAppToken authorizationToken = (AuthorizationAppToken) responseObject;

					SharedPreferencesManager.INSTANCE.putValueInSharedPreferences( authorizationToken.getAccessToken(), "user.token" );
					SharedPreferencesManager.INSTANCE.putValueInSharedPreferences( authorizationToken.getRefreshToken(), "refresh.token" );

					final int expiresIn = authorizationToken.getExpiresIn();

					final Calendar newExpirationTime = Calendar.getInstance();
					// The expiry is stored as an absolute time in milliseconds, not as a duration.
					// For example, an expiresIn of 3600 seconds obtained at a clock time T gives T
					// + 3,600,000, and every request compares "expires.in" with the current time
					// to decide whether to refresh.
					newExpirationTime.setTimeInMillis( newExpirationTime.getTimeInMillis() + ( expiresIn * 1000 ) );
					SharedPreferencesManager.INSTANCE.putValueInSharedPreferences( newExpirationTime.getTimeInMillis(), "expires.in" );

					// The "operationCode" entry names the request that found no valid token, and
					// the branch below runs that request again now that tokens are stored. A code
					// not listed here ends the chain without calling any listener, so a new
					// WSRequestEnum value has to be added here and in refreshUserToken.
					WSRequestEnum wsRequest = (WSRequestEnum)operationCode.get("operationCode");

					if(wsRequest == WSRequestEnum.GET_COLLECTIONS) {
						// The replay reuses the listener stored by the latest fetchCollections
						// call, not one carried in the map.
						fetchCollections(getCollectionsListener, tokenCreationListener);
					} else if(wsRequest == WSRequestEnum.GET_RANDOM_NUGGETS) {
						fetchRandomNuggets(getRandomNuggetsListener, tokenCreationListener);
					} else if(wsRequest == WSRequestEnum.GET_NUGGETS_FOR_COLLECTION) {

						// The caller must have put an Integer under "collectionID". A missing
						// entry or another type fails at this unboxing cast inside the callback.
						int collectionID = (Integer) operationCode.get("collectionID");
						fetchNuggetsForCollection(collectionID, getNuggetsForCollectionListener, tokenCreationListener);
					} else if(wsRequest == WSRequestEnum.ADD_FAV_COLLECTION) {

						int collectionID = (Integer) operationCode.get("collectionID");
						addFavCollection(collectionID, addFavCollectionListener, tokenCreationListener);
					} else if(wsRequest == WSRequestEnum.REMOVE_FAV_COLLECTION) {

						int collectionID = (Integer) operationCode.get("collectionID");
						removeFavCollection(collectionID, removeFavCollectionListener, tokenCreationListener);
					} else if(wsRequest == WSRequestEnum.REGISTER_WITH_FACEBOOK) {
						registerWithFacebook(operationCode, tokenCreationListener);
					} else if(wsRequest == WSRequestEnum.REGISTER_WITH_TWITTER) {
						registerWithTwitter(operationCode, tokenCreationListener);
					} else if(wsRequest == WSRequestEnum.REGISTER_WITH_LINKEDIN) {
						registerWithLinkedIn(operationCode, tokenCreationListener);

					} else if(wsRequest == WSRequestEnum.CHECK_VOUCHER) {

						String code = (String) operationCode.get("voucher");
						checkVoucher(code, checkVoucherListener, tokenCreationListener);
					} else if(wsRequest == WSRequestEnum.POST_NUGGET) {
						// "nuggetId" must hold an Integer and "isFav" a Boolean, as put by
						// updateNugget. Either one missing fails at the cast.
						int nuggetId = (Integer) operationCode.get("nuggetId");
						boolean isFav = (Boolean) operationCode.get("isFav");
						updateNugget(nuggetId, isFav, nuggetActionListener, tokenCreationListener);
					} else if(wsRequest == WSRequestEnum.POST_NUGGETS) {
						String body = (String) operationCode.get("body");
						updateDirtyNuggets(body,dirtyNuggetsActionListener, tokenCreationListener);
					} else if(wsRequest == WSRequestEnum.GET_MESSAGES) {
						fetchMessages(getMessagesListener, tokenCreationListener);
					}
				}
			}
		});

	}

	/**
	 * Obtain a new access token when the old token has expired.
	 * 
	 * <p>
	 * <b>Note:</b> The returned user token is provided inside the <b>AuthorizationAppToken</b> object.
	 * 
	 * <p>
	 * <i><b>Use case:</b> When the stored user token has expired</i>
	 * 
	 * @param operationCode
	 * @param tokenCreationListener
	 */
	public void refreshUserToken( final HashMap<String, Object> operationCode, final AppTokenCreationListener tokenCreationListener ) {

		// This has the same storing and replay steps as obtainUserToken. A 401 here clears
		// everything, so the next request creates a new token instead of refreshing.
		WSManagerAuthorizationAPI.INSTANCE.refreshUserToken( new WSCompletionHandler() {

			@Override
			public void onRequestFinished( Object responseObject, WSError error ) {

				if (error != null) {

					if (error.getErrorCode() == VolleyErrorHandler.UNAUTHORIZED) {
						// The token we got is invalid, so we're going to clear user data.
						clearPrefs();
					}
					tokenCreationListener.onAppTokenCreationError( error );

				} else {

					final AuthorizationAppToken authorizationToken = (AuthorizationAppToken) responseObject;

					SharedPreferencesManager.INSTANCE.putValueInSharedPreferences( authorizationToken.getAccessToken(), "user.token" );
					SharedPreferencesManager.INSTANCE.putValueInSharedPreferences( authorizationToken.getRefreshToken(), "refresh.token" );

					final int expiresIn = authorizationToken.getExpiresIn();

					final Calendar newExpirationTime = Calendar.getInstance();
					newExpirationTime.setTimeInMillis( newExpirationTime.getTimeInMillis() + ( expiresIn * 1000 ) );
					SharedPreferencesManager.INSTANCE.putValueInSharedPreferences( newExpirationTime.getTimeInMillis(), "expires.in" );


					// This dispatch has to match the one in obtainUserToken, so a request is
					// replayed the same way after a refresh as after a first token.
					WSRequestEnum wsRequest = (WSRequestEnum)operationCode.get("operationCode");

					if(wsRequest == WSRequestEnum.GET_COLLECTIONS) {
						fetchCollections(getCollectionsListener, tokenCreationListener);
					} else if(wsRequest == WSRequestEnum.GET_RANDOM_NUGGETS) {
						fetchRandomNuggets(getRandomNuggetsListener, tokenCreationListener);
					} else if(wsRequest == WSRequestEnum.GET_NUGGETS_FOR_COLLECTION) {

						int collectionID = (Integer) operationCode.get("collectionID");
						fetchNuggetsForCollection(collectionID, getNuggetsForCollectionListener, tokenCreationListener);
					} else if(wsRequest == WSRequestEnum.ADD_FAV_COLLECTION) {

						int collectionID = (Integer) operationCode.get("collectionID");
						addFavCollection(collectionID, addFavCollectionListener, tokenCreationListener);
					} else if(wsRequest == WSRequestEnum.REMOVE_FAV_COLLECTION) {

						int collectionID = (Integer) operationCode.get("collectionID");
						removeFavCollection(collectionID, removeFavCollectionListener, tokenCreationListener);
					} else if(wsRequest == WSRequestEnum.REGISTER_WITH_FACEBOOK) {
						registerWithFacebook(operationCode, tokenCreationListener);
					} else if(wsRequest == WSRequestEnum.REGISTER_WITH_TWITTER) {
						registerWithTwitter(operationCode, tokenCreationListener);
					} else if(wsRequest == WSRequestEnum.REGISTER_WITH_LINKEDIN) {
						registerWithLinkedIn(operationCode, tokenCreationListener);

					} else if(wsRequest == WSRequestEnum.CHECK_VOUCHER) {

						String code = (String) operationCode.get("voucher");
						checkVoucher(code, checkVoucherListener, tokenCreationListener);
					} else if(wsRequest == WSRequestEnum.POST_NUGGET) {
						int nuggetId = (Integer) operationCode.get("nuggetId");
						boolean isFav = (Boolean) operationCode.get("isFav");
						updateNugget(nuggetId, isFav, nuggetActionListener, tokenCreationListener);
					} else if(wsRequest == WSRequestEnum.POST_NUGGETS) {
						String body = (String) operationCode.get("body");
						updateDirtyNuggets(body,dirtyNuggetsActionListener, tokenCreationListener);
					} else if(wsRequest == WSRequestEnum.GET_MESSAGES) {
						fetchMessages(getMessagesListener, tokenCreationListener);
					}
				}
			}
		});
	}
	
	/**
	 * Obtains messages related to this user.
	 * 
	 * <p>
	 * <b>Note:</b> The userToken needs to be valid. Ask for a new one if oldToken <b>is expired</b>.<br>
	 * 
	 * @param getMessagesListener
	 * @param tokenCreationListener
	 */
	public void fetchMessages(final GetMessagesListener getMessagesListener, final AppTokenCreationListener tokenCreationListener) {

		this.getMessagesListener = getMessagesListener;

		// First we'll check if we need the authorization token
		final Calendar now = Calendar.getInstance();

		// The order of the checks matters. With no user token the whole chain runs first: app
		// token, user registration, user token, and then this request again. With an expired token
		// only the refresh runs. Only a stored token that has not expired goes straight to the
		// server.
		if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token") == null) {

			HashMap<String, Object> operationCode = new HashMap<String, Object>();
			operationCode.put("operationCode", WSRequestEnum.GET_MESSAGES);

			createAuthorizationToken(operationCode, tokenCreationListener);

		} else if (SharedPreferencesManager.INSTANCE.getLongValueFromSharedPreferences("expires.in") < now.getTimeInMillis()) {

			// A new map is built for each branch so the replay gets the request code and its
			// arguments, and nothing from an earlier call.
			HashMap<String, Object> operationCode = new HashMap<String, Object>();
			operationCode.put("operationCode", WSRequestEnum.GET_MESSAGES);

			refreshUserToken(operationCode, tokenCreationListener);

		} else {

			WSManagerAPI.INSTANCE.fetchMessages( new WSCompletionHandler() {

				@Override
				public void onRequestFinished(Object responseObject, WSError error) {

					// On 401 all stored data and the local database are cleared before the
					// listener is told. The next call then finds no user token and starts over
					// with token creation.
					if(error != null){
						if (error.getErrorCode() == VolleyErrorHandler.UNAUTHORIZED) {
							// The token we got is invalid, so we're going to clear user data.
							clearPrefs();
						}
						getMessagesListener.onGetMessagesError(error);
					} else {
						// The API is expected to return a List of MessageDAO. Another type fails
						// at this unchecked cast only when the list is used.
						List<MessageDAO> messages = (List<MessageDAO>) responseObject;
						getMessagesListener.onGetMessagesSuccess(messages);
					}				
				}
			});
		}
	}
	
	/**
	 * Add a collection to the current user's list of favorites.
	 * 
	 * <p>
	 * <b>Note:</b> The userToken needs to be valid. Ask for a new one if oldToken <b>is expired</b>.<br>
	 * 
	 * @param collectionID
	 * @param addFavCollectionListener
	 * @param tokenCreationListener
	 */
	public void addFavCollection(final int collectionID, final AddFavCollectionListener addFavCollectionListener, final AppTokenCreationListener tokenCreationListener) {

		this.addFavCollectionListener = addFavCollectionListener;

		// First we'll check if we need the authorization token
		final Calendar now = Calendar.getInstance();

		if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token") == null) {

			HashMap<String, Object> operationCode = new HashMap<String, Object>();
			operationCode.put("operationCode", WSRequestEnum.ADD_FAV_COLLECTION);
			operationCode.put("collectionID", collectionID);

			createAuthorizationToken(operationCode, tokenCreationListener);

		} else if (SharedPreferencesManager.INSTANCE.getLongValueFromSharedPreferences("expires.in") < now.getTimeInMillis()) {

			HashMap<String, Object> operationCode = new HashMap<String, Object>();
			operationCode.put("operationCode", WSRequestEnum.ADD_FAV_COLLECTION);
			operationCode.put("collectionID", collectionID);

			refreshUserToken(operationCode, tokenCreationListener);

		} else {

			WSManagerAPI.INSTANCE.addFavCollection(collectionID, new WSCompletionHandler() {

				@Override
				public void onRequestFinished(Object responseObject, WSError error) {

					if(error != null){

						if (error.getErrorCode() == VolleyErrorHandler.UNAUTHORIZED) {
							// The token we got is invalid, so we're going to clear user data.
							clearPrefs();
						}
						addFavCollectionListener.onAddFavCollectionError(error);
					} else {
						addFavCollectionListener.onAddFavCollectionSuccess();
					}				
				}
			});
		}
	}

	/**
	 * Remove a collection from the current user's list of favorites.
	 * 
	 * <p>
	 * <b>Note:</b> The userToken needs to be valid. Ask for a new one if oldToken <b>is expired</b>.<br>
	 * 
	 * @param collectionID
	 * @param removeFavCollectionListener
	 * @param tokenCreationListener
	 */
	public void removeFavCollection(final int collectionID, final RemoveFavCollectionListener removeFavCollectionListener, final AppTokenCreationListener tokenCreationListener) {

		this.removeFavCollectionListener = removeFavCollectionListener;

		// First we'll check if we need the authorization token
		final Calendar now = Calendar.getInstance();

		if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token") == null) {

			HashMap<String, Object> operationCode = new HashMap<String, Object>();
			operationCode.put("operationCode", WSRequestEnum.REMOVE_FAV_COLLECTION);
			operationCode.put("collectionID", collectionID);

			createAuthorizationToken(operationCode, tokenCreationListener);

		} else if (SharedPreferencesManager.INSTANCE.getLongValueFromSharedPreferences("expires.in") < now.getTimeInMillis()) {

			HashMap<String, Object> operationCode = new HashMap<String, Object>();
			operationCode.put("operationCode", WSRequestEnum.REMOVE_FAV_COLLECTION);
			operationCode.put("collectionID", collectionID);

			refreshUserToken(operationCode, tokenCreationListener);

		} else {

			WSManagerAPI.INSTANCE.removeFavCollection(collectionID, new WSCompletionHandler() {

				@Override
				public void onRequestFinished(Object responseObject, WSError error) {

					if(error != null){
						if (error.getErrorCode() == VolleyErrorHandler.UNAUTHORIZED) {
							// The token we got is invalid, so we're going to clear user data.
							clearPrefs();
						}
						removeFavCollectionListener.onRemoveFavCollectionError(error);
					} else {
						removeFavCollectionListener.onRemoveFavCollectionSuccess();
					}				
				}
			});
		}
	}

	/**
	 * Perform a GET operation to receive all the collections.
	 * 
	 * <p>
	 * <b>Note:</b> The userToken needs to be valid. Ask for a new one if oldToken <b>is expired</b>.<br>
	 * 
	 * @param getCollectionsListener
	 * @param tokenCreationListener
	 */
	public void fetchCollections(final GetCollectionsListener getCollectionsListener, final AppTokenCreationListener tokenCreationListener) {

		this.getCollectionsListener = getCollectionsListener;

		// First we'll check if we need the authorization token
		final Calendar now = Calendar.getInstance();

		if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token") == null) {

			HashMap<String, Object> operationCode = new HashMap<String, Object>();
			operationCode.put("operationCode", WSRequestEnum.GET_COLLECTIONS);

			createAuthorizationToken(operationCode, tokenCreationListener);

		} else if (SharedPreferencesManager.INSTANCE.getLongValueFromSharedPreferences("expires.in") < now.getTimeInMillis()) {

			HashMap<String, Object> operationCode = new HashMap<String, Object>();
			operationCode.put("operationCode", WSRequestEnum.GET_COLLECTIONS);

			refreshUserToken(operationCode, tokenCreationListener);

		} else {

			WSManagerAPI.INSTANCE.fetchCollections(new WSCompletionHandler() {

				@Override
				public void onRequestFinished(Object responseObject, WSError error) {

					if(error != null){
						if (error.getErrorCode() == VolleyErrorHandler.UNAUTHORIZED) {
							// The token we got is invalid, so we're going to clear user data.
							clearPrefs();
						}
						getCollectionsListener.onGetCollectionsError(error);
					} else {
						List<CollectionDAO> collections = (List<CollectionDAO>) responseObject;
						getCollectionsListener.onGetCollectionsSuccess(collections);
					}				
				}
			});
		}
	}
	
	/**
	 * Posts the modified (dirty) nuggets to the server.<br>
	 * 
	 * @param nuggets
	 * @param dirtyNuggetsActionListener
	 * @param tokenCreationListener
	 */
	public void updateDirtyNuggets(final String nuggets,final DirtyNuggetsActionListener dirtyNuggetsActionListener, final AppTokenCreationListener tokenCreationListener) {

		this.dirtyNuggetsActionListener = dirtyNuggetsActionListener;

		// First we'll check if we need the authorization token
		final Calendar now = Calendar.getInstance();

		if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token") == null) {

			HashMap<String, Object> operationCode = new HashMap<String, Object>();
			operationCode.put("operationCode", WSRequestEnum.POST_NUGGETS);
			operationCode.put("body", nuggets);

			createAuthorizationToken(operationCode, tokenCreationListener);

		} else if (SharedPreferencesManager.INSTANCE.getLongValueFromSharedPreferences("expires.in") < now.getTimeInMillis()) {

			HashMap<String, Object> operationCode = new HashMap<String, Object>();
			operationCode.put("operationCode", WSRequestEnum.POST_NUGGETS);
			operationCode.put("body", nuggets);

			refreshUserToken(operationCode, tokenCreationListener);

		} else {

			WSManagerAPI.INSTANCE.updateDirtyNuggets(nuggets, new WSCompletionHandler() {

				@Override
				public void onRequestFinished(Object responseObject, WSError error) {

					if(error != null){
						if (error.getErrorCode() == VolleyErrorHandler.UNAUTHORIZED) {
							// The token we got is invalid, so we're going to clear user data.
							clearPrefs();
						}
						dirtyNuggetsActionListener.onDirtyNuggetsActionError(error);
					} else {
						dirtyNuggetsActionListener.onDirtyNuggetsActionSuccess();
					}				
				}
			});
		}
	}

	/**
	 * Update a nugget changing the isFav value<br>
	 * @param nuggetId
	 * @param isFav
	 * @param nuggetActionListener
	 * @param tokenCreationListener
	 */
	public void updateNugget(final int nuggetId, final boolean isFav,final NuggetActionListener nuggetActionListener, final AppTokenCreationListener tokenCreationListener) {

		this.nuggetActionListener = nuggetActionListener;

		// First we'll check if we need the authorization token
		final Calendar now = Calendar.getInstance();

		if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token") == null) {

			HashMap<String, Object> operationCode = new HashMap<String, Object>();
			operationCode.put("operationCode", WSRequestEnum.POST_NUGGET);
			operationCode.put("nuggetId", nuggetId);
			operationCode.put("isFav", isFav);

			createAuthorizationToken(operationCode, tokenCreationListener);

		} else if (SharedPreferencesManager.INSTANCE.getLongValueFromSharedPreferences("expires.in") < now.getTimeInMillis()) {

			HashMap<String, Object> operationCode = new HashMap<String, Object>();
			operationCode.put("operationCode", WSRequestEnum.POST_NUGGET);
			operationCode.put("nuggetId", nuggetId);
			operationCode.put("isFav", isFav);

			refreshUserToken(operationCode, tokenCreationListener);

		} else {

			WSManagerAPI.INSTANCE.updateNugget(nuggetId, isFav, new WSCompletionHandler() {

				@Override
				public void onRequestFinished(Object responseObject, WSError error) {

					if(error != null){
						if (error.getErrorCode() == VolleyErrorHandler.UNAUTHORIZED) {
							// The token we got is invalid, so we're going to clear user data.
							clearPrefs();
						}
						nuggetActionListener.onNuggetActionsError(error);
					} else {
						// The nugget id is passed back so the listener knows which nugget the
						// update was for.
						nuggetActionListener.onNuggetActionSuccess(nuggetId);
					}				
				}
			});
		}
	}
	
	/**
	 * Perform a GET operation to receive random nuggets.
	 * 
	 * <p>
	 * <b>Note:</b> The userToken needs to be valid. Ask for a new one if oldToken <b>is expired</b>.<br>
	 * 
	 * @param getRandomNuggetsListener
	 * @param tokenCreationListener
	 */
	public void fetchRandomNuggets(final GetRandomNuggetsListener getRandomNuggetsListener, final AppTokenCreationListener tokenCreationListener) {

		this.getRandomNuggetsListener = getRandomNuggetsListener;

		// First we'll check if we need the authorization token
		final Calendar now = Calendar.getInstance();

		if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token") == null) {

			HashMap<String, Object> operationCode = new HashMap<String, Object>();
			operationCode.put("operationCode", WSRequestEnum.GET_RANDOM_NUGGETS);

			createAuthorizationToken(operationCode, tokenCreationListener);

		} else if (SharedPreferencesManager.INSTANCE.getLongValueFromSharedPreferences("expires.in") < now.getTimeInMillis()) {

			HashMap<String, Object> operationCode = new HashMap<String, Object>();
			operationCode.put("operationCode", WSRequestEnum.GET_RANDOM_NUGGETS);

			refreshUserToken(operationCode, tokenCreationListener);

		} else {

			WSManagerAPI.INSTANCE.fetchRandomNuggets(new WSCompletionHandler() {

				@Override
				public void onRequestFinished(Object responseObject, WSError error) {
					if(error != null){
						if (error.getErrorCode() == VolleyErrorHandler.UNAUTHORIZED) {
							// The token we got is invalid, so we're going to clear user data.
							clearPrefs();
						}
						getRandomNuggetsListener.onGetRandomNuggetsError(error);
					} else {
						List<NuggetDAO> nuggets = (List<NuggetDAO>) responseObject;
						getRandomNuggetsListener.onGetRandomNuggetsSuccess(nuggets);
					}				
				}
			});
		}
	}
	
	/**
	 * Perform a GET operation to receive all nuggets of a particular collection.
	 * 
	 * <p>
	 * <b>Note:</b> The userToken needs to be valid. Ask for a new one if oldToken <b>is expired</b>.<br>
	 * 
	 * @param collectionID
	 * @param getNuggetsForCollectionListener
	 * @param tokenCreationListener
	 */
	public void fetchNuggetsForCollection(final int collectionID, final  GetNuggetsForCollectionListener getNuggetsForCollectionListener, final AppTokenCreationListener tokenCreationListener) {

		this.getNuggetsForCollectionListener = getNuggetsForCollectionListener;

		// First we'll check if we need the authorization token
		final Calendar now = Calendar.getInstance();

		if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token") == null) {

			HashMap<String, Object> operationCode = new HashMap<String, Object>();
			operationCode.put("operationCode", WSRequestEnum.GET_NUGGETS_FOR_COLLECTION);
			operationCode.put("collectionID", collectionID);

			createAuthorizationToken(operationCode, tokenCreationListener);

		} else if (SharedPreferencesManager.INSTANCE.getLongValueFromSharedPreferences("expires.in") < now.getTimeInMillis()) {

			HashMap<String, Object> operationCode = new HashMap<String, Object>();
			operationCode.put("operationCode", WSRequestEnum.GET_NUGGETS_FOR_COLLECTION);
			operationCode.put("collectionID", collectionID);

			refreshUserToken(operationCode, tokenCreationListener);

		} else {

			WSManagerAPI.INSTANCE.fetchNuggetsForCollection(collectionID, new WSCompletionHandler() {

				@Override
				public void onRequestFinished(Object responseObject, WSError error) {

					if(error != null){
						if (error.getErrorCode() == VolleyErrorHandler.UNAUTHORIZED) {
							// The token we got is invalid, so we're going to clear user data.
							clearPrefs();
						}
						getNuggetsForCollectionListener.onGetNuggetsForCollectionError(error);
					} else {
						List<NuggetDAO> nuggets = (List<NuggetDAO>) responseObject;
						getNuggetsForCollectionListener.onGetNuggetsForCollectionSuccess(nuggets);
					}				
				}
			});
		}
	}
	
	/**
	 * Checks if the voucher code provided is valid
	 * @param voucher
	 * @param checkVoucherListener
	 * @param tokenCreationListener
	 */
	public void checkVoucher(final String voucher, final CheckVoucherListener checkVoucherListener, final AppTokenCreationListener tokenCreationListener) {

		this.checkVoucherListener = checkVoucherListener;

		// First we'll check if we need the authorization token
		final Calendar now = Calendar.getInstance();

		if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token") == null) {

			HashMap<String, Object> operationCode = new HashMap<String, Object>();
			operationCode.put("operationCode", WSRequestEnum.CHECK_VOUCHER);
			operationCode.put("voucher", voucher);

			createAuthorizationToken(operationCode, tokenCreationListener);

		} else if (SharedPreferencesManager.INSTANCE.getLongValueFromSharedPreferences("expires.in") < now.getTimeInMillis()) {

			HashMap<String, Object> operationCode = new HashMap<String, Object>();
			operationCode.put("operationCode", WSRequestEnum.CHECK_VOUCHER);
			operationCode.put("voucher", voucher);
			
			refreshUserToken(operationCode, tokenCreationListener);

		} else {

			WSManagerAPI.INSTANCE.checkVoucher(voucher, new WSCompletionHandler() {

				@Override
				public void onRequestFinished(Object responseObject, WSError error) {

					if(error != null){
						
						if (error.getErrorCode() == VolleyErrorHandler.UNAUTHORIZED) {
							// The token we got is invalid, so we're going to clear user data.
							clearPrefs();
						}
						checkVoucherListener.onCheckVoucherError(error);
					} else {
						// A successful voucher check returns a VoucherDAO, and the listener gets
						// it as is.
						VoucherDAO voucherResult = (VoucherDAO) responseObject;
						checkVoucherListener.onCheckVoucherSuccess(voucherResult);
					}				
				}
			});
		}
	}

	/**
	 * Registers a new user on the web service with the information obtained from facebook
	 * @param facebookParams
	 * @param tokenCreationListener
	 */
	public void registerWithFacebook(final HashMap<String, Object> facebookParams, final AppTokenCreationListener tokenCreationListener) {

		Log.d("xxx", "---- A1");

		// First we'll check if we need the authorization token
		Calendar now = Calendar.getInstance();

		if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token") == null) {

			// The caller's own map is modified, and it is the map handed on. It has to already
			// hold the values that loginWithFacebook reads ("facebookId", "token", names and
			// email), because the replay passes it on unchanged.
			facebookParams.put("operationCode", WSRequestEnum.REGISTER_WITH_FACEBOOK);

			createAuthorizationToken(facebookParams, tokenCreationListener);

		} else if (SharedPreferencesManager.INSTANCE.getLongValueFromSharedPreferences("expires.in") < now.getTimeInMillis()) {

			facebookParams.put("operationCode", WSRequestEnum.REGISTER_WITH_FACEBOOK);
			refreshUserToken(facebookParams, tokenCreationListener);

		} else {

			WSManagerAPI.INSTANCE.registerWithFacebook(facebookParams, new WSCompletionHandler() {

				@Override
				public void onRequestFinished(Object responseObject, WSError error) {

					if(error != null){

						if (error.getErrorCode() == VolleyErrorHandler.UNAUTHORIZED) {
							// The token we got is invalid, so we're going to clear user data.
							clearPrefs();
						}

						// Registration errors go to tokenCreationListener. There is no separate
						// registration listener.
						tokenCreationListener.onAppTokenCreationError(error);
					} else {
						
						RegistrationDAO registration = (RegistrationDAO) responseObject;
						
						String prevUserId = SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("app.user.id");
						
						boolean needsMigrate = false;
						
						// When the id the server returns differs from the stored "app.user.id",
						// the account is treated as another user and the login step clears and
						// refills the local database. The comparison is between strings and
						// ignores case.
						if(!prevUserId.equalsIgnoreCase(String.valueOf(registration.getId()))) {
							needsMigrate = true;
						}
						
						// EXECUTE SECOND REQUEST
						
						Log.d("xxx", "---- A2");
						// The id from registration becomes the stored user id only after login
						// succeeds.
						loginWithFacebook(needsMigrate, facebookParams, registration.getId(), tokenCreationListener);
					}				
				}
			});
		}		
	}
	
	/**
	 * Logs in with the id that comes from the facebook service
	 * @param needsMigrate
	 * @param facebookParams
	 * @param targetUserID
	 * @param tokenCreationListener
	 */
	public void loginWithFacebook(final boolean needsMigrate, final HashMap<String, Object> facebookParams, final int targetUserID, final AppTokenCreationListener tokenCreationListener) {

		// Login takes its id and token from the same map passed to registerWithFacebook.
		WSManagerAuthorizationAPI.INSTANCE.loginWithFacebook((String)facebookParams.get("facebookId"), (String)facebookParams.get("token"), new WSCompletionHandler() {

			@Override
			public void onRequestFinished( Object responseObject, WSError error) {

				if (error != null) {

					if (error.getErrorCode() == VolleyErrorHandler.UNAUTHORIZED) {
						// The token we got is invalid, so we're going to clear user data.
						clearPrefs();
					}

					tokenCreationListener.onAppTokenCreationError( error );

				} else {
					final AuthorizationAppToken userToken = (AuthorizationAppToken) responseObject;

					// Save information on local storage
					SharedPreferencesManager.INSTANCE.putValueInSharedPreferences((String)facebookParams.get("facebookId"), "facebook.id");
		        	// String.valueOf turns a missing first or last name into the text "null", so
		        	// the stored name never fails here.
		        	SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(String.valueOf(facebookParams.get("firstName"))+" "+String.valueOf(facebookParams.get("lastName")), "facebook.name");
		        	SharedPreferencesManager.INSTANCE.putValueInSharedPreferences((String)facebookParams.get("emailAddress"), "facebook.email");

		        	SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(userToken.getAccessToken(), "user.token");
					SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(userToken.getRefreshToken(), "refresh.token");
					// The server id replaces the anonymous user id, so a later registration with
					// the same account does not migrate again.
					SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(String.valueOf(targetUserID), "app.user.id");

					final int expiresIn = userToken.getExpiresIn();

					final Calendar newExpirationTime = Calendar.getInstance();
					// Same expiry arithmetic as in obtainUserToken: seconds from the server,
					// milliseconds stored.
					newExpirationTime.setTimeInMillis( newExpirationTime.getTimeInMillis() + ( expiresIn * 1000 ) );
					SharedPreferencesManager.INSTANCE.putValueInSharedPreferences( newExpirationTime.getTimeInMillis(), "expires.in" );
					
					Log.d("xxx", "---- A3");
					// The local database is cleared before migration so the new user's collections
					// and nuggets do not mix with the old ones. Success is reported by the
					// migration chain, not here.
					if(needsMigrate) {
						// WIPE IT ALL OUT
						DatabaseHelper.getInstance().clearDatabase();
						migrateToUserCollections(tokenCreationListener);
					} else {
						tokenCreationListener.onAppTokenCreationSuccess();
					}
				}
			}
		});
	}
		
	/**
	 * Fetches the current user's collections from the server and stores them in the local database,
	 * then continues with the user's nuggets.
	 * @param tokenCreationListener
	 */
	public void migrateToUserCollections(final AppTokenCreationListener tokenCreationListener) {
			
			// Needs the user token stored by the login step. On error the migration stops, and
			// tokenCreationListener gets the error after the database has already been cleared.
			WSManagerAPI.INSTANCE.fetchMyCollections( new WSCompletionHandler() {
	
				@Override
				public void onRequestFinished(Object responseObject, WSError error) {
	
					if(error != null){
						if (error.getErrorCode() == VolleyErrorHandler.UNAUTHORIZED) {
							// The token we got is invalid, so we're going to clear user data.
							clearPrefs();
						}
						
						tokenCreationListener.onAppTokenCreationError(error);
					} else {
						Log.d("xxx", "---- A4");
						List<CollectionDAO> collections = (List<CollectionDAO>) responseObject;
						
						DBCollectionsTask collectionsTask = new DBCollectionsTask();
						// The insert runs on a background task, and the nugget fetch starts right
						// away without waiting for it to finish.
						collectionsTask.execute(collections);
						
						migrateToUserNuggets(tokenCreationListener);
					}				
				}
			});
	}
			
	/**
	 * Fetches the current user's nuggets from the server and stores them in the local database,
	 * inserting any collection of those nuggets that is not stored yet.
	 * @param tokenCreationListener
	 */
	public void migrateToUserNuggets(final AppTokenCreationListener tokenCreationListener) {
		
		WSManagerAPI.INSTANCE.fetchMyNuggets( new WSCompletionHandler() {

			@Override
			public void onRequestFinished(Object responseObject, WSError error) {

				if(error != null){
					if (error.getErrorCode() == VolleyErrorHandler.UNAUTHORIZED) {
						// The token we got is invalid, so we're going to clear user data.
						clearPrefs();
					}
					
					tokenCreationListener.onAppTokenCreationError(error);
				} else {
					Log.d("xxx", "---- A5");
					List<NuggetDAO> nuggets = (List<NuggetDAO>) responseObject;
					
					DBNuggetsTask nuggetsTask = new DBNuggetsTask();
					// Nuggets are inserted in the background. Meanwhile the list of collections is
					// read on this thread, so it may not yet hold the ones inserted by the
					// collections task.
					nuggetsTask.execute(nuggets);
					
					List<CollectionDAO> allCollections = DatabaseHelper.getInstance().getAllCollections();
					
					// Each nugget whose collection id is not in that list gets its collection
					// inserted through a separate task with a one-element list. Every nugget must
					// carry a collection, since getNuggetCollection() is dereferenced here.
					for(NuggetDAO nuggetDAO : nuggets) {
						
						int nuggetCollectionId = nuggetDAO.getNuggetCollection().getId();
						boolean exists = false;
						
						for(CollectionDAO collectionDAO : allCollections) {
							
							if(collectionDAO.getId() == nuggetCollectionId) {
								exists = true;
								break;
							}
						}
						
						if(!exists) {
							
							List<CollectionDAO> collectionList = new LinkedList<CollectionDAO>();
							collectionList.add(nuggetDAO.getNuggetCollection());
							
							DBCollectionsInsertTask collectionsTask = new DBCollectionsInsertTask();
							collectionsTask.execute(collectionList);
						}
					}
					
					// Success is reported once the database tasks have been started, not once they
					// have finished.
					tokenCreationListener.onAppTokenCreationSuccess();
				}				
			}
		});
	}
	
	/**
	 * Each task gets a single list through execute, so params[0] is that whole list. onPreExecute
	 * and onPostExecute do nothing.
	 */
	class DBNuggetsTask extends AsyncTask<List<NuggetDAO>, Void, Void>
	{
		@Override
		protected void onPreExecute() {
	    } 

		@Override
	    protected Void doInBackground(List<NuggetDAO>... params) {
			
			DatabaseHelper.getInstance().insertMigratedNuggets(params[0], true);
	       
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    }
	}
	
	/**
	 * Used for the full list of the user's collections during migration.
	 */
	class DBCollectionsTask extends AsyncTask<List<CollectionDAO>, Void, Void>
	{
		@Override
		protected void onPreExecute() {
	    } 

		@Override
	    protected Void doInBackground(List<CollectionDAO>... params) {
			
			DatabaseHelper.getInstance().insertMigratedCollections(params[0]);
	       
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    }
	}
	
	/**
	 * Used for collections that appear only through a nugget. It calls insertCollections, not
	 * insertMigratedCollections.
	 */
	class DBCollectionsInsertTask extends AsyncTask<List<CollectionDAO>, Void, Void>
	{
		@Override
		protected void onPreExecute() {
	    } 

		@Override
	    protected Void doInBackground(List<CollectionDAO>... params) {
			
			DatabaseHelper.getInstance().insertCollections(params[0]);
	       
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    }
	}
			
	/**
	 * Registers a new user on the web service with the information obtained from twitter
	 * @param twitterParams
	 * @param tokenCreationListener
	 */
	public void registerWithTwitter(final HashMap<String, Object> twitterParams, final AppTokenCreationListener tokenCreationListener) {

		// First we'll check if we need the authorization token
		Calendar now = Calendar.getInstance();

		if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token") == null) {

			// As with Facebook, the caller's map gets the request code and is passed on whole. It
			// must hold "twitterId", "token", "twitterName" and "profileImageUrl" for
			// loginWithTwitter.
			twitterParams.put("operationCode", WSRequestEnum.REGISTER_WITH_TWITTER);

			createAuthorizationToken(twitterParams, tokenCreationListener);

		} else if (SharedPreferencesManager.INSTANCE.getLongValueFromSharedPreferences("expires.in") < now.getTimeInMillis()) {

			twitterParams.put("operationCode", WSRequestEnum.REGISTER_WITH_TWITTER);
			refreshUserToken(twitterParams, tokenCreationListener);

		} else {

			WSManagerAPI.INSTANCE.registerWithTwitter(twitterParams, new WSCompletionHandler() {

				@Override
				public void onRequestFinished(Object responseObject, WSError error) {

					if(error != null){

						if (error.getErrorCode() == VolleyErrorHandler.UNAUTHORIZED) {
							// The token we got is invalid, so we're going to clear user data.
							clearPrefs();
						}

						tokenCreationListener.onAppTokenCreationError(error);
					} else {

						RegistrationDAO registration = (RegistrationDAO) responseObject;

						String prevUserId = SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("app.user.id");

						boolean needsMigrate = false;

						// Same migration test as for Facebook: a different server id means another
						// user.
						if(!prevUserId.equalsIgnoreCase(String.valueOf(registration.getId()))) {
							needsMigrate = true;
						}

						loginWithTwitter(needsMigrate, twitterParams, registration.getId(), tokenCreationListener);
					}				
				}
			});
		}		
	}
	
	/**
	 * Logs in with the id that comes from the twitter service
	 * @param needsMigrate
	 * @param twitterParams
	 * @param targetUserID
	 * @param tokenCreationListener
	 */
	public void loginWithTwitter(final boolean needsMigrate, final HashMap<String, Object> twitterParams, final int targetUserID, final AppTokenCreationListener tokenCreationListener) {

		WSManagerAuthorizationAPI.INSTANCE.loginWithTwitter((String)twitterParams.get("twitterId"), (String)twitterParams.get("token"), new WSCompletionHandler() {

			@Override
			public void onRequestFinished( Object responseObject, WSError error) {

				if (error != null) {

					if (error.getErrorCode() == VolleyErrorHandler.UNAUTHORIZED) {
						// The token we got is invalid, so we're going to clear user data.
						clearPrefs();
					}

					tokenCreationListener.onAppTokenCreationError( error );

				} else {
					final AuthorizationAppToken userToken = (AuthorizationAppToken) responseObject;

					// Save information on local storage
					SharedPreferencesManager.INSTANCE.putValueInSharedPreferences((String)twitterParams.get("twitterId"), "twitter.id");
		        	// Unlike the Facebook and LinkedIn paths, the name is stored as given, with no
		        	// first and last name to join.
		        	SharedPreferencesManager.INSTANCE.putValueInSharedPreferences((String)twitterParams.get("twitterName"), "twitter.name");
		        	SharedPreferencesManager.INSTANCE.putValueInSharedPreferences((String)twitterParams.get("profileImageUrl"), "twitter.pic");

					SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(userToken.getAccessToken(), "user.token");
					SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(userToken.getRefreshToken(), "refresh.token");
					SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(String.valueOf(targetUserID), "app.user.id");

					final int expiresIn = userToken.getExpiresIn();

					final Calendar newExpirationTime = Calendar.getInstance();
					newExpirationTime.setTimeInMillis( newExpirationTime.getTimeInMillis() + ( expiresIn * 1000 ) );
					SharedPreferencesManager.INSTANCE.putValueInSharedPreferences( newExpirationTime.getTimeInMillis(), "expires.in" );

					// Same clear-then-migrate order as in the Facebook login.
					if(needsMigrate) {
						// WIPE IT ALL OUT
						DatabaseHelper.getInstance().clearDatabase();
						migrateToUserCollections(tokenCreationListener);
					} else {
						tokenCreationListener.onAppTokenCreationSuccess();
					}
				}
			}
		});
	}
	
	/**
	 * Registers a new user on the web service with the information obtained from linkedIn
	 * @param linkedInParams
	 * @param tokenCreationListener
	 */
	public void registerWithLinkedIn(final HashMap<String, Object> linkedInParams, final AppTokenCreationListener tokenCreationListener) {

		// First we'll check if we need the authorization token
		Calendar now = Calendar.getInstance();

		if (SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("user.token") == null) {

			// The caller's map must hold "linkedInId", "token", the names, "emailAddress" and
			// "profileImageUrl" for loginWithLinkedIn.
			linkedInParams.put("operationCode", WSRequestEnum.REGISTER_WITH_LINKEDIN);

			createAuthorizationToken(linkedInParams, tokenCreationListener);

		} else if (SharedPreferencesManager.INSTANCE.getLongValueFromSharedPreferences("expires.in") < now.getTimeInMillis()) {

			linkedInParams.put("operationCode", WSRequestEnum.REGISTER_WITH_LINKEDIN);
			refreshUserToken(linkedInParams, tokenCreationListener);

		} else {

			WSManagerAPI.INSTANCE.registerWithLinkedIn(linkedInParams, new WSCompletionHandler() {

				@Override
				public void onRequestFinished(Object responseObject, WSError error) {

					if(error != null){

						if (error.getErrorCode() == VolleyErrorHandler.UNAUTHORIZED) {
							// The token we got is invalid, so we're going to clear user data.
							clearPrefs();
						}

						tokenCreationListener.onAppTokenCreationError(error);
					} else {

						RegistrationDAO registration = (RegistrationDAO) responseObject;

						String prevUserId = SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("app.user.id");

						boolean needsMigrate = false;

						// Same migration test as for Facebook and Twitter.
						if(!prevUserId.equalsIgnoreCase(String.valueOf(registration.getId()))) {
							needsMigrate = true;
						}

						loginWithLinkedIn(needsMigrate, linkedInParams, registration.getId(), tokenCreationListener);
					}				
				}
			});
		}		
	}
	
	/**
	 * Logs in with the id that comes from the linkedIn service
	 * @param needsMigrate
	 * @param linkedInParams
	 * @param targetUserID
	 * @param tokenCreationListener
	 */
	public void loginWithLinkedIn(final boolean needsMigrate, final HashMap<String, Object> linkedInParams, final int targetUserID, final AppTokenCreationListener tokenCreationListener) {

		WSManagerAuthorizationAPI.INSTANCE.loginWithLinkedIn((String)linkedInParams.get("linkedInId"), (String)linkedInParams.get("token"), new WSCompletionHandler() {

			@Override
			public void onRequestFinished( Object responseObject, WSError error) {

				if (error != null) {

					if (error.getErrorCode() == VolleyErrorHandler.UNAUTHORIZED) {
						// The token we got is invalid, so we're going to clear user data.
						clearPrefs();
					}

					tokenCreationListener.onAppTokenCreationError( error );

				} else {
					final AuthorizationAppToken userToken = (AuthorizationAppToken) responseObject;

					// Save information on local storage
					SharedPreferencesManager.INSTANCE.putValueInSharedPreferences((String)linkedInParams.get("linkedInId"), "linkedin.id");
		        	// As in the Facebook path, a missing name part is stored as the text "null".
		        	SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(String.valueOf(linkedInParams.get("firstName"))+" "+String.valueOf(linkedInParams.get("lastName")), "linkedin.name");
		        	SharedPreferencesManager.INSTANCE.putValueInSharedPreferences((String)linkedInParams.get("emailAddress"), "linkedin.email");
		        	SharedPreferencesManager.INSTANCE.putValueInSharedPreferences((String)linkedInParams.get("profileImageUrl"), "linkedin.pic");

					SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(userToken.getAccessToken(), "user.token");
					SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(userToken.getRefreshToken(), "refresh.token");
					SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(String.valueOf(targetUserID), "app.user.id");

					final int expiresIn = userToken.getExpiresIn();

					final Calendar newExpirationTime = Calendar.getInstance();
					newExpirationTime.setTimeInMillis( newExpirationTime.getTimeInMillis() + ( expiresIn * 1000 ) );
					SharedPreferencesManager.INSTANCE.putValueInSharedPreferences( newExpirationTime.getTimeInMillis(), "expires.in" );

					// Clear first, then migrate. Success reaches the listener only at the end of
					// migrateToUserNuggets.
					if(needsMigrate) {
						// WIPE IT ALL OUT
						DatabaseHelper.getInstance().clearDatabase();
						migrateToUserCollections(tokenCreationListener);
					} else {
						tokenCreationListener.onAppTokenCreationSuccess();
					}
				}
			}
		});
	}

	// Clears all stored data, keeping only the selected navigation drawer position.
	private void clearPrefs() {

		// The drawer position is read before clear(), because clear() removes it along with the
		// tokens.
		int navigationPos = SharedPreferencesManager.INSTANCE.getIntValueFromSharedPreferences( "selected_navigation_drawer_position" );

		SharedPreferencesManager.INSTANCE.clear();
		
		// The database is cleared too, so no stored rows outlive the tokens.
		DatabaseHelper.getInstance().clearDatabase();
		
		// It is written back after the clear, so the drawer keeps its position after a 401 or an
		// account change.
		SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(navigationPos, "selected_navigation_drawer_position");
	}

}
