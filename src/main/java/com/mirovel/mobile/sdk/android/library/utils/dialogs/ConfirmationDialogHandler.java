/*
 * Callbacks that report whether a confirmation was accepted or cancelled.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

public interface ConfirmationDialogHandler {

  void confirmed();

  void canceled();
}
