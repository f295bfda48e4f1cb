package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Receives the authorization URL, which the app opens.
 */
public interface InitAuthorizationHandler {

    void initAuthorization(String url);
}
