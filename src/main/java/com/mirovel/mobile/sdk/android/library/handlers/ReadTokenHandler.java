package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of reading the stored refresh token into memory.
 */
public interface ReadTokenHandler {

    void readSuccess();

    void readException(Exception exception);
}
