package com.mirovel.mobile.sdk.android.library.utils.dialogs;

/**
 * Supplied by the app: shows one alert with a positive and a negative button.
 */
public interface AlertInterface {

  void showAlert(String title, String message, String ok, String cancel, AlertHandler alertHandler);

  interface AlertHandler {

    void alertPositiveClick();

    void alertNegativeClick();
  }
}
