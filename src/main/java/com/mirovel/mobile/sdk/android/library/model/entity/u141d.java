package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A decrypted transaction: its id, the message shown to the user, the session id (hex) and its
 * options.
 */
public final class u141d {

    @SerializedName("id")
    private String id;
    @SerializedName("message")
    private String message;
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("options")
    private Options options;

    public String ˊ() {
        return id;
    }

    public String ˋ() {
        return message;
    }

    public String ˎ() {
        return sessionId;
    }

    public Options ˏ() {
        return options;
    }

    public static final class Options {

        @SerializedName("pin_required")
        private boolean pinRequired;
        @SerializedName("max_pin_attempts")
        private int maxPinAttempts;
        @SerializedName("notification_type")
        private String notificationType;

        public boolean ᐝ() {
            return pinRequired;
        }

        public int ˎ() {
            return maxPinAttempts;
        }

        public String ˏ() {
            return notificationType;
        }
    }
}
