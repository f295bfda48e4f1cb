package com.mirovel.mobile.sdk.android.library.model;

/**
 * Result of the client config fetch started by handlePinCheck.
 */
final class u2cf$6 implements com.mirovel.mobile.sdk.android.library.handlers.ClientConfigHandler {
    final AuthorizationFlow parent;
    final com.mirovel.mobile.sdk.android.library.handlers.PinChangeHandler handler;

    u2cf$6(AuthorizationFlow parent, com.mirovel.mobile.sdk.android.library.handlers.PinChangeHandler handler) {
        this.parent = parent;
        this.handler = handler;
    }

    public final void clientConfigSuccess() {
        AuthorizationFlow.requestCurrentPinForChange(parent, handler);
    }

    public final void clientConfigError() {
        handler.authorizationClientConfigFailed();
    }
}
