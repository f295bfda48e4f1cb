package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * An OCRA challenge. time may be absent, and OcraHelper then takes the current time step.
 */
public final class OcraChallenge {

    @SerializedName("identifier")
    private String identifier;
    @SerializedName("question")
    private String question;
    @SerializedName("time")
    private Long time;

    public String getIdentifier() {
        return identifier;
    }

    public String getQuestion() {
        return question;
    }

    public Long getTime() {
        return time;
    }
}
