package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of registering the client.
 */
public interface ClientRegistrationHandler {

    void registrationSuccess();

    void registrationError();
}
