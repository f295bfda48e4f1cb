/*
 * Gson fills the fields from the JSON keys named in each SerializedName, and there are no setters.
 * A key missing from the JSON leaves a null string or object, a false boolean or a zero int. The
 * options object is nested under its own key, so getOptions returns null when that key is absent.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A decrypted transaction: its id, the message shown to the user, the session id (hex) and its
 * options.
 */
public final class AuthenticationRequest {

    @SerializedName("id")
    private String id;
    @SerializedName("message")
    private String message;
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("options")
    private Options options;

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Options getOptions() {
        return options;
    }

    public static final class Options {

        /**
         * An absent pin_required reads as false.
         */
        @SerializedName("pin_required")
        private boolean pinRequired;
        /**
         * An absent max_pin_attempts reads as zero.
         */
        @SerializedName("max_pin_attempts")
        private int maxPinAttempts;
        @SerializedName("notification_type")
        private String notificationType;

        public boolean isPinRequired() {
            return pinRequired;
        }

        public int getMaxPinAttempts() {
            return maxPinAttempts;
        }

        public String getNotificationType() {
            return notificationType;
        }
    }
}
