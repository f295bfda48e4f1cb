package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of registering the client.
 */
public interface u141d {

    void registrationSuccess();

    void registrationError();
}
