package com.mirovel.mobile.sdk.android.library.model;

import android.util.Log;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles the server's reply to a PIN answer.
 */
final class AuthenticationRequestHandler$5 implements Callback<Response> {

  private static final byte[] DATA = {71, -90, 61, -37, -45, -5, -4, 18, -13, 82, -83, 14, -9, 10, 68, -83, -2, 18, 0,
      -2, -14, 0, 13, -15, 9, 0, -13, -52, 1, 12, 3, -9, -6, 11, 6, 2, -19, 11, -6, 1, 33, -34, 11, -1, -7, -25,
      13, -1, -10, 7, 69, -84, 5, 79, -67, -12, 2, -3, 4, 7, -15, 15, 69, -65, -20, 1, 12, 3, -9, -6, 11, 6, 2,
      -19, 11, -6, 1, 78, -87, 14, -11, 12, 72, -80, 7, -5, 66, 12, -77, 12, -23, 88, -65, -11, 0, -3, -8, 18, 1,
      68, -65, -19, 0, 15, -8, -3, -4, 1, 83, -82, 13, 4, -2, -5, 3, 1, 54};

  final AuthenticationRequestHandler handler;
  final com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest;

  AuthenticationRequestHandler$5(AuthenticationRequestHandler handler, com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest) {
    this.handler = handler;
    this.authenticationRequest = authenticationRequest;
  }

  @Override
  public void success(Response result, Response response) {
    String tag = decode(DATA[18], DATA[7], DATA[116]).intern();
    byte start = DATA[18];
    Log.d(tag, decode(start, start | 0x29, 49).intern());
  }

  @Override
  public void failure(RetrofitError error) {
    // Any failure, including a network error, re-opens the PIN dialog until pinCheck reports the
    // limit reached. This terminates only because AuthenticationRequestHandler$2 raises the count
    // each round.
    if (handler.pinCheck(authenticationRequest)) {
      String tag = decode(DATA[18], DATA[7], DATA[116]).intern();
      byte start = DATA[28];
      byte key = DATA[18];
      Log.d(tag, decode(start, key, key).intern());
      return;
    }
    handler.processRequest(authenticationRequest);
  }

  // Rebuilds an obfuscated string from the encoded table.
  private static String decode(int startKey, int offsetKey, int lengthKey) {
    // Example: lengthKey 49, as in success(), gives 24 bytes. index starts at -1 because it is
    // incremented before each store.
    int length = 73 - lengthKey;
    int offset = 45 - offsetKey;
    int current = startKey * 20 + 65;
    byte[] out = new byte[length];
    int last = length - 1;
    int index = -1;
    while (true) {
      index++;
      out[index] = (byte) current;
      if (index == last) {
        return new String(out, 0);
      }
      current = current - DATA[offset];
      offset++;
    }
  }
}
