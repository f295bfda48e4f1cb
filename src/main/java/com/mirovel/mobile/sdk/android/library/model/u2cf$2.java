package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;

/**
 * Result of the create-PIN dialog: an acceptable PIN is stored, any other is asked again.
 */
final class u2cf$2 implements MirovelCreatePinDialog.CreatePinHandler {
    final u2cf parent;

    u2cf$2(u2cf parent) {
        this.parent = parent;
    }

    @Override
    public final void pinCreated(char[] pin) {
        if (u2cf.isPinAcceptable(parent, pin)) {
            u2cf.storePin(parent, pin, parent.authorizationHandler);
        } else {
            u2cf.requestNewPin(parent);
        }
    }
}
