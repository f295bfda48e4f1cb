/*
 * Checks device enrollment against the shared test server, reading each run as the ordered names
 * of the handler methods called. A first enroll must report success, the server must list the
 * client as enrolled, and a secret key and stored key bytes must exist. A second enroll must be
 * refused with one non-success call and leave the key bytes unchanged. extractError on an HTTP 500
 * must return null after calling enrollmentError.
 */
package com.mirovel.mobile.sdk.android.library.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import unnamed.MirovelSdk;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {

  @Before
  public void setUp() throws Exception {
    StandIn.startSdk();
  }

  /**
   * Runs one enroll with a push token and the shared scopes and returns the recorded handler
   * method names in order. TransactionTest calls it to enroll before each of its tests.
   */
  static List<String> enroll() throws Exception {
    return Example.calls(calls -> MirovelSdk.getEnrollmentClient().enroll("push-token", Example.SCOPES,
        Example.recorder(MirovelMobileAuthEnrollmentHandler.class, calls), Example.browser(StandIn.keyStore)));
  }

  @Test
  public void enrollSignsInFirstThenStoresTheKeysTheServerTakes() throws Exception {
    assertEquals(Arrays.asList("enrollmentSuccess"), enroll());

    assertTrue(StandIn.server.isEnrolled(MirovelSdk.getClientManager().getClient().getClientId()));
    assertNotNull(MirovelSdk.getEnrollmentClient().getKeyPair().getSecretKey());
    assertNotNull(MirovelSdk.getEnrollmentClient().loadKeyBytes());
  }

  @Test
  public void aRefusedStepReachesTheHandler() throws Exception {
    enroll();
    byte[] keys = MirovelSdk.getEnrollmentClient().loadKeyBytes();
    // The server refuses a second enrollment of the device.
    List<String> refused = enroll();
    assertEquals(1, refused.size());
    assertFalse(refused.contains("enrollmentSuccess"));
    // Comparing against the bytes saved after the first enroll shows a refused enrollment doesn't
    // replace them.
    assertArrayEquals(keys, MirovelSdk.getEnrollmentClient().loadKeyBytes());

    List<String> calls = new ArrayList<>();
    MirovelMobileAuthEnrollmentHandler handler = Example.recorder(MirovelMobileAuthEnrollmentHandler.class, calls);
    Response serverError = new Response("https://127.0.0.1/", 500, "", new ArrayList<Header>(), null);
    assertNull(EnrollmentClient.extractError(RetrofitError.httpError("https://127.0.0.1/", serverError, null, null), handler));
    assertEquals(Arrays.asList("enrollmentError"), calls);
  }
}
