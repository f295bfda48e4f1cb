package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelTokenRequestHandler;

/**
 * Result of refreshing the token read with the PIN. A PIN change goes on to ask the new PIN; a
 * sign-in stores the new token under the same PIN and succeeds.
 */
final class u2cf$9 implements MirovelTokenRequestHandler {
    final u2cf parent;
    final MirovelAuthorizationHandler authorizationHandler;
    final boolean isChangePinRequest;
    final char[] pin;
    final MirovelAuthorizationHandler resultHandler;

    u2cf$9(u2cf parent, MirovelAuthorizationHandler authorizationHandler, boolean isChangePinRequest, char[] pin,
            MirovelAuthorizationHandler resultHandler) {
        this.parent = parent;
        this.authorizationHandler = authorizationHandler;
        this.isChangePinRequest = isChangePinRequest;
        this.pin = pin;
        this.resultHandler = resultHandler;
    }

    public final void requestSuccess() {
        if (isChangePinRequest) {
            // The new PIN is stored through the flow's handler, so the change ends in this one.
            parent.authorizationHandler = resultHandler;
            u2cf.requestNewPin(parent);
            return;
        }
        u2cf.storePinQuietly(parent, pin);
        resultHandler.authorizationSuccess();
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
