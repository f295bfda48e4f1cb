package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Receives the result of a PIN change.
 */
public interface PinChangeHandler extends MirovelAuthorizationHandler {
}
