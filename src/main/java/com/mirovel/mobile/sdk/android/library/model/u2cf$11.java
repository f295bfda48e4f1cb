package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelTokenRequestHandler;

/**
 * Result of exchanging the authorization code for tokens. Each error reaches the authorization
 * handler; u2cf$9 maps the errors of a refresh the same way.
 */
class u2cf$11 implements MirovelTokenRequestHandler {
    final AuthorizationFlow parent;
    final MirovelAuthorizationHandler authorizationHandler;

    u2cf$11(AuthorizationFlow parent, MirovelAuthorizationHandler authorizationHandler) {
        this.parent = parent;
        this.authorizationHandler = authorizationHandler;
    }

    public void requestSuccess() {
        AuthorizationFlow.completeAuthorization(parent);
    }

    public final void requestError() {
        authorizationHandler.authorizationError();
    }

    public final void requestErrorInvalidRequest() {
        authorizationHandler.authorizationErrorInvalidRequest();
    }

    public final void requestErrorInvalidGrant(int pinAttemptsLeft) {
        authorizationHandler.authorizationError();
    }

    public final void requestErrorUnauthorizedClient() {
        authorizationHandler.authorizationError();
    }

    public final void requestErrorInvalidScope() {
        authorizationHandler.authorizationErrorInvalidScope();
    }

    public final void requestErrorInvalidGrantType() {
        authorizationHandler.authorizationError();
    }

    public final void requestErrorNotAuthenticated() {
        authorizationHandler.authorizationError();
    }
}
