package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * One step of the enrollment handshake: its identifier and, where given, the server's public key.
 */
public final class EnrollmentStep {

    @SerializedName("identifier")
    private String identifier;
    @SerializedName("public_key")
    private String publicKey;

    public String getIdentifier() {
        return identifier;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
