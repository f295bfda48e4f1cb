/*
 * Immutable values for an authorization-code exchange, with no checks. It carries no
 * SerializedName names, so any wire names come from the code that sends it.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

/**
 * An authorization code to exchange for tokens.
 */
public final class TokenRequest {

    private final String grantType;
    private final String redirectUri;
    private final String code;

    public TokenRequest(String grantType, String redirectUri, String code) {
        this.grantType = grantType;
        this.redirectUri = redirectUri;
        this.code = code;
    }

    public String getGrantType() {
        return grantType;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getCode() {
        return code;
    }
}
