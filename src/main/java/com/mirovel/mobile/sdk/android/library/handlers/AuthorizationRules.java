package com.mirovel.mobile.sdk.android.library.handlers;

import com.mirovel.mobile.sdk.android.library.model.entity.ClientConfig;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;

/**
 * Joins scopes for a request, and checks a new PIN against the rules of the client config.
 */
public final class AuthorizationRules {

    private final ClientConfig clientConfig;

    public AuthorizationRules(ClientConfig clientConfig) {
        this.clientConfig = clientConfig;
    }

    /**
     * One space between scopes, as OAuth 2 writes a scope list.
     */
    public static String joinScopes(String[] scopes) {
        return String.join(" ", scopes);
    }

    /**
     * A refused PIN tells the dialog the rule it breaks.
     */
    public boolean isPinAllowed(char[] pin, MirovelCreatePinDialog createPinDialog) {
        if (pin.length < clientConfig.getPinMinLength()) {
            createPinDialog.pinTooShort(clientConfig.getPinMinLength());
            return false;
        }
        if (pin.length > clientConfig.getPinMaxLength()) {
            createPinDialog.pinTooLong(clientConfig.getPinMaxLength());
            return false;
        }
        return true;
    }
}
