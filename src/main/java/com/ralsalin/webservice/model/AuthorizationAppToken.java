/*
 * Read-only holder for the access token, refresh token and lifetime that Gson fills from a token
 * reply.
 */
package com.ralsalin.webservice.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model of an OAuth token response; expiresIn is in seconds.
 */
public class AuthorizationAppToken implements Serializable {
    @Expose
    @SerializedName("access_token")
    private String accessToken;

    @Expose
    @SerializedName("refresh_token")
    private String refreshToken;

    /**
     * A reply without this key leaves 0.
     */
    @Expose
    @SerializedName("expires_in")
    private int expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }
}
