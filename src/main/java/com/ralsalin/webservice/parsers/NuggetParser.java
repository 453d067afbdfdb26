/*
 * Parses JSON array text into NuggetDAO objects, one per element in array order. The JSONArray
 * constructor throws JSONException unless the text is an array, and getJSONObject throws it for
 * any element that is not an object.
 */
package com.ralsalin.webservice.parsers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralsalin.webservice.model.NuggetDAO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class NuggetParser {
    public static List<NuggetDAO> parseNuggetsJsonString(final String response) throws JSONException {
        List<NuggetDAO> nuggetDAOs = new ArrayList<NuggetDAO>();
        JSONArray jsonArray = new JSONArray(response);
        for (int i = 0; i < jsonArray.length(); i++) {
            Gson gson = new Gson();
            String s = String.valueOf(jsonArray.getJSONObject(i));
            NuggetDAO nuggetDAO = gson.fromJson(s,
                    new TypeToken<NuggetDAO>() {
                    }.getType());
            nuggetDAOs.add(nuggetDAO);
        }
        return nuggetDAOs;
    }
}
