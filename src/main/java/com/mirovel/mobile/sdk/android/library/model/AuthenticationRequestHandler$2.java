package com.mirovel.mobile.sdk.android.library.model;

import android.util.Base64;
import android.util.Log;

import com.mirovel.mobile.sdk.android.library.handlers.ReadRefreshTokenHandler;

import unnamed.CryptoUtil;

/**
 * Receives the result of reading the refresh token with the user's PIN.
 */
final class AuthenticationRequestHandler$2 implements ReadRefreshTokenHandler {

  private static final byte[] DATA = {97, -113, -7, -46, -52, 1, 12, 3, -9, -6, 11, 6, 2, -19, 11, -6, 1, 33, -34, 11,
      -1, -7, -27, -8, -3, 7, 1, 68, -84, 5, 79, -71, 2, -15, 84, -82, 13, -1, -12, 13, -14, 11, 72, -84, 5, 4, 6,
      -9, 64};

  final AuthenticationRequestHandler handler;
  final com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest;

  AuthenticationRequestHandler$2(AuthenticationRequestHandler handler, com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest) {
    this.handler = handler;
    this.authenticationRequest = authenticationRequest;
  }

  @Override
  public void readSuccess(String refreshToken) {
    final String transactionId = authenticationRequest.getId();
    int pinAttempt = 0;
    if (handler.pinAttempts.containsKey(transactionId)) {
      pinAttempt = (Integer) handler.pinAttempts.get(transactionId);
    }
    // The attempt is counted before sending, so pinCheck in AuthenticationRequestHandler$5 already
    // includes it if the server refuses. It stays counted even if encryption below fails and
    // nothing is sent.
    pinAttempt++;
    handler.pinAttempts.put(transactionId, pinAttempt);
    try {
      byte[] sessionKey = handler.tokenStore.loadKeyBytes();
      String encryptedAuthenticationToken = Base64.encodeToString(unnamed.PgpCrypto.encrypt(CryptoUtil.fromHex(authenticationRequest.getSessionId()), sessionKey), Base64.NO_WRAP | Base64.URL_SAFE);
      // tokenStore.loadKeyBytes() is called again rather than reusing sessionKey.
      byte[] refreshTokenKey = handler.tokenStore.loadKeyBytes();
      String encryptedRefreshToken = Base64.encodeToString(unnamed.PgpCrypto.encrypt(CryptoUtil.fromHex(refreshToken), refreshTokenKey), Base64.NO_WRAP | Base64.URL_SAFE);

      handler.authenticationService.answerAuthenticationRequestWithPin(
          authenticationRequest.getId(),
          encryptedAuthenticationToken,
          encryptedRefreshToken,
          true,
          new AuthenticationRequestHandler$5(handler, authenticationRequest)
      );
    } catch (unnamed.PgpException e1) {
      Log.e(AuthenticationRequestHandler.TAG, AuthenticationRequestHandler.decode(168, 25, 30) + e1.getMessage());
      return;
    }
  }

  @Override
  public void readException(Exception e) {
    int length = DATA[5] - 1;
    byte offset = DATA[5];
    String tag = decode(length, offset, offset - 1).intern();
    byte start = DATA[5];
    Log.d(tag, decode(start, start - 1, DATA[5]).intern());
    handler.answerRequest(authenticationRequest.getId(), authenticationRequest.getSessionId(), false);
  }

  // Rebuilds an obfuscated string from the encoded table.
  private static String decode(int lengthKey, int offsetKey, int startKey) {
    // Only offsetKey 0 or 1 gives a non-negative start (22 or 4). lengthKey 0 gives 19 bytes, 1
    // gives 28.
    int offset = 22 - offsetKey * 18;
    int length = lengthKey * 9 + 19;
    int current = 5 * startKey + 65;
    byte[] out = new byte[length];
    int last = length - 1;
    int index = 0;
    while (true) {
      out[index] = (byte) current;
      if (index == last) {
        return new String(out, 0);
      }
      index++;
      current = current - DATA[offset];
      offset++;
    }
  }

}
