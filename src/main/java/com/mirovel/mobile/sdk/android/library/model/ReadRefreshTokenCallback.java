package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.con;
import com.mirovel.mobile.sdk.android.library.handlers.u1fbe;
import com.mirovel.mobile.sdk.android.library.model.entity.if_;

final class ReadRefreshTokenCallback implements con {

    final TokenRepository repository;
    final u1fbe readTokenHandler;

    ReadRefreshTokenCallback(final TokenRepository repository, final u1fbe readTokenHandler) {
        this.repository = repository;
        this.readTokenHandler = readTokenHandler;
    }

    @Override
    public void readSuccess(final String refreshToken) {
        this.repository.accessToken = new if_(null, null, refreshToken, 0, null);
        this.readTokenHandler.readSuccess();
    }

    @Override
    public void readException(final Exception exception) {
        this.readTokenHandler.readException(exception);
    }
}
