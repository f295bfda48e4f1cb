/*
 * Checks client-token requests, revocation and error dispatch in the token repository against the
 * shared test server, each as the ordered handler method names recorded. A client-credentials
 * token first registers the client. Revoking the access token and then all client tokens clears
 * them, and a later revoke still succeeds. Server errors reach distinct handler methods: bad grant
 * type, scope or request, an invalid grant after a PIN failure, and an unknown client.
 */
package com.mirovel.mobile.sdk.android.library.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RevocationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenResponse;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.MirovelSdk;

@RunWith(RobolectricTestRunner.class)
public class TokenTest {

  private TokenRepository tokens;

  @Before
  public void setUp() throws Exception {
    StandIn.startSdk();
    tokens = MirovelSdk.getTokenRepository();
  }

  /**
   * grantType may be null. The error test passes null to get an invalid-request answer.
   */
  private List<String> clientToken(String grantType, String... scopes) throws Exception {
    return Example.calls(calls -> tokens.requestClientToken(grantType, scopes,
        Example.recorder(MirovelTokenRequestHandler.class, calls)));
  }

  @Test
  public void aClientTokenRegistersTheClientFirst() throws Exception {
    assertEquals(Arrays.asList("requestSuccess"), clientToken("client_credentials", Example.SCOPES));
    assertNotNull(MirovelSdk.getClientManager().getClient());
    assertNotNull(tokens.getClientToken());
  }

  @Test
  public void revokingDropsTheTokensAndAnswersWithNoneHeld() throws Exception {
    StandIn.signIn(Example.SCOPES);
    ClientCredentials client = MirovelSdk.getClientManager().getClient();
    assertEquals(Arrays.asList("requestSuccess"), Example.calls(calls -> tokens.revokeToken(client, "access_token",
        Example.recorder(RevocationHandler.class, calls))));
    assertNull(tokens.getAccessToken());

    assertEquals(Arrays.asList("requestSuccess"), Example.calls(calls -> tokens.revokeClientTokens(client,
        Example.recorder(RevocationHandler.class, calls))));
    assertFalse(tokens.hasRefreshToken());

    // With no tokens left, one more revoke is still expected to report success rather than an
    // error.
    assertEquals(Arrays.asList("requestSuccess"), Example.calls(calls -> tokens.revokeToken(client, "access_token",
        Example.recorder(RevocationHandler.class, calls))));
  }

  @Test
  public void theServersErrorsReachTheirOwnHandlerMethods() throws Exception {
    assertEquals(Arrays.asList("requestErrorInvalidGrantType"), clientToken("password", Example.SCOPES));
    assertEquals(Arrays.asList("requestErrorInvalidScope"), clientToken("client_credentials", "unknown"));
    assertEquals(Arrays.asList("requestErrorInvalidRequest"), clientToken(null, Example.SCOPES));

    // One PIN failure is recorded before the refresh, and it is part of what the expected name
    // requestErrorInvalidGrant[2] depends on.
    tokens.incrementPinFailureCount();
    // A token built from made-up values replaces the stored one, so the refresh sends nothing the
    // server issued.
    tokens.accessToken = new TokenResponse(null, null, "ABCD", 0, null);
    assertEquals(Arrays.asList("requestErrorInvalidGrant[2]"), Example.calls(calls -> tokens.refreshToken(
        MirovelSdk.getClientManager().getClient(), "refresh_token", Example.recorder(MirovelTokenRequestHandler.class, calls))));

    // Credentials the server doesn't know make the token request unauthenticated and make the
    // revocation fail with the plain requestError.
    MirovelSdk.getClientManager().client = new ClientCredentials("unknown", "client");
    assertEquals(Arrays.asList("requestErrorNotAuthenticated"), clientToken("client_credentials", Example.SCOPES));
    assertEquals(Arrays.asList("requestError"), Example.calls(calls -> tokens.revokeClientTokens(
        MirovelSdk.getClientManager().client, Example.recorder(RevocationHandler.class, calls))));
  }
}
