package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ReadTokenHandler;

/**
 * Result of reading with the entered PIN in readWithPin.
 */
final class u2cf$8 implements ReadTokenHandler {
    final char[] pin;
    final MirovelAuthorizationHandler authorizationHandler;
    final AuthorizationFlow parent;
    final boolean isChangePinRequest;

    u2cf$8(AuthorizationFlow AuthorizationFlow, char[] cArr, MirovelAuthorizationHandler mirovelAuthorizationHandler, boolean z) {
        this.parent = AuthorizationFlow;
        this.pin = cArr;
        this.authorizationHandler = mirovelAuthorizationHandler;
        this.isChangePinRequest = z;
    }

    public final void readSuccess() {
        // Passes on the same pin and change flag, so requestToken sees what the user entered.
        AuthorizationFlow.requestToken(this.parent, this.pin, this.authorizationHandler, this.isChangePinRequest);
    }

    public final void readException(Exception exception) {
        // The exception reaches the handler unchanged.
        this.authorizationHandler.authorizationException(exception);
    }
}
