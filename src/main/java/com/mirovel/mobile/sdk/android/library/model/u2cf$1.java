package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.InitAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ClientValidationHandler;

/**
 * Handles the validation result started in authorize.
 */
final class u2cf$1 implements ClientValidationHandler {
    final String[] scopes;
    final MirovelAuthorizationHandler authorizationHandler;
    final InitAuthorizationHandler initAuthorizationHandler;
    final AuthorizationFlow parent;

    u2cf$1(AuthorizationFlow parent, String[] scopes, MirovelAuthorizationHandler authorizationHandler, InitAuthorizationHandler initAuthorizationHandler) {
        this.parent = parent;
        this.scopes = scopes;
        this.authorizationHandler = authorizationHandler;
        this.initAuthorizationHandler = initAuthorizationHandler;
    }

    @Override
    public final void validationSuccess() {
        AuthorizationFlow.fetchClientConfig(parent, scopes, authorizationHandler, initAuthorizationHandler);
    }

    @Override
    public final void validationError() {
        // Registration success calls authorize again, which re-runs the checks.
        AuthorizationFlow.registerClient(parent, scopes, authorizationHandler, initAuthorizationHandler);
    }

    @Override
    public final void validationLoopDetected() {
        // Ends the flow with a registration failure; no retry follows.
        authorizationHandler.authorizationErrorClientRegistrationFailed();
    }
}
