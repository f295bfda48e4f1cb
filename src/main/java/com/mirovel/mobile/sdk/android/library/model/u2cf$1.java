package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.u2bd;
import com.mirovel.mobile.sdk.android.library.handlers.u2c9;

/**
 * Handles the validation result started in authorize.
 */
final class u2cf$1 implements u2c9 {
    final String[] scopes;
    final MirovelAuthorizationHandler authorizationHandler;
    final u2bd initAuthorizationHandler;
    final u2cf parent;

    u2cf$1(u2cf parent, String[] scopes, MirovelAuthorizationHandler authorizationHandler, u2bd initAuthorizationHandler) {
        this.parent = parent;
        this.scopes = scopes;
        this.authorizationHandler = authorizationHandler;
        this.initAuthorizationHandler = initAuthorizationHandler;
    }

    @Override
    public final void validationSuccess() {
        u2cf.fetchClientConfig(parent, scopes, authorizationHandler, initAuthorizationHandler);
    }

    @Override
    public final void validationError() {
        // Registration success calls authorize again, which re-runs the checks.
        u2cf.registerClient(parent, scopes, authorizationHandler, initAuthorizationHandler);
    }

    @Override
    public final void validationLoopDetected() {
        // Ends the flow with a registration failure; no retry follows.
        authorizationHandler.authorizationErrorClientRegistrationFailed();
    }
}
