package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCurrentPinDialog;

/**
 * Result of the current-PIN dialog: the PIN reads the stored token, a forgotten PIN starts over
 * with a new registration.
 */
final class u2cf$7 implements MirovelCurrentPinDialog.CurrentPinHandler {
    final u2cf parent;
    final MirovelAuthorizationHandler authorizationHandler;
    final boolean isChangePinRequest;

    u2cf$7(u2cf parent, MirovelAuthorizationHandler authorizationHandler, boolean isChangePinRequest) {
        this.parent = parent;
        this.authorizationHandler = authorizationHandler;
        this.isChangePinRequest = isChangePinRequest;
    }

    @Override
    public final void pinEntered(char[] pin) {
        u2cf.readWithPin(parent, pin, authorizationHandler, isChangePinRequest);
    }

    @Override
    public final void pinForgotten() {
        u2cf.resetPinAndRegister(parent);
    }
}
