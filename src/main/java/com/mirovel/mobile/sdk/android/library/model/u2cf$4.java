package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.InitAuthorizationHandler;

/**
 * Callback for client registration started from authorize or resetPinAndRegister.
 */
final class u2cf$4 implements com.mirovel.mobile.sdk.android.library.handlers.ClientRegistrationHandler {
    final String[] scopes;
    final MirovelAuthorizationHandler authorizationHandler;
    final InitAuthorizationHandler initAuthorizationHandler;
    final AuthorizationFlow parent;

    u2cf$4(AuthorizationFlow parent, String[] scopes, MirovelAuthorizationHandler authorizationHandler, InitAuthorizationHandler initAuthorizationHandler) {
        this.parent = parent;
        this.scopes = scopes;
        this.authorizationHandler = authorizationHandler;
        this.initAuthorizationHandler = initAuthorizationHandler;
    }

    @Override
    public final void registrationSuccess() {
        // Restarts authorize from the top with the same arguments, so every check is evaluated
        // again.
        parent.authorize(scopes, authorizationHandler, initAuthorizationHandler);
    }

    @Override
    public final void registrationError() {
        // Any registration failure reaches the caller as this error.
        authorizationHandler.authorizationErrorClientRegistrationFailed();
    }
}
