package com.mirovel.mobile.sdk.android.library.model;

/**
 * Result of the client config fetch started by handlePinCheck.
 */
final class u2cf$6 implements com.mirovel.mobile.sdk.android.library.handlers.u2cb {
    final u2cf parent;
    final com.mirovel.mobile.sdk.android.library.handlers.u2cf handler;

    u2cf$6(u2cf parent, com.mirovel.mobile.sdk.android.library.handlers.u2cf handler) {
        this.parent = parent;
        this.handler = handler;
    }

    public final void clientConfigSuccess() {
        u2cf.requestCurrentPinForChange(parent, handler);
    }

    public final void clientConfigError() {
        handler.authorizationClientConfigFailed();
    }
}
