/*
 * Checks how the authentication-request handler answers transactions the shared server creates for
 * an enrolled device. Each test starts a fresh SDK and enrolls. pushed decrypts the server's
 * transaction data with the enrollment secret key, using the client secret as passphrase, and
 * parses the JSON. answer hands the request to the handler and polls until the server's status
 * leaves pending. The tests cover accepting and refusing with and without a PIN, a Bundle with no
 * transaction, and wrong PINs up to the limit.
 */
package com.mirovel.mobile.sdk.android.library.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPinDialogBase;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPinDialogHandler;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import unnamed.MirovelSdk;
import unnamed.PgpCrypto;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest {

  private AuthenticationRequestHandler handler;

  @Before
  public void setUp() throws Exception {
    StandIn.startSdk();
    // Enrolling gives pushed a secret key and gives the server a client id to create transactions
    // for.
    EnrollmentTest.enroll();
    handler = MirovelSdk.getAuthenticationRequestHandler();
  }

  /**
   * The transaction the server pushed, decrypted with the device's secret key as the SDK does.
   */
  private static AuthenticationRequest pushed(String transactionId) {
    byte[] data = PgpCrypto.decrypt(StandIn.server.transactionData(transactionId),
        MirovelSdk.getEnrollmentClient().getKeyPair().getSecretKey(), MirovelSdk.getClientManager().getClient().getClientSecret().toCharArray());
    return new Gson().fromJson(new String(data, StandardCharsets.UTF_8), AuthenticationRequest.class);
  }

  private String answer(boolean pinRequired) throws Exception {
    // Each call creates a new transaction for the enrolled client, so the four answers in one test
    // never share a transaction.
    String id = StandIn.server.createTransaction(MirovelSdk.getClientManager().getClient().getClientId(), "Pay 10 EUR?",
        pinRequired, 3, "payment");
    handler.handleRequest(pushed(id));
    // The handler's answer reaches the server asynchronously, so the status is polled until it is
    // no longer pending.
    Example.await(() -> !StandIn.server.transactionStatus(id).equals("pending"));
    return StandIn.server.transactionStatus(id);
  }

  @Test
  public void theUsersAnswerReachesTheServer() throws Exception {
    assertEquals("accepted", answer(false));
    assertEquals("accepted", answer(true));
    // With confirm false the same two cases, with and without a PIN, are expected to end refused.
    Example.confirm = false;
    assertEquals("refused", answer(false));
    assertEquals("refused", answer(true));
  }

  @Test
  public void aBundleWithoutTheTransactionEndsWithALogLine() {
    // Clearing first means only log lines from this call can satisfy the check under the handler's
    // TAG.
    ShadowLog.clear();
    handler.handleAuthenticationRequest(new Bundle());
    assertFalse(ShadowLog.getLogsForTag(AuthenticationRequestHandler.TAG).isEmpty());
  }

  @Test
  public void aRefusedPinAnswerAsksThePinAgainUntilTheLimit() throws Exception {
    String id = StandIn.server.createTransaction(MirovelSdk.getClientManager().getClient().getClientId(), "Pay?", true, 3,
        "payment");
    AuthenticationRequest request = pushed(id);
    List<Integer> shown = Collections.synchronizedList(new ArrayList<>());
    // The replacement dialog records attemptsUsed for each prompt and always answers 9999.
    DialogProvider.getInstance().setConfirmationWithPinDialog(new ConfirmationWithPinDialogBase() {
      @Override public void showDialog(String message, int attemptsUsed, int maxAttempts,
          ConfirmationWithPinDialogHandler pinHandler) {
        shown.add(attemptsUsed);
        // The token read with a wrong PIN is not one the server gave, so it refuses the answer.
        pinHandler.confirmed("9999".toCharArray());
      }
    });
    handler.handleRequest(request);
    // Waits for three prompts and for pinCheck on the request to return true.
    Example.await(() -> shown.size() == 3 && handler.pinCheck(request));
    // The extra half-second gives a fourth prompt time to appear if one were coming, before shown
    // must equal exactly 0, 1, 2.
    long end = System.currentTimeMillis() + 500;
    Example.await(() -> System.currentTimeMillis() > end);

    assertEquals(Arrays.asList(0, 1, 2), shown);
    // None of the wrong-PIN answers is accepted, so the transaction must still be pending.
    assertEquals("pending", StandIn.server.transactionStatus(id));
  }
}
