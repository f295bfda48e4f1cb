package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of reading the stored refresh token into memory.
 */
public interface u1fbe {

    void readSuccess();

    void readException(Exception exception);
}
