package com.mirovel.mobile.sdk.android.library.model;

/**
 * Storage callback that ignores both outcomes.
 */
final class u2cf$10 implements com.mirovel.mobile.sdk.android.library.handlers.u2c8 {
    final com.mirovel.mobile.sdk.android.library.model.u2cf parent;

    u2cf$10(com.mirovel.mobile.sdk.android.library.model.u2cf u2cf) {
        this.parent = u2cf;
    }

    public final void storageSuccess() {}

    public final void storageError() {}
}
