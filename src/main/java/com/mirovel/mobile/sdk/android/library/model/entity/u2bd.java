package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * An OCRA challenge. time may be absent, and OcraHelper then takes the current time step.
 */
public final class u2bd {

    @SerializedName("identifier")
    private String identifier;
    @SerializedName("question")
    private String question;
    @SerializedName("time")
    private Long time;

    public String ˊ() {
        return identifier;
    }

    public String ˋ() {
        return question;
    }

    public Long ˎ() {
        return time;
    }
}
