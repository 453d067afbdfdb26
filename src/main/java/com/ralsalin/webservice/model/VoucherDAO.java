package com.ralsalin.webservice.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model of a voucher check result: a message and the collections the voucher unlocks.
 */
public class VoucherDAO implements Serializable {
    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("nuggetCollections")
    private CollectionDAO[] nuggetCollections;

    public String getMessage() {
        return message;
    }

    public CollectionDAO[] getNuggetCollections() {
        return nuggetCollections;
    }
}
