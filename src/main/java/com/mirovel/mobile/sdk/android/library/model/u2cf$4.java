package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.u2bd;

/**
 * Callback for client registration started from authorize or resetPinAndRegister.
 */
final class u2cf$4 implements com.mirovel.mobile.sdk.android.library.handlers.u141d {
    final String[] scopes;
    final MirovelAuthorizationHandler authorizationHandler;
    final u2bd initAuthorizationHandler;
    final u2cf parent;

    u2cf$4(u2cf parent, String[] scopes, MirovelAuthorizationHandler authorizationHandler, u2bd initAuthorizationHandler) {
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
