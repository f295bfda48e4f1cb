/*
 * Turns the result of reading a PIN-protected refresh token into repository state: on success the
 * read token becomes the repository's current token before the handler is told, and on failure the
 * exception goes straight to the handler.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.ReadRefreshTokenHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ReadTokenHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenResponse;

final class ReadRefreshTokenCallback implements ReadRefreshTokenHandler {

    final TokenRepository repository;
    final ReadTokenHandler readTokenHandler;

    ReadRefreshTokenCallback(final TokenRepository repository, final ReadTokenHandler readTokenHandler) {
        this.repository = repository;
        this.readTokenHandler = readTokenHandler;
    }

    @Override
    public void readSuccess(final String refreshToken) {
        // Only the refresh token is filled in, with type, access token and ID token null and
        // expiry 0, so the access token stays null until refreshToken replaces the whole object.
        this.repository.accessToken = new TokenResponse(null, null, refreshToken, 0, null);
        this.readTokenHandler.readSuccess();
    }

    @Override
    public void readException(final Exception exception) {
        this.readTokenHandler.readException(exception);
    }
}
