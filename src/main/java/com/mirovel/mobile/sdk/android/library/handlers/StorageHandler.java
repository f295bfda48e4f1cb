package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of storing the tokens under a PIN.
 */
public interface StorageHandler {

    void storageSuccess();

    void storageError();
}
