package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of reading the stored refresh token.
 */
public interface ReadRefreshTokenHandler {

    void readSuccess(String refreshToken);

    void readException(Exception exception);
}
