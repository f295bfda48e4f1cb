/*
 * Reports only whether a token revocation succeeded or failed.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface RevocationHandler {

    void requestSuccess();

    void requestError();
}
