package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to a client registration: the credentials and the JWK set, as JSON text.
 */
public final class ClientRegistration extends ClientCredentials {

    @SerializedName("jwks")
    private final String jwks;

    public ClientRegistration(String clientId, String clientSecret, String jwks) {
        super(clientId, clientSecret);
        this.jwks = jwks;
    }

    public String getJwks() {
        return jwks;
    }
}
