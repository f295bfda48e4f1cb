/*
 * Receives how an authorization ended: authorizationSuccess, or one of eight failures, of which
 * only authorizationException carries a cause.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface MirovelAuthorizationHandler {

    void authorizationSuccess();

    void authorizationError();

    void authorizationErrorClientRegistrationFailed();

    void authorizationClientConfigFailed();

    void authorizationErrorTooManyPinFailures();

    void authorizationErrorInvalidState();

    void authorizationErrorInvalidScope();

    void authorizationErrorInvalidRequest();

    void authorizationException(Exception exception);
}
