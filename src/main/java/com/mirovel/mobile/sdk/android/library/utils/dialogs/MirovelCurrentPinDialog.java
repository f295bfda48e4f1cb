package com.mirovel.mobile.sdk.android.library.utils.dialogs;

/**
 * Supplied by the app: asks the user for the current PIN.
 */
public interface MirovelCurrentPinDialog {

  void getCurrentPin(CurrentPinHandler currentPinHandler);

  interface CurrentPinHandler {

    void pinEntered(char[] pin);

    void pinForgotten();
  }
}
