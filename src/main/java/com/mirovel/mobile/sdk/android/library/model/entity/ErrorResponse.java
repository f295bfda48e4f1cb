/*
 * Gson reads the value from the JSON error key, and it is null when that key is absent.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * An OAuth 2 error response.
 */
public final class ErrorResponse {

    @SerializedName("error")
    private String error;

    public String getError() {
        return error;
    }
}
