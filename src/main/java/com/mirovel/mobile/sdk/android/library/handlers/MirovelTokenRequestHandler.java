package com.mirovel.mobile.sdk.android.library.handlers;

public interface MirovelTokenRequestHandler {

    void requestSuccess();

    void requestError();

    void requestErrorInvalidRequest();

    /**
     * pinAttemptsLeft is the most PIN failures allowed less those already counted.
     */
    void requestErrorInvalidGrant(int pinAttemptsLeft);

    void requestErrorUnauthorizedClient();

    void requestErrorInvalidScope();

    void requestErrorInvalidGrantType();

    void requestErrorNotAuthenticated();
}
