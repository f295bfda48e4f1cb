package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of checking a signed token.
 */
public interface JwsValidationHandler {

    void onSuccess();

    void onFailure();
}
