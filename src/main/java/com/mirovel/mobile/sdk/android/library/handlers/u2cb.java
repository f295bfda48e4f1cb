package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of fetching the client config.
 */
public interface u2cb {

    void clientConfigSuccess();

    void clientConfigError();
}
