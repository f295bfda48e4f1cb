/*
 * Keeps one registry, for the whole process, of the dialogs the app supplies. Each setter stores
 * one implementation, and the matching getter returns that same object. Each getter returns null
 * until its setter has run, so a dialog must be registered before SDK code asks for it. The four
 * slots are independent, and no setter checks its argument.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

/**
 * Holds the dialogs the app hands in; the SDK shows its questions through them.
 */
public final class DialogProvider {

  private static DialogProvider instance;

  private MirovelCurrentPinDialog mirovelCurrentPinDialog;
  private MirovelCreatePinDialog mirovelCreatePinDialog;
  private ConfirmationDialog confirmationDialog;
  private ConfirmationWithPinDialogBase confirmationWithPinDialog;

  private DialogProvider() {
  }

  /**
   * Creates the single instance on first use. Being synchronized stops two threads that both see
   * null from each building their own registry.
   */
  public static synchronized DialogProvider getInstance() {
    if (instance == null) {
      instance = new DialogProvider();
    }
    return instance;
  }

  public MirovelCurrentPinDialog getMirovelCurrentPinDialog() {
    return mirovelCurrentPinDialog;
  }

  /**
   * Replaces any dialog set before. Passing null empties the slot again.
   */
  public void setMirovelCurrentPinDialog(MirovelCurrentPinDialog mirovelCurrentPinDialog) {
    this.mirovelCurrentPinDialog = mirovelCurrentPinDialog;
  }

  public MirovelCreatePinDialog getMirovelCreatePinDialog() {
    return mirovelCreatePinDialog;
  }

  public void setMirovelCreatePinDialog(MirovelCreatePinDialog mirovelCreatePinDialog) {
    this.mirovelCreatePinDialog = mirovelCreatePinDialog;
  }

  public ConfirmationDialog getConfirmationDialog() {
    return confirmationDialog;
  }

  public void setConfirmationDialog(ConfirmationDialog confirmationDialog) {
    this.confirmationDialog = confirmationDialog;
  }

  public ConfirmationWithPinDialogBase getConfirmationWithPinDialog() {
    return confirmationWithPinDialog;
  }

  public void setConfirmationWithPinDialog(ConfirmationWithPinDialogBase confirmationWithPinDialog) {
    this.confirmationWithPinDialog = confirmationWithPinDialog;
  }
}
