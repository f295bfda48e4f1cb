/*
 * Immutable pair, built directly from stored values or filled by Gson from client_id and
 * client_secret. ClientRegistration extends it, so a registration answer can be kept as the
 * current client.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The client's credentials.
 */
public class ClientCredentials {

    @SerializedName("client_id")
    private final String clientId;
    @SerializedName("client_secret")
    private final String clientSecret;

    public ClientCredentials(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public final String getClientId() {
        return clientId;
    }

    public final String getClientSecret() {
        return clientSecret;
    }
}
