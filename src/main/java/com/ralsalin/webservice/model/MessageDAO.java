/*
 * Read-only holder for one message's numeric id and text, filled by Gson from the "id" and
 * "message" keys.
 */
package com.ralsalin.webservice.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model of one splash message.
 */
public class MessageDAO implements Serializable {
    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("message")
    private String message;

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }
}
