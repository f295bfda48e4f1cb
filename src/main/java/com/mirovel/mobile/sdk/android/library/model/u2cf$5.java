package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.u2bd;

/**
 * Result of the client config fetch made by fetchClientConfig.
 */
final class u2cf$5 implements com.mirovel.mobile.sdk.android.library.handlers.u2cb {
    final u2bd initAuthorizationHandler;
    final String[] scopes;
    final MirovelAuthorizationHandler authorizationHandler;
    final u2cf parent;

    u2cf$5(u2cf u2cf, u2bd initHandler, String[] strArr, MirovelAuthorizationHandler mirovelAuthorizationHandler) {
        this.parent = u2cf;
        this.initAuthorizationHandler = initHandler;
        this.scopes = strArr;
        this.authorizationHandler = mirovelAuthorizationHandler;
    }

    public final void clientConfigSuccess() {
        // Generates a new state and hands the authorization request to the init handler.
        u2cf.startAuthorization(this.parent, this.initAuthorizationHandler, this.scopes);
    }

    public final void clientConfigError() {
        // No authorization request is made after a config failure.
        this.authorizationHandler.authorizationClientConfigFailed();
    }
}
