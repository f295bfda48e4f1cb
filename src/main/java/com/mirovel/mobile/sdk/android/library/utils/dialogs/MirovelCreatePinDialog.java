package com.mirovel.mobile.sdk.android.library.utils.dialogs;

/**
 * Supplied by the app: asks the user for a new PIN, and shows the rule that a refused one breaks.
 */
public interface MirovelCreatePinDialog {

  void createPin(CreatePinHandler createPinHandler);

  void pinTooShort(int minLength);

  void pinTooLong(int maxLength);

  interface CreatePinHandler {

    void pinCreated(char[] pin);
  }
}
