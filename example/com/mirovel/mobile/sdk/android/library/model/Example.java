/*
 * Drives the SDK end to end inside a Robolectric test against a local sign-in server. It builds a
 * config aimed at that server, initializes the pinned client first with other bytes and then with
 * the server's keystore, initializes the SDK and installs scripted dialogs. Each job starts with a
 * fresh call list and a proxy handler that appends every callback it receives, and await pumps the
 * main looper until the first callback arrives. The static pin, newPin and confirm fields are
 * shared between the test body and the dialogs, so the jobs rely on running in the order shown.
 */
package com.mirovel.mobile.sdk.android.library.model;

import standin.SignInServer;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.handlers.InitAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.PinChangeHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RevocationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.AlertInterface;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogBase;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogSelector;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPinDialogBase;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPinDialogHandler;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.spongycastle.jce.provider.BouncyCastleProvider;

import unnamed.CryptoUtil;
import unnamed.MirovelSdk;
import unnamed.PgpCrypto;
import unnamed.PinnedClient;
import unnamed.SecureRandomFix;

/**
 * Plays the app that uses the SDK, against the stand-in server: starts it, hands the SDK its
 * config, pinning keystore and dialogs, runs each job and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

  /**
   * The same value goes to the server's constructor and into the config's app secret.
   */
  public static final String APP_SECRET = "example-app-secret";
  /**
   * Passed to the server's constructor and to every authorize, enroll and client-token request
   * below.
   */
  public static final String[] SCOPES = {"profile", "transactions"};

  /**
   * The user: the PIN the dialogs give, the one a create-PIN dialog gives, and whether
   * transactions are confirmed.
   */
  public static String pin = "1234";
  /**
   * Read by createPin; pinTooShort and pinTooLong rewrite it, and the test sets it before the PIN
   * change.
   */
  public static String newPin = "1234";
  /**
   * Both confirmation dialogs read this each time they are shown, choosing the positive or
   * negative answer.
   */
  public static boolean confirm = true;

  /**
   * The keystore hash is the hex digest of the bytes passed in; only the second PinnedClient.init
   * is given those same bytes.
   */
  public static MirovelClientConfigModel config(SignInServer server, byte[] keyStore) {
    MirovelClientConfigModel config = new MirovelClientConfigModel();
    config.setBaseUrl(server.baseUrl());
    config.setResourceBaseUrl(server.baseUrl());
    config.setAppPlatform("android");
    config.setAppIdentifier("com.example.app");
    config.setAppVersion("1.0");
    config.setAppSecret(APP_SECRET);
    config.setDeviceName("Example device");
    config.setAppScheme("exampleapp");
    config.setGetIdToken(true);
    config.setMaxPinFailures(3);
    config.setHttpClientTimeout(10000);
    config.setCertificatePinningKeyStore(1);
    // Digests a fresh stream over the array, so the array itself is left as it is for the later
    // readers.
    config.setKeyStoreHash(CryptoUtil.digestHex(new ByteArrayInputStream(keyStore)));
    return config;
  }

  /**
   * The app's resources, whose raw resource is the pinning keystore.
   */
  public static Resources keyStoreResources(Context context, final byte[] keyStore) {
    Resources base = context.getResources();
    // Keeps the app's assets, display metrics and configuration, and replaces only
    // openRawResource.
    return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
      @Override public InputStream openRawResource(int id) {
        // A new stream on each call, so every read starts at the first byte; the id is ignored, so
        // the pinning keystore id of 1 set in config, or any other id, yields these bytes.
        return new ByteArrayInputStream(keyStore);
      }
    };
  }

  /**
   * Dialogs that answer as the user would.
   */
  public static void handInDialogs() {
    // The SDK asks this singleton for its dialogs when a flow needs them, so the dialogs must be
    // installed before the first job.
    DialogProvider dialogs = DialogProvider.getInstance();
    // Answers at once with the current pin; pinForgotten is never called, so the re-registration
    // branch does not run.
    dialogs.setMirovelCurrentPinDialog(handler -> handler.pinEntered(pin.toCharArray()));
    dialogs.setMirovelCreatePinDialog(new MirovelCreatePinDialog() {
      @Override public void createPin(CreatePinHandler handler) {
        // pin is updated before it is handed over, so later current-PIN and confirmation dialogs
        // give the new value.
        pin = newPin;
        handler.pinCreated(pin.toCharArray());
      }

      @Override public void pinTooShort(int minLength) {
        // AuthorizationRules calls this on a short PIN, then CreatePinResult asks again, so the
        // next createPin gives the doubled text; "12" becomes "1212".
        newPin = newPin + newPin;
      }

      @Override public void pinTooLong(int maxLength) {
        // Cuts to the allowed length before the repeated createPin; with a maximum of 4, "123456"
        // becomes "1234".
        newPin = newPin.substring(0, maxLength);
      }
    });
    ConfirmationDialogBase confirmation = new ConfirmationDialogBase();
    confirmation.setConfirmationDialogSelector(new ConfirmationDialogSelector() {
      // Returns the same answering dialog for every notification type.
      @Override public AlertInterface selectConfirmationDialog(String notificationType) {
        return (title, message, ok, cancel, handler) -> {
          if (confirm) {
            handler.alertPositiveClick();
          } else {
            handler.alertNegativeClick();
          }
        };
      }

      // The context is not needed, since nothing is drawn.
      @Override public void setContext(Context context) {
      }
    });
    dialogs.setConfirmationDialog(confirmation);
    // Gives the current pin on confirmation and ignores the attempt counts.
    dialogs.setConfirmationWithPinDialog(new ConfirmationWithPinDialogBase() {
      @Override public void showDialog(String message, int attemptsUsed, int maxAttempts,
          ConfirmationWithPinDialogHandler handler) {
        if (confirm) {
          handler.confirmed(pin.toCharArray());
        } else {
          handler.canceled();
        }
      }
    });
  }

  /**
   * The browser: trusts the keystore's certificate, follows the authorization URL at the server and
   * gives the redirect back to the SDK.
   */
  public static InitAuthorizationHandler browser(final byte[] keyStore) {
    // Builds a TLS context from the server's keystore, requests the authorization URL and passes
    // the Location header back to the SDK as the app would receive it.
    return url -> {
      try {
        // Loads the keystore as BKS through the Bouncy Castle provider, with an empty password.
        KeyStore trusted = KeyStore.getInstance("BKS", new BouncyCastleProvider());
        trusted.load(new ByteArrayInputStream(keyStore), new char[0]);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trustManagers.getTrustManagers(), null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setSSLSocketFactory(ssl.getSocketFactory());
        // Redirects are not followed, because the target uses the app's scheme; the first
        // response's Location header is the redirect.
        connection.setInstanceFollowRedirects(false);
        Uri redirect = Uri.parse(connection.getHeaderField("Location"));
        // shouldIgnoreUri is false only for the app's scheme and redirect host while an
        // authorization handler is set; otherwise nothing reaches the handler, and the job's await
        // fails after 60 seconds.
        if (!MirovelSdk.getAuthorizationFlow().shouldIgnoreUri(redirect)) {
          MirovelSdk.getAuthorizationFlow().handleRedirect(redirect);
        }
      } catch (Exception e) {
        // initAuthorization declares no checked exceptions, so any failure of keystore loading,
        // TLS setup or the request is rethrown unchecked.
        throw new IllegalStateException(e);
      }
    };
  }

  /**
   * A handler of any of the SDK's handler interfaces that records the calls it gets, by name and,
   * where there are any, arguments.
   */
  @SuppressWarnings("unchecked")
  public static <T> T recorder(Class<T> type, List<String> calls) {
    // Every method of the interface, and equals, hashCode and toString on the proxy, reaches this
    // lambda, which returns null.
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      // authorizationSuccess() is recorded as "authorizationSuccess", and
      // requestErrorInvalidGrant(2) is recorded as "requestErrorInvalidGrant[2]".
      calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
      return null;
    });
  }

  /**
   * Runs the main looper, where the SDK's callbacks arrive, until done holds.
   */
  public static void await(BooleanSupplier done) throws InterruptedException {
    // Deadline of 60 seconds of wall-clock time, checked before each round.
    long end = System.currentTimeMillis() + 60000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      // Runs the tasks queued on the main looper so posted callbacks are delivered; the short
      // sleep lets other threads progress.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
  }

  /**
   * Starts a job with a list for its handler's calls, and returns the list once a call came.
   */
  public static List<String> calls(Consumer<List<String>> start) throws InterruptedException {
    // Synchronized because callbacks may arrive on another thread than the test's.
    List<String> calls = Collections.synchronizedList(new ArrayList<>());
    start.accept(calls);
    // Returns after the first call; the list stays live, so calls arriving later still appear in
    // it.
    await(() -> !calls.isEmpty());
    return calls;
  }

  /**
   * Prints, for example, "first sign-in: [authorizationSuccess]".
   */
  private static void run(String job, Consumer<List<String>> start) throws InterruptedException {
    System.out.println(job + ": " + calls(start));
  }

  @Test
  public void run() throws Exception {
    // Runs before the server starts and before the SDK is initialized.
    SecureRandomFix.applyPrngFix();
    System.out.println("PRNG fix returned");
    SignInServer server = new SignInServer(APP_SECRET, SCOPES);
    Context context = RuntimeEnvironment.getApplication();
    // These bytes feed the config digest, the pinned client's resources and the browser's TLS
    // context.
    byte[] keyStore = server.pinningKeyStore();
    MirovelClientConfigModel config = config(server, keyStore);
    try {
      // These bytes do not match the config's hash; a SecurityException is caught and printed, and
      // nothing is printed if none is thrown.
      PinnedClient.init(keyStoreResources(context, "not the keystore".getBytes(StandardCharsets.UTF_8)), config);
    } catch (SecurityException e) {
      System.out.println("keystore with another digest: SecurityException");
    }
    // Initialized with the matching bytes before MirovelSdk.init and before any request.
    PinnedClient.init(keyStoreResources(context, keyStore), config);
    MirovelSdk.init(config, context);
    handInDialogs();

    // With no client yet, authorize registers one and then runs again. Validation and the config
    // fetch lead to the browser, and the code exchange leads to the create-PIN dialog before
    // success.
    run("first sign-in", calls -> MirovelSdk.getAuthorizationFlow().authorize(SCOPES,
        recorder(MirovelAuthorizationHandler.class, calls), browser(keyStore)));
    // With a refresh token stored, this goes through the current-PIN dialog, a token read and a
    // refresh, without the browser.
    run("returning sign-in", calls -> MirovelSdk.getAuthorizationFlow().authorize(SCOPES,
        recorder(MirovelAuthorizationHandler.class, calls), browser(keyStore)));
    // Set before the PIN change, so the create-PIN dialog gives 5678 and pin follows it.
    newPin = "5678";
    // handlePinCheck calls no handler when no refresh token is held, and this job would then time
    // out. Otherwise it asks the current PIN, refreshes and then asks the new PIN, reporting to
    // this recorder.
    run("change PIN to 5678", calls -> MirovelSdk.getAuthorizationFlow().handlePinCheck(
        recorder(PinChangeHandler.class, calls)));

    run("enrollment", calls -> MirovelSdk.getEnrollmentClient().enroll("push-token", SCOPES,
        recorder(MirovelMobileAuthEnrollmentHandler.class, calls), browser(keyStore)));
    // The push Bundle's key is hidden in the SDK: a Bundle without it ends with a log line.
    MirovelSdk.getAuthenticationRequestHandler().handleAuthenticationRequest(new Bundle());
    // The client registered during the first sign-in.
    String clientId = MirovelSdk.getClientManager().getClient().getClientId();
    // One transaction without a PIN prompt, then one with a PIN prompt.
    for (boolean withPin : new boolean[] {false, true}) {
      String transactionId = server.createTransaction(clientId, "Pay 10 EUR?", withPin, 3, "payment");
      // Decrypts the transaction data with the enrollment key pair's secret key, using the client
      // secret as the passphrase.
      byte[] data = PgpCrypto.decrypt(server.transactionData(transactionId),
          MirovelSdk.getEnrollmentClient().getKeyPair().getSecretKey(), MirovelSdk.getClientManager().getClient().getClientSecret().toCharArray());
      // Hands the parsed request straight to the SDK, without going through a push Bundle.
      MirovelSdk.getAuthenticationRequestHandler().handleRequest(new Gson().fromJson(new String(data, StandardCharsets.UTF_8), AuthenticationRequest.class));
      // Waits until the server's status leaves "pending", then prints that status.
      await(() -> !server.transactionStatus(transactionId).equals("pending"));
      System.out.println("transaction " + (withPin ? "with PIN" : "confirmed") + ": "
          + server.transactionStatus(transactionId));
    }

    TokenRepository tokens = MirovelSdk.getTokenRepository();
    // A client-credentials request; its first callback ends the job.
    run("client token", calls -> tokens.requestClientToken("client_credentials", SCOPES,
        recorder(MirovelTokenRequestHandler.class, calls)));
    // Checks whether the repository now holds a client token.
    System.out.println("client token held: " + (tokens.getClientToken() != null));
    // The same call with grant type "password"; the recorder shows whichever callback arrives.
    run("client token with an unknown grant type", calls -> tokens.requestClientToken("password", SCOPES,
        recorder(MirovelTokenRequestHandler.class, calls)));
    run("revoke access token", calls -> tokens.revokeToken(MirovelSdk.getClientManager().getClient(), "access_token",
        recorder(RevocationHandler.class, calls)));
    run("revoke client tokens", calls -> tokens.revokeClientTokens(MirovelSdk.getClientManager().getClient(),
        recorder(RevocationHandler.class, calls)));
    // Not reached if an earlier step throws or times out.
    server.stop();
  }
}
