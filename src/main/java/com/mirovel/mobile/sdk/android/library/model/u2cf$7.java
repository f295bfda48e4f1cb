package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCurrentPinDialog;

/**
 * Result of the current-PIN dialog: the PIN reads the stored token, a forgotten PIN starts over
 * with a new registration.
 */
final class u2cf$7 implements MirovelCurrentPinDialog.CurrentPinHandler {
    final AuthorizationFlow parent;
    final MirovelAuthorizationHandler authorizationHandler;
    final boolean isChangePinRequest;

    u2cf$7(AuthorizationFlow parent, MirovelAuthorizationHandler authorizationHandler, boolean isChangePinRequest) {
        this.parent = parent;
        this.authorizationHandler = authorizationHandler;
        this.isChangePinRequest = isChangePinRequest;
    }

    @Override
    public final void pinEntered(char[] pin) {
        AuthorizationFlow.readWithPin(parent, pin, authorizationHandler, isChangePinRequest);
    }

    @Override
    public final void pinForgotten() {
        AuthorizationFlow.resetPinAndRegister(parent);
    }
}
