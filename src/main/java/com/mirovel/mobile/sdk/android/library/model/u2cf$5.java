package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.InitAuthorizationHandler;

/**
 * Result of the client config fetch made by fetchClientConfig.
 */
final class u2cf$5 implements com.mirovel.mobile.sdk.android.library.handlers.ClientConfigHandler {
    final InitAuthorizationHandler initAuthorizationHandler;
    final String[] scopes;
    final MirovelAuthorizationHandler authorizationHandler;
    final AuthorizationFlow parent;

    u2cf$5(AuthorizationFlow AuthorizationFlow, InitAuthorizationHandler initHandler, String[] strArr, MirovelAuthorizationHandler mirovelAuthorizationHandler) {
        this.parent = AuthorizationFlow;
        this.initAuthorizationHandler = initHandler;
        this.scopes = strArr;
        this.authorizationHandler = mirovelAuthorizationHandler;
    }

    public final void clientConfigSuccess() {
        // Generates a new state and hands the authorization request to the init handler.
        AuthorizationFlow.startAuthorization(this.parent, this.initAuthorizationHandler, this.scopes);
    }

    public final void clientConfigError() {
        // No authorization request is made after a config failure.
        this.authorizationHandler.authorizationClientConfigFailed();
    }
}
