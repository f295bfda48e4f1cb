package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;

/**
 * Result of refreshing the token read with the PIN. A PIN change goes on to ask the new PIN; a
 * sign-in stores the new token under the same PIN and succeeds. Errors go as after a code exchange.
 */
final class u2cf$9 extends u2cf$11 {
    final boolean isChangePinRequest;
    final char[] pin;
    final MirovelAuthorizationHandler resultHandler;

    u2cf$9(AuthorizationFlow parent, MirovelAuthorizationHandler authorizationHandler, boolean isChangePinRequest, char[] pin,
            MirovelAuthorizationHandler resultHandler) {
        super(parent, authorizationHandler);
        this.isChangePinRequest = isChangePinRequest;
        this.pin = pin;
        this.resultHandler = resultHandler;
    }

    @Override
    public final void requestSuccess() {
        if (isChangePinRequest) {
            // The new PIN is stored through the flow's handler, so the change ends in this one.
            parent.authorizationHandler = resultHandler;
            AuthorizationFlow.requestNewPin(parent);
            return;
        }
        AuthorizationFlow.storePinQuietly(parent, pin);
        resultHandler.authorizationSuccess();
    }
}
