/*
 * Drives sign-in through the authorization flow against the shared test server, reading each run
 * as the ordered names of handler methods called. The tests cover a first and a returning sign-in,
 * a PIN change, a new PIN refused and asked again, and wrong PINs up to the limit that clears the
 * refresh token. They also cover a forgotten PIN that registers a new client, redirect state and
 * scope checks, a rotated signing key, and the charset and failure paths of
 * StringConverter.fromBody.
 */
package com.mirovel.mobile.sdk.android.library.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import retrofit.converter.ConversionException;
import retrofit.mime.TypedByteArray;

import android.net.Uri;

import com.mirovel.mobile.sdk.android.library.handlers.InitAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.PinChangeHandler;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import unnamed.MirovelSdk;
import unnamed.StringConverter;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

  private AuthorizationFlow authorizationFlow;

  @Before
  public void setUp() throws Exception {
    StandIn.startSdk();
    authorizationFlow = MirovelSdk.getAuthorizationFlow();
  }

  /**
   * Returns the handler method names of one authorize run with the given scopes and init handler.
   * The init handler is what receives the authorization URL.
   */
  private static List<String> authorize(String[] scopes, InitAuthorizationHandler initHandler) throws Exception {
    return Example.calls(calls -> MirovelSdk.getAuthorizationFlow().authorize(scopes,
        Example.recorder(MirovelAuthorizationHandler.class, calls), initHandler));
  }

  private static List<String> authorize() throws Exception {
    return authorize(Example.SCOPES, Example.browser(StandIn.keyStore));
  }

  @Test
  public void firstSignInRegistersAndStoresTheTokenUnderANewPinThenTheReturningOneUsesIt() throws Exception {
    StandIn.signIn(Example.SCOPES);
    assertTrue(MirovelSdk.getTokenRepository().hasRefreshToken());
    assertNotNull(MirovelSdk.getJwtValidator().loadJoseObject());

    // The authorize after signIn is the returning sign-in. It must succeed, and no log message may
    // contain "Authorization".
    assertEquals(Arrays.asList("authorizationSuccess"), authorize());
    assertNotNull(MirovelSdk.getTokenRepository().getAccessToken());
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      assertFalse(item.msg, item.msg.contains("Authorization"));
    }
  }

  @Test
  public void changingThePinStoresTheTokenUnderTheNewOne() throws Exception {
    StandIn.signIn(Example.SCOPES);
    Example.newPin = "5678";
    assertEquals(Arrays.asList("authorizationSuccess"), Example.calls(calls -> MirovelSdk.getAuthorizationFlow()
        .handlePinCheck(Example.recorder(PinChangeHandler.class, calls))));

    // After the change the stored pin must equal the new PIN, and the following authorize must
    // succeed with it.
    assertEquals("5678", Example.pin);
    assertEquals(Arrays.asList("authorizationSuccess"), authorize());
  }

  @Test
  public void aNewPinBreakingTheClientRulesIsAskedAgain() throws Exception {
    // The new PIN "12" is expected to be refused by the client's rules and asked for again, after
    // which the pin is expected to be "1212".
    Example.newPin = "12";
    StandIn.signIn(Example.SCOPES);
    assertEquals("1212", Example.pin);
  }

  @Test
  public void wrongPinsFailUntilTheLimitClearsTheStoredToken() throws Exception {
    StandIn.signIn(Example.SCOPES);
    Example.pin = "9999";
    // Each of the three wrong-PIN tries reports only authorizationError. The fourth reports the
    // too-many-failures error instead, and the refresh token is then gone.
    for (int attempt = 0; attempt < 3; attempt++) {
      // The token read with a wrong PIN is not the one the server gave, which refuses the grant.
      assertEquals(Arrays.asList("authorizationError"), authorize());
    }
    assertEquals(Arrays.asList("authorizationErrorTooManyPinFailures"), authorize());
    assertFalse(MirovelSdk.getTokenRepository().hasRefreshToken());
  }

  @Test
  public void aForgottenPinRegistersAgainAndSignsIn() throws Exception {
    StandIn.signIn(Example.SCOPES);
    String firstClient = MirovelSdk.getClientManager().getClient().getClientId();
    // The replacement dialog unsets itself before choosing forgotten, so it acts on the first
    // current-PIN prompt only.
    DialogProvider.getInstance().setMirovelCurrentPinDialog(handler -> {
      DialogProvider.getInstance().setMirovelCurrentPinDialog(null);
      handler.pinForgotten();
    });
    Example.newPin = "4321";

    assertEquals(Arrays.asList("authorizationSuccess"), authorize());
    // A different client id shows that the forgotten PIN led to a new registration.
    assertFalse(firstClient.equals(MirovelSdk.getClientManager().getClient().getClientId()));
  }

  @Test
  public void redirectsAreCheckedForStateAndError() throws Exception {
    // An unknown scope must end in the invalid-scope handler method.
    assertEquals(Arrays.asList("authorizationErrorInvalidScope"),
        authorize(new String[] {"unknown"}, Example.browser(StandIn.keyStore)));

    List<String> calls = new java.util.ArrayList<>();
    List<String> urls = new java.util.ArrayList<>();
    // urls::add collects the URL the flow produces. The await blocks until one exists, so the
    // redirect below arrives while this request is pending.
    authorizationFlow.authorize(Example.SCOPES, Example.recorder(MirovelAuthorizationHandler.class, calls), urls::add);
    Example.await(() -> !urls.isEmpty());
    // The state "other" isn't the one the flow made for this request, so handling this redirect
    // must report invalid state.
    Uri redirect = Uri.parse(authorizationFlow.redirectUri() + "?code=ABCD&state=other");
    // A URI outside the flow's redirect URI is ignored, while the one built from redirectUri is
    // not.
    assertTrue(authorizationFlow.shouldIgnoreUri(Uri.parse("otherapp://host?code=ABCD")));
    assertFalse(authorizationFlow.shouldIgnoreUri(redirect));
    authorizationFlow.handleRedirect(redirect);
    assertEquals(Arrays.asList("authorizationErrorInvalidState"), calls);
  }

  @Test
  public void anIdTokenSignedWithANewKeyIsCheckedAgainstTheFetchedKeySet() throws Exception {
    StandIn.signIn(Example.SCOPES);
    // Clearing credentials and then rotating the server's signing key means the second sign-in
    // gets an ID token under a new key, yet it must still succeed.
    MirovelSdk.getTokenRepository().clearCredentials();
    StandIn.server.rotateSigningKey();
    StandIn.signIn(Example.SCOPES);
  }

  @Test
  public void theKeySetIsReadInTheCharsetOfItsBodyAndAFailedReadIsAnError() throws Exception {
    // ISO-8859-1 encodes é as one byte, so decoding with the body's own charset gives the text
    // back. trim drops the line separator that fromStream appends.
    TypedByteArray latin = new TypedByteArray("application/json; charset=ISO-8859-1",
        "{\"kid\":\"\u00e9\"}".getBytes(StandardCharsets.ISO_8859_1));
    assertEquals("{\"kid\":\"\u00e9\"}", ((String) new StringConverter().fromBody(latin, String.class)).trim());

    try {
      // The null MIME type leaves the default charset in place. An unconnected PipedInputStream
      // throws IOException on read, which fromBody must wrap in ConversionException.
      new StringConverter().fromBody(new TypedByteArray(null, new byte[1]) {
        @Override public InputStream in() {
          return new PipedInputStream();
        }
      }, String.class);
      fail();
    } catch (ConversionException expected) {
    }
  }
}
