package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPinDialogHandler;

/**
 * Result of the PIN confirmation dialog: a PIN reads the refresh token, a cancel refuses.
 */
final class AuthenticationRequestHandler$1 implements ConfirmationWithPinDialogHandler {

  final AuthenticationRequestHandler handler;
  final com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest;

  AuthenticationRequestHandler$1(AuthenticationRequestHandler handler, com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest) {
    this.handler = handler;
    this.authenticationRequest = authenticationRequest;
  }

  @Override
  public void confirmed(char[] pin) {
    handler.readRefreshToken(pin, authenticationRequest);
  }

  @Override
  public void canceled() {
    handler.rejectRequest(authenticationRequest);
  }
}
