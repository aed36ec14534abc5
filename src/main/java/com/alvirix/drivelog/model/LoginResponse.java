/*
 * Parses a login reply; hasError is true whenever "error" holds a non-null value, even if a token
 * also arrived.
 */
package com.alvirix.drivelog.model;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {

    @SerializedName("error")
    private String error;

    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }

    public boolean hasError() {
        return (error != null);
    }

    public String getError() {
        return error;
    }
}
