package com.mirovel.mobile.sdk.android.library.handlers;

public interface u2be {

    void requestSuccess();

    void requestError();
}
