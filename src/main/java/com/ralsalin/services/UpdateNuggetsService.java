/*
 * Every ten minutes, sends the favourite state of nuggets flagged dirty in the local database to
 * the web service, then fetches the server's messages. A Handler reposts mSendMessageRunnable, and
 * each run calls checkUnsavedData, whose requests report back through this class's listener
 * methods. On success the sent nuggets are marked clean, and the messages are merged into the
 * "splash.messages" preference, keeping each message's seen flag by id.
 */
package com.ralsalin.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.ralsalin.persistence.DatabaseHelper;
import com.ralsalin.utils.SharedPreferencesManager;
import com.ralsalin.webservice.callbacks.AppTokenCreationListener;
import com.ralsalin.webservice.callbacks.DirtyNuggetsActionListener;
import com.ralsalin.webservice.callbacks.GetMessagesListener;
import com.ralsalin.webservice.helpers.WSError;
import com.ralsalin.webservice.model.MessageDAO;
import com.ralsalin.webservice.model.NuggetDAO;
import com.ralsalin.webservice.model.WSNuggetManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateNuggetsService extends Service implements DirtyNuggetsActionListener, 
AppTokenCreationListener, GetMessagesListener{

	private static final String TAG = "UpdateNuggetsService";
	private static final int REFRESH_TIME = 1000 * 60 * 10;//10 min
	/**
	 * Holds the list sent by the latest checkUnsavedData, so that onDirtyNuggetsActionSuccess
	 * marks those same rows clean.
	 */
	private List<NuggetDAO> nuggetDAOs;
	
	private final Handler sendMessageHandler = new Handler();
	
	private final Runnable mSendMessageRunnable = new Runnable()
	{
	  public void run()
	  {
	    checkUnsavedData();
	    // The runnable reposts itself after each run, which keeps the loop going until onDestroy
	    // removes it.
	    sendMessageHandler.postDelayed(this, REFRESH_TIME);
	  }
	};
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
	  // Removing any pending run first stops repeated start commands from stacking several loops,
	  // and the first check comes one second later. START_STICKY asks the system to restart the
	  // service if it is killed.
	  sendMessageHandler.removeCallbacks(mSendMessageRunnable);
	  sendMessageHandler.postDelayed(mSendMessageRunnable, 1000);

	  return START_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
	  sendMessageHandler.removeCallbacks(mSendMessageRunnable);
	  super.onDestroy();
	}
	
	public void checkUnsavedData() {
		Log.d(TAG, "Running service nuggets");
		nuggetDAOs = DatabaseHelper.getInstance().getDirtyNuggets();
		if ( nuggetDAOs.size() > 0 ) {
			// For dirty nuggets 5 (a favourite) and 7, the body becomes { "userNuggetPreferences"
			// : [{ "nuggetId" : "5", "like" : "true" }, { "nuggetId" : "7", "like" : "false" }]},
			// with the ids sent as strings.
			String body = "{ \"userNuggetPreferences\" : [";
			boolean isFirst = true;
			for (NuggetDAO nuggetDAO : nuggetDAOs) {
				if( isFirst ) {
					body += String.format("{ \"nuggetId\" : \"%d\", \"like\" : \"%s\" }", nuggetDAO.getId(), nuggetDAO.isFav() ? "true" : "false");
					isFirst = false;
				} else {
					body += ", " + String.format("{ \"nuggetId\" : \"%d\", \"like\" : \"%s\" }", nuggetDAO.getId(), nuggetDAO.isFav() ? "true" : "false");
				}
			}
			body += "]}";
			WSNuggetManager.INSTANCE.updateDirtyNuggets(body, this, this);
		}
		// Messages are fetched on every run, whether or not any nugget was dirty.
		WSNuggetManager.INSTANCE.fetchMessages(this, this);
	}
	
	@Override
	public void onAppTokenCreationError(WSError error) {
		
	}

	@Override
	public void onAppTokenCreationSuccess() {
		
	}

	@Override
	public void onDirtyNuggetsActionError(WSError error) {
		
	}

	@Override
	public void onDirtyNuggetsActionSuccess() {
		DatabaseHelper.getInstance().updateDirty(nuggetDAOs);
	}

	@Override
	public void onGetMessagesError(WSError error) {
		
	}

	@Override
	public void onGetMessagesSuccess(List<MessageDAO> messageDAOs) {
		// The preference holds a JSON array of {message, seen, id} objects. A null value means
		// nothing has been stored yet, so every message starts with seen 0.
		String messages = SharedPreferencesManager.INSTANCE.getValueFromSharedPreferences("splash.messages");
		if (messages == null) {
			try {
				JSONArray jsonAllArray = new JSONArray();
				for (MessageDAO messageDAO : messageDAOs){
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("message", messageDAO.getMessage());
					jsonObj.put("seen", 0);
					jsonObj.put("id", messageDAO.getId());

					jsonAllArray.put(jsonObj);
				}
				SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(jsonAllArray.toString(), "splash.messages");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			try {
				JSONArray jsonAllArray = new JSONArray(messages);
				// The stored list is rebuilt from the server's list. For example, stored {id 1,
				// seen 1} and {id 2, seen 0}, with server ids 1 and 3, become {id 1, seen 1} and
				// {id 3, seen 0}. Id 2 is dropped, and each message's text comes from the server.
				JSONArray jsonArray = new JSONArray();
				for (MessageDAO messageDAO : messageDAOs){
					boolean found = false;
					JSONObject foundJson = null;
					for(int i=0; i< jsonAllArray.length(); i++){
						JSONObject jsonObj = jsonAllArray.getJSONObject(i);
						if (jsonObj.getInt("id") == messageDAO.getId()){
							found = true;
							foundJson = jsonObj;
							break;
						}
					}
					if(!found){
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("message", messageDAO.getMessage());
						jsonObj.put("seen", 0);
						jsonObj.put("id", messageDAO.getId());

						jsonArray.put(jsonObj);
					} else {
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("message", messageDAO.getMessage());
						jsonObj.put("seen", foundJson.getInt("seen"));
						jsonObj.put("id", messageDAO.getId());
						
						jsonArray.put(jsonObj);
					}
				}

				SharedPreferencesManager.INSTANCE.putValueInSharedPreferences(jsonArray.toString(), "splash.messages");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
