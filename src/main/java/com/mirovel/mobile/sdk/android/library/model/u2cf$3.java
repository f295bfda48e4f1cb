package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;

/**
 * Ends authorization once the PIN storage result arrives.
 */
final class u2cf$3 implements com.mirovel.mobile.sdk.android.library.handlers.StorageHandler {
    final com.mirovel.mobile.sdk.android.library.model.AuthorizationFlow parent;
    final MirovelAuthorizationHandler authorizationHandler;

    u2cf$3(com.mirovel.mobile.sdk.android.library.model.AuthorizationFlow AuthorizationFlow, MirovelAuthorizationHandler mirovelAuthorizationHandler) {
        this.parent = AuthorizationFlow;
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
