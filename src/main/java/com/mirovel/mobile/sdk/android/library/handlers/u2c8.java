package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of storing the tokens under a PIN.
 */
public interface u2c8 {

    void storageSuccess();

    void storageError();
}
