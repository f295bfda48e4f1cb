package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The stored client: its id and its JWK set, as JSON text.
 */
public final class StoredClient {

    @SerializedName("client_id")
    private final String clientId;
    @SerializedName("jwks")
    private final String jwks;

    public StoredClient(String clientId, String jwks) {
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
