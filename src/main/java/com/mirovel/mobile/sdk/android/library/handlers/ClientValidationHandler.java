package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of validating the stored client credentials.
 */
public interface ClientValidationHandler {

    void validationSuccess();

    void validationError();

    void validationLoopDetected();
}
