package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of fetching the client config.
 */
public interface ClientConfigHandler {

    void clientConfigSuccess();

    void clientConfigError();
}
