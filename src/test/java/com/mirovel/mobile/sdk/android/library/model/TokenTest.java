package com.mirovel.mobile.sdk.android.library.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.u2be;
import com.mirovel.mobile.sdk.android.library.model.entity.if_;
import com.mirovel.mobile.sdk.android.library.model.entity.u2bb;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.u2bf;

@RunWith(RobolectricTestRunner.class)
public class TokenTest {

  private TokenRepository tokens;

  @Before
  public void setUp() throws Exception {
    StandIn.startSdk();
    tokens = u2bf.getProfileManager();
  }

  private List<String> clientToken(String grantType, String... scopes) throws Exception {
    return Example.calls(calls -> tokens.requestClientToken(grantType, scopes,
        Example.recorder(MirovelTokenRequestHandler.class, calls)));
  }

  @Test
  public void aClientTokenRegistersTheClientFirst() throws Exception {
    assertEquals(Arrays.asList("requestSuccess"), clientToken("client_credentials", Example.SCOPES));
    assertNotNull(u2bf.getConnectionManager().getClient());
    assertNotNull(tokens.getClientToken());
  }

  @Test
  public void revokingDropsTheTokensAndAnswersWithNoneHeld() throws Exception {
    StandIn.signIn(Example.SCOPES);
    u2bb client = u2bf.getConnectionManager().getClient();
    assertEquals(Arrays.asList("requestSuccess"), Example.calls(calls -> tokens.revokeToken(client, "access_token",
        Example.recorder(u2be.class, calls))));
    assertNull(tokens.getAccessToken());

    assertEquals(Arrays.asList("requestSuccess"), Example.calls(calls -> tokens.revokeClientTokens(client,
        Example.recorder(u2be.class, calls))));
    assertFalse(tokens.hasRefreshToken());

    assertEquals(Arrays.asList("requestSuccess"), Example.calls(calls -> tokens.revokeToken(client, "access_token",
        Example.recorder(u2be.class, calls))));
  }

  @Test
  public void theServersErrorsReachTheirOwnHandlerMethods() throws Exception {
    assertEquals(Arrays.asList("requestErrorInvalidGrantType"), clientToken("password", Example.SCOPES));
    assertEquals(Arrays.asList("requestErrorInvalidScope"), clientToken("client_credentials", "unknown"));
    assertEquals(Arrays.asList("requestErrorInvalidRequest"), clientToken(null, Example.SCOPES));

    tokens.incrementPinFailureCount();
    tokens.accessToken = new if_(null, null, "ABCD", 0, null);
    assertEquals(Arrays.asList("requestErrorInvalidGrant[2]"), Example.calls(calls -> tokens.refreshToken(
        u2bf.getConnectionManager().getClient(), "refresh_token", Example.recorder(MirovelTokenRequestHandler.class, calls))));

    u2bf.getConnectionManager().client = new u2bb("unknown", "client");
    assertEquals(Arrays.asList("requestErrorNotAuthenticated"), clientToken("client_credentials", Example.SCOPES));
    assertEquals(Arrays.asList("requestError"), Example.calls(calls -> tokens.revokeClientTokens(
        u2bf.getConnectionManager().client, Example.recorder(u2be.class, calls))));
  }
}
