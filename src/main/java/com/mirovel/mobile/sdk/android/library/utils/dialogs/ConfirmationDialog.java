/*
 * Contract for showing a message of a notification type and reporting the user's answer.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

public interface ConfirmationDialog {

  void showDialog(String message, String notificationType, ConfirmationDialogHandler confirmationDialogHandler);
}
