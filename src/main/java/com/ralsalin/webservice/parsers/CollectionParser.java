/*
 * Turns JSON array text into lists of model objects. org.json splits the array, then each element
 * is re-serialised and handed to Gson, so the list keeps the array's order and an empty array
 * gives an empty list.
 */
package com.ralsalin.webservice.parsers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralsalin.webservice.model.CollectionDAO;
import com.ralsalin.webservice.model.MessageDAO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CollectionParser {
    public static List<CollectionDAO> parseCollectionsJsonString(final String response) throws JSONException {
        List<CollectionDAO> collectionDAOs = new ArrayList<CollectionDAO>();
        JSONArray jsonArray = new JSONArray(response);
        for (int i = 0; i < jsonArray.length(); i++) {
            Gson gson = new Gson();
            // getJSONObject throws JSONException if this element is not an object, which aborts
            // the whole parse. A value Gson cannot convert, such as text in an int field, throws
            // Gson's unchecked JsonSyntaxException instead.
            String s = String.valueOf(jsonArray.getJSONObject(i));
            CollectionDAO collectionDAO = gson.fromJson(s,
                    new TypeToken<CollectionDAO>() {
                    }.getType());
            collectionDAOs.add(collectionDAO);
        }
        return collectionDAOs;
    }

    public static List<MessageDAO> parseMessagesJsonString(final String response) throws JSONException {
        List<MessageDAO> messageDAOs = new ArrayList<MessageDAO>();
        JSONArray jsonArray = new JSONArray(response);
        for (int i = 0; i < jsonArray.length(); i++) {
            Gson gson = new Gson();
            String s = String.valueOf(jsonArray.getJSONObject(i));
            MessageDAO messageDAO = gson.fromJson(s,
                    new TypeToken<MessageDAO>() {
                    }.getType());
            messageDAOs.add(messageDAO);
        }
        return messageDAOs;
    }
}
