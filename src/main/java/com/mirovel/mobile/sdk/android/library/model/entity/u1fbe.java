package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The stored client: its id and its JWK set, as JSON text.
 */
public final class u1fbe {

    @SerializedName("client_id")
    private final String clientId;
    @SerializedName("jwks")
    private final String jwks;

    public u1fbe(String clientId, String jwks) {
        this.clientId = clientId;
        this.jwks = jwks;
    }

    public String getClientId() {
        return clientId;
    }

    public String getJwks() {
        return jwks;
    }
}
