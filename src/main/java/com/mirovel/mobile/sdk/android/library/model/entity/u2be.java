package com.mirovel.mobile.sdk.android.library.model.entity;

import com.nimbusds.jose.jwk.JWKSet;

/**
 * Maps a registration answer, or a fresh JWK set, to the stored client.
 */
public final class u2be {

    public static u1fbe fromRegistration(u2ce registration) {
        return new u1fbe(registration.getClientId(), registration.getJwks());
    }

    public static u1fbe withJwkSet(u1fbe client, JWKSet jwkSet) {
        return new u1fbe(client.getClientId(), jwkSet.toString());
    }
}
