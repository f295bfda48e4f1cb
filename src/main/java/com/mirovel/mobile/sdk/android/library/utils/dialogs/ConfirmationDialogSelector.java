package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

/**
 * Supplied by the app: picks the alert that shows a transaction of the given notification type.
 */
public interface ConfirmationDialogSelector {

  AlertInterface selectConfirmationDialog(String notificationType);

  void setContext(Context context);
}
