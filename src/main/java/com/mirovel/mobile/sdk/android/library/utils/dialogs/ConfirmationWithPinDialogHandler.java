/*
 * Reports a PIN confirmation: the entered PIN as chars, or cancellation.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

public interface ConfirmationWithPinDialogHandler {

  void confirmed(char[] pin);

  void canceled();
}
