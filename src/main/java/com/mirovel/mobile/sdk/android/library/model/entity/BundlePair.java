package com.mirovel.mobile.sdk.android.library.model.entity;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one name/value pair read from a JSON object stored as a string inside a Bundle.
 */
public final class BundlePair {

  private String name;
  private String value;

  public BundlePair(final Bundle bundle) {
    try {
      // If the entry is not valid JSON or a field is missing, the JSONException is only printed.
      // Fields not yet reached stay null, so name can be set while value is null.
      final JSONObject pair = new JSONObject(bundle.getString(decode(ENCODED[31] - 1 , ENCODED[31] - 1 | 10 , ENCODED[31] - 1).intern()));
      name = pair.getString(decode(ENCODED[13] , ENCODED[13] - 3 , ENCODED[31]).intern());
      value = pair.getString(decode(-ENCODED[4] , -ENCODED[4] - 4 , ENCODED[31]).intern());
    }
    catch (final JSONException e) {
      e.printStackTrace();
    }
  }

  public final String getName() {
    return name;
  }


  /**
 * Decodes a string from the encoded byte table.
 *
 * @param start Determines the start position in the table.
 * @param length Determines the length of the string (17 - length).
 * @param firstChar Determines the value of the first character.
 * @return The decoded String.
 */
private static String decode(int start, int length, int firstChar) {
  // Yields 17 - length chars, reading the table from index 2 * start + 4; e.g. start 3 begins at
  // index 10. Each next char is the previous minus the entry plus 1.
  int subIndex = 0; //Index incremented for every single char
  int subEnc = firstChar * 12 + 99; //First character
  int localOffset = (2 * start) + 4; //Position in the encoded table
  byte[] decodedArray = new byte[17-length]; //Target decoded byte-array
  int loopCount = decodedArray.length - 1; //Index of the last char

  while (true) {
    decodedArray[subIndex] = (byte) subEnc; //Assign char on index to decoded array
    if (subIndex == loopCount) { //Check whether length of String is achieved
      // A high byte of 0 maps each byte to one char in the range 0 to 255.
      return new String(decodedArray, 0); //Return decoded String
    }
    subIndex++; //Increment index on String
    subEnc = subEnc - ENCODED[localOffset++] + 1; //Calculate character for next index
  }
}


  /**
   * Encoded string table read by decode().
   */
  private static final byte[] ENCODED = { 89, -72, -97, 51, -11, 2, -5, 16, -8, -5, 9, 9, -20, 3, 18, -12, -4, 19, -1, -16, 12, -5, 2, 16, -9, 6, 9, 9, -13, 9, -13, 1, 19, -5, 3 };

}
