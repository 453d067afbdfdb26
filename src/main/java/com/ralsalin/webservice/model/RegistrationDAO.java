package com.ralsalin.webservice.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model of a user registration; id is the backend user id.
 */
public class RegistrationDAO implements Serializable {
    @Expose
    @SerializedName("id")
    private int id;

    public int getId() {
        return id;
    }
}
