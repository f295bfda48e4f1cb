package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of checking a signed token.
 */
public interface u2bc {

    void onSuccess();

    void onFailure();
}
