package com.mirovel.mobile.sdk.android.library.utils.dialogs;

/**
 * Supplied by the app: asks the user to confirm a transaction with the PIN.
 */
public abstract class ConfirmationWithPinDialogBase {

  /**
   * attemptsUsed is the count of PIN answers already sent for this transaction, out of
   * maxAttempts.
   */
  public abstract void showDialog(String message, int attemptsUsed, int maxAttempts,
      ConfirmationWithPinDialogHandler confirmationWithPinDialogHandler);
}
