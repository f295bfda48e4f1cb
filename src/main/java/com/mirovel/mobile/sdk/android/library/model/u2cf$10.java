package com.mirovel.mobile.sdk.android.library.model;

/**
 * Storage callback that ignores both outcomes.
 */
final class u2cf$10 implements com.mirovel.mobile.sdk.android.library.handlers.StorageHandler {
    final com.mirovel.mobile.sdk.android.library.model.AuthorizationFlow parent;

    u2cf$10(com.mirovel.mobile.sdk.android.library.model.AuthorizationFlow AuthorizationFlow) {
        this.parent = AuthorizationFlow;
    }

    public final void storageSuccess() {}

    public final void storageError() {}
}
