package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

/**
 * setConfirmationDialogSelector must be called before showDialog or setContext, since both use the
 * selector without a null check.
 */
public class ConfirmationDialogBase implements ConfirmationDialog {

  private ConfirmationDialogSelector confirmationDialogSelector;

  public void setConfirmationDialogSelector(final ConfirmationDialogSelector confirmationDialogSelector) {
    this.confirmationDialogSelector = confirmationDialogSelector;
  }

  /**
   * notificationType must not be null because equals is called on it. The default button labels
   * change only for the one matching type. The selector picks the alert for that type, and the
   * alert is shown without a title.
   */
  @Override
  public void showDialog(final String message, final String notificationType, final ConfirmationDialogHandler confirmationDialogHandler) {
    String ok = decode(ENCODED[14] , ENCODED[14] , -ENCODED[12]);
    String cancel = decode(27 , ENCODED[18] , ENCODED[14]);
    if (notificationType.equals(decode(-ENCODED[1] , key >>> 2 , ENCODED[17]))) {
      ok = decode(31 , 11 , -ENCODED[19]);
      cancel = decode(-ENCODED[24] , 19 , ENCODED[13] + 1);
    }

    // Show dialog
    confirmationDialogSelector.selectConfirmationDialog(notificationType).showAlert(null, message, ok, cancel, new AlertInterface.AlertHandler() {
      @Override
      public void alertPositiveClick() {
        confirmationDialogHandler.confirmed();
      }

      @Override
      public void alertNegativeClick() {
        confirmationDialogHandler.canceled();
      }
    });
  }

  public void setContext(final Context context) {
    confirmationDialogSelector.setContext(context);
  }


  /**
 * Decodes a string from the encoded byte table.
 *
 * @param start Determines the start position in the table (35 - start).
 * @param firstChar Determines the value of the first character.
 * @param length Determines the length of the string (4 + length).
 * @return The decoded, interned String.
 */
private static String decode(int start, int firstChar, int length) {
  // Yields 4 + length chars, reading the table from index 35 - start. Each next char is the
  // previous minus the entry minus 3; e.g. length 2 gives 6 chars from 5 entries.
  int localOffset = 35 - start; //Position in the encoded table
  int subIndex = 0; //Index incremented for every single char
  int subEnc = 65 + firstChar; //First character
  byte[] decodedArray = new byte[4+length]; //Target decoded byte-array

  while (true) {
    decodedArray[subIndex++] = (byte) subEnc; //Assign char on index to decoded array
    if (subIndex == decodedArray.length) { //Check whether length of String is achieved
      return new String(decodedArray, 0).intern(); //Return decoded String
    }
    subEnc = subEnc - ENCODED[localOffset++] - 3; //Calculate character for next index
  }
}


  /**
   * Encoded string table read by decode().
   */
  private static final byte[] ENCODED = { 5, -24, 29, -93, -38, 5, -5, -8, -36, -12, -14, -23, -2, 9, 0, -12, -9, 8, 3, -1, -22, 12, -23, -4, -13, 80, -76, -13, 80, -81, -4, -8, 81, -80, 5, -37, -3, -5, -14, -7 };

  /**
   * Value used when computing decode arguments.
   */
  private static int key = 130;

}
