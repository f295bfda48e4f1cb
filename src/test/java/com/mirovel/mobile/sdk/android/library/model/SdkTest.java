/*
 * Checks SDK setup. After startSdk every getter returns an object. The pinned client's init
 * refuses a key store whose bytes don't match, throwing a SecurityException that carries a cause.
 * The pinned client gets 200 from the shared server's challenge path but an SSLException from a
 * second server that isn't in its key store.
 */
package com.mirovel.mobile.sdk.android.library.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import retrofit.client.Header;
import retrofit.client.Request;
import standin.SignInServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.MirovelSdk;
import unnamed.PinnedClient;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

  @Before
  public void setUp() throws Exception {
    StandIn.startSdk();
  }

  @Test
  public void initBuildsEveryManager() {
    assertNotNull(PinnedClient.getClient());
    assertNotNull(MirovelSdk.getClientManager());
    assertNotNull(MirovelSdk.getTokenRepository());
    assertNotNull(MirovelSdk.getEnrollmentClient());
    assertNotNull(MirovelSdk.getAuthenticationRequestHandler());
    assertNotNull(MirovelSdk.getAuthorizationFlow());
    assertNotNull(MirovelSdk.getClientConfigManager());
    assertNotNull(MirovelSdk.getJwtValidator());
  }

  @Test
  public void aKeyStoreWithAnotherDigestIsRefused() throws Exception {
    // Clears the instance field startSdk filled, so init is called again from an empty holder.
    StandIn.empty(PinnedClient.class);
    try {
      // The resources carry the bytes of "other" rather than the key store the config was made
      // for, and init is expected to reject them.
      PinnedClient.init(Example.keyStoreResources(RuntimeEnvironment.getApplication(), "other".getBytes(StandardCharsets.UTF_8)),
          Example.config(StandIn.server, StandIn.keyStore));
      fail();
    } catch (SecurityException expected) {
      assertNotNull(expected.getCause());
    }
  }

  @Test
  public void thePinnedClientReachesOnlyTheServerInItsKeyStore() throws Exception {
    assertEquals(200, PinnedClient.getClient().execute(challenge(StandIn.server)).getStatus());
    SignInServer other = new SignInServer(Example.APP_SECRET, Example.SCOPES);
    try {
      PinnedClient.getClient().execute(challenge(other));
      fail();
    } catch (IOException expected) {
      assertTrue(expected instanceof javax.net.ssl.SSLException);
    } finally {
      // Stopping the second server in finally frees it whether or not the call failed as expected.
      other.stop();
    }
  }

  /**
   * A GET with no headers and no body to the server's client challenge path. It probes which hosts
   * the pinned client accepts.
   */
  private static Request challenge(SignInServer server) {
    return new Request("GET", server.baseUrl() + "/oauth/client/challenge", new ArrayList<Header>(), null);
  }
}
