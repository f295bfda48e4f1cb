/*
 * Immutable holder whose four values ClientManager passes one by one to the form POST. The wire
 * names identifier, response, device_name and device_id come from that request's Field
 * annotations, not from this class.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

/**
 * The answer to an OCRA challenge, sent as form fields.
 */
public final class OcraResponse {

    private final String identifier;
    private final String response;
    private final String deviceName;
    private final String deviceId;

    public OcraResponse(String identifier, String response, String deviceName, String deviceId) {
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
