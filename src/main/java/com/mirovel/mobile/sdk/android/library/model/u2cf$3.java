package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;

/**
 * Ends authorization once the PIN storage result arrives.
 */
final class u2cf$3 implements com.mirovel.mobile.sdk.android.library.handlers.u2c8 {
    final com.mirovel.mobile.sdk.android.library.model.u2cf parent;
    final MirovelAuthorizationHandler authorizationHandler;

    u2cf$3(com.mirovel.mobile.sdk.android.library.model.u2cf u2cf, MirovelAuthorizationHandler mirovelAuthorizationHandler) {
        this.parent = u2cf;
        this.authorizationHandler = mirovelAuthorizationHandler;
    }

    public final void storageSuccess() {
        this.authorizationHandler.authorizationSuccess();
    }

    public final void storageError() {
        // A storage failure is reported as a general authorization error.
        this.authorizationHandler.authorizationError();
    }
}
