package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;

/**
 * Result of the create-PIN dialog: an acceptable PIN is stored, any other is asked again.
 */
final class u2cf$2 implements MirovelCreatePinDialog.CreatePinHandler {
    final AuthorizationFlow parent;

    u2cf$2(AuthorizationFlow parent) {
        this.parent = parent;
    }

    @Override
    public final void pinCreated(char[] pin) {
        if (AuthorizationFlow.isPinAcceptable(parent, pin)) {
            AuthorizationFlow.storePin(parent, pin, parent.authorizationHandler);
        } else {
            AuthorizationFlow.requestNewPin(parent);
        }
    }
}
