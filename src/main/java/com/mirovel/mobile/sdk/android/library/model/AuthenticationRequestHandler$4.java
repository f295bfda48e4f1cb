package com.mirovel.mobile.sdk.android.library.model;

import android.util.Log;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles the fetch started by handleAuthenticationRequest. Neither path answers the transaction
 * on failure.
 */
final class AuthenticationRequestHandler$4 implements Callback<Response> {

  private static final byte[] DATA = {99, -53, 28, 113, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -78, 7,
      -15, -1, 17, -7, 1, 68, -84, -3, 17, -1, -3, -15, -1, 12, -16, 8, -1, -14, 88, -71, 0, -16, 16, -6, 2, 0,
      55, 11, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 32, -35, 10, -2, -8, 25, -34, 1, -16, -8, 8, -5,
      10, -6, 6, 70, -85, 11, 2, 68, -75, -10, 3, 0, 77, -83, 12, -15, 2, 0, 0, -6, 13, 68, -69, -6, 4, 67, -79,
      -2, -6, 83, -83, 12, -15, -3, 8, -9, 83, -74, -6, 77, -66, 64, -87, 20, -12, 2, 4, 67, -78, -3, 12, -8, -4,
      6, 68, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -13, -5, 15, -15, -2, 71, 11,
      -74, 1, -8, -2, -4, 8, -6, 6, 70, -85, 11, 2, 68, -81, -6, 1, 10, 71, -78, 7, -15, -1, 17, -7, 1, -28, -9,
      -4, 6, 0, 67, -85, 4, 78, -71, 0, -16, 16, -6, 71, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0,
      77, -78, 7, -15, -1, 17, -7, 1, 56, 11};
  private static int SEED = 22;

  final AuthenticationRequestHandler handler;
  final String transactionId;

  AuthenticationRequestHandler$4(AuthenticationRequestHandler handler, String transactionId) {
    this.handler = handler;
    this.transactionId = transactionId;
  }

  @Override
  public void success(Response result, Response response) {
    String tag = decode(43, DATA[22], DATA[19]);
    byte offset = DATA[21];
    Log.d(tag, decode(offset, offset & 0x2b, DATA[19]) + transactionId);
    com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest request = handler.parseAuthenticationRequest(response.getBody());
    // A null parse result ends the flow with an error log; no answer is posted.
    if (request == null) {
      // SEED | 0x28 = 62.
      Log.e(decode(43, DATA[22], DATA[19]), decode(SEED | 0x28, 109, DATA[10]));
      return;
    }
    handler.handleRequest(request);
  }

  @Override
  public void failure(RetrofitError error) {
    // Failure only logs a warning; there is no retry.
    String tag = decode(43, DATA[22], DATA[19]);
    String message = decode(172, 38, DATA[33]) + transactionId;
    byte length = DATA[5];
    Log.w(tag, message + decode(61, length, length) + error.getMessage());
  }

  // Rebuilds an obfuscated string from the encoded table.
  private static String decode(int offset, int length, int start) {
    // Example: decode(43, n, s) builds n + 2 bytes starting at s + 58. offset is advanced before
    // the first subtraction, so the first read is DATA[48].
    int current = start + 58;
    length += 2;
    offset += 4;
    byte[] out = new byte[length];
    int last = length - 1;
    int index = 0;
    while (true) {
      out[index] = (byte) current;
      offset++;
      if (index == last) {
        return new String(out, 0).intern();
      }
      index++;
      current = current - DATA[offset] - 1;
    }
  }
}
