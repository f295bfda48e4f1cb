/*
 * Tests two limits. Validating a client against a server that can't be reached reports nothing
 * during each of the first four tries, and the fifth try reports a registration failure at once.
 * The token repository's PIN failure counter accepts three increments and refuses the fourth.
 */
package com.mirovel.mobile.sdk.android.library.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.MirovelSdk;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

  @Before
  public void setUp() throws Exception {
    StandIn.startSdk();
  }

  @Test
  public void theFifthValidationWithoutASuccessIsALoop() throws Exception {
    // A server that can't be reached refuses every validation and registration.
    MirovelClientConfigModel config = Example.config(StandIn.server, StandIn.keyStore);
    config.setBaseUrl("https://127.0.0.1:1");
    // The manager and the flow are built on the config with the unreachable base URL, so every
    // validation these two make goes there.
    ClientManager clients = new ClientManager(MirovelSdk.getJwtValidator(), config, RuntimeEnvironment.getApplication());
    AuthorizationFlow authorizationFlow = new AuthorizationFlow(MirovelSdk.getTokenRepository(), clients, config, MirovelSdk.getClientConfigManager());
    // Synchronized because the handler may record from another thread while the test thread reads
    // the size.
    List<String> calls = Collections.synchronizedList(new ArrayList<>());
    MirovelAuthorizationHandler handler = Example.recorder(MirovelAuthorizationHandler.class, calls);
    for (int attempt = 1; attempt <= 4; attempt++) {
      // Resetting the credentials before each try gives every validation the same unknown client.
      clients.client = new ClientCredentials("unknown", "client");
      clients.validateClient(new AuthorizationFlow.ClientValidationResult(authorizationFlow, Example.SCOPES, handler, url -> { }));
      // Each try reports nothing before validateClient returns. The test then waits for that try's
      // one call, so try n leaves n calls: for example, try 3 sees 2 calls, then waits for 3.
      assertEquals(attempt - 1, calls.size());
      int seen = attempt;
      Example.await(() -> calls.size() == seen);
    }
    // The fifth reports the loop at once, with no request.
    clients.client = new ClientCredentials("unknown", "client");
    clients.validateClient(new AuthorizationFlow.ClientValidationResult(authorizationFlow, Example.SCOPES, handler, url -> { }));
    assertEquals(5, calls.size());
    assertEquals("authorizationErrorClientRegistrationFailed", calls.get(4));
  }

  @Test
  public void pinFailuresCountUpToTheLimit() {
    TokenRepository tokens = MirovelSdk.getTokenRepository();
    for (int attempt = 0; attempt < 3; attempt++) {
      assertTrue(tokens.incrementPinFailureCount());
    }
    // Three increments return true and the fourth returns false, so the limit is reached after
    // three failures.
    assertFalse(tokens.incrementPinFailureCount());
  }
}
