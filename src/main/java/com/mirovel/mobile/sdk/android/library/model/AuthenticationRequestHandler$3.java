package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogHandler;

/**
 * Result of the plain confirmation dialog.
 */
final class AuthenticationRequestHandler$3 implements ConfirmationDialogHandler {

  final AuthenticationRequestHandler handler;
  final com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest;

  AuthenticationRequestHandler$3(AuthenticationRequestHandler handler, com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest) {
    this.handler = handler;
    this.authenticationRequest = authenticationRequest;
  }

  @Override
  public void confirmed() {
    handler.acceptRequest(authenticationRequest.getId(), authenticationRequest.getSessionId());
  }

  @Override
  public void canceled() {
    handler.rejectRequest(authenticationRequest);
  }
}
