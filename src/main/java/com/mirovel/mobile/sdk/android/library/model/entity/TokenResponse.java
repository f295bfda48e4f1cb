/*
 * An immutable token set, filled by Gson from the snake_case keys or built through the
 * constructor. A string key missing from the JSON leaves its field null, so idToken is null when
 * the server returns no id token.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * An OAuth 2 token response.
 */
public final class TokenResponse {

    @SerializedName("token_type")
    private final String tokenType;
    @SerializedName("access_token")
    private final String accessToken;
    @SerializedName("refresh_token")
    private final String refreshToken;
    /**
     * Under OAuth 2 this is a lifetime in seconds. Because it is an int, an absent expires_in
     * reads as zero.
     */
    @SerializedName("expires_in")
    private final int expiresIn;
    @SerializedName("id_token")
    private final String idToken;

    public TokenResponse(String tokenType, String accessToken, String refreshToken, int expiresIn, String idToken) {
        this.tokenType = tokenType;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
        this.idToken = idToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public String getIdToken() {
        return idToken;
    }
}
