package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * An OAuth 2 token response.
 */
public final class if_ {

    @SerializedName("token_type")
    private final String tokenType;
    @SerializedName("access_token")
    private final String accessToken;
    @SerializedName("refresh_token")
    private final String refreshToken;
    @SerializedName("expires_in")
    private final int expiresIn;
    @SerializedName("id_token")
    private final String idToken;

    public if_(String tokenType, String accessToken, String refreshToken, int expiresIn, String idToken) {
        this.tokenType = tokenType;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
        this.idToken = idToken;
    }

    public String ˊ() {
        return tokenType;
    }

    public String ˋ() {
        return accessToken;
    }

    public String ˎ() {
        return refreshToken;
    }

    public int ˏ() {
        return expiresIn;
    }

    public String ᐝ() {
        return idToken;
    }
}
