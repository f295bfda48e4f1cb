package com.mirovel.mobile.sdk.android.library.model.entity;

/**
 * The answer to an OCRA challenge, sent as form fields.
 */
public final class u37a {

    private final String identifier;
    private final String response;
    private final String deviceName;
    private final String deviceId;

    public u37a(String identifier, String response, String deviceName, String deviceId) {
        this.identifier = identifier;
        this.response = response;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getResponse() {
        return response;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
