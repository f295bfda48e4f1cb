package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The client config the server gives: the rules a new PIN must keep.
 */
public final class ClientConfig {

    @SerializedName("pin_min_length")
    private int pinMinLength;
    @SerializedName("pin_max_length")
    private int pinMaxLength;

    public int getPinMinLength() {
        return pinMinLength;
    }

    public int getPinMaxLength() {
        return pinMaxLength;
    }
}
