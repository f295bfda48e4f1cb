package com.mirovel.mobile.sdk.android.library.model.entity;

import com.nimbusds.jose.jwk.JWKSet;

/**
 * Maps a registration answer, or a fresh JWK set, to the stored client.
 */
public final class StoredClientMapper {

    public static StoredClient fromRegistration(ClientRegistration registration) {
        return new StoredClient(registration.getClientId(), registration.getJwks());
    }

    public static StoredClient withJwkSet(StoredClient client, JWKSet jwkSet) {
        return new StoredClient(client.getClientId(), jwkSet.toString());
    }
}
