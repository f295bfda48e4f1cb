/*
 * Takes a push-style authentication request from a Bundle and carries it through to an answer sent
 * to the server. First it checks that the bundle names a transaction and that a secret key and a
 * client secret exist. It then fetches the encrypted transaction data, decrypts and parses it, and
 * shows a confirmation dialog or a PIN dialog. The user's choice comes back through the nested
 * dialog handlers, and network results come back through the Retrofit callbacks. pinAttempts,
 * keyed by transaction id, is the state they share: handleRequest resets an entry,
 * RefreshTokenReadResult raises it, and pinCheck and processRequest read it. Log strings are built
 * at run time from byte tables by one decode method per class.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mirovel.mobile.sdk.android.library.handlers.ReadRefreshTokenHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest;
import com.mirovel.mobile.sdk.android.library.model.entity.BundlePair;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogHandler;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPinDialogBase;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPinDialogHandler;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

import unnamed.CryptoUtil;
import unnamed.PgpCrypto;
import unnamed.PgpException;
import unnamed.PgpKeyPair;
import unnamed.PinnedClient;

/**
 * An instance is built once with its collaborators. The nested result and callback classes, apart
 * from AnswerCallback, keep a reference back to it and call its package-private methods.
 */
public final class AuthenticationRequestHandler {

  /**
   * Shared table for decode(). Every offset and key passed to decode() is tied to positions here,
   * including the decode(168, 25, 30) call in RefreshTokenReadResult. Inserting or
   * removing entries changes every string built from it.
   */
  private static final byte[] ENCODED = {13, 37, -8, 0, -13, 0, -7, 14, -10, -7, -34, 78, -68, -10, 2, 3, -10, -7, 83, -84, 13, 1,
      -16, 12, -16, 83, -66, -22, 20, -9, -4, 10, -2, -11, 6, 56, 11, -68, 1, -14, 77, -79, -2, -6, 83, -73, 6,
      -14, 9, -9, 6, 68, -81, -6, 1, 10, 71, -78, 7, -15, -1, 17, -7, 1, 54, -28, -9, -4, 6, 0, 67, -85, 4, 78,
      -69, -2, 1, -16, -8, 8, -5, 83, -81, -6, 1, 10, 71, -79, -2, -6, 10, 2, -4, 5, 1, -20, 10, -7, 0, 77, -88,
      13, -12, 11, 71, -70, -20, 20, -3, -12, -5, 10, -7, 0, 77, -28, -9, -4, 6, 0, 67, -85, 4, 78, -69, -2, 1,
      -16, -8, 8, -5, 83, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -78, 7, -15, -1, 17, -7, 1,
      68, -69, -18, 15, 68, -85, 4, 78, -70, -20, 20, -3, -12, -5, 10, -7, 0, 77, -28, -9, -4, 6, 0, 67, -85, 4,
      78, -84, 13, -10, 9, 67, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -15, 2, 0, 0,
      -6, 13, 68, -69, -18, 15, 68, -85, 4, 78, -70, -10, 10, -16, -8, 8, -5, 10, -7, 0, 77, -70, -14, -1, 2, -4,
      2, -20, 18, -34, -6, 83, -66, 64, -87, 20, -12, 2, 4, 67, -78, -3, 12, -8, -4, 6, 68, -66, -21, 0, 11, 2,
      -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -13, -5, 15, -15, -2, 71, 11, -79, -2, -6, 83, -73, 6, -14,
      9, -9, 2, -6, 6, 70, -83, 12, -13, -5, 15, -15, -2, 69, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0,
      32, -35, 10, -2, -8, -34, 78, -49, 8, -10, 47, -76, 5, -21, 88, -66, -22, 20, -9, -4, 10, -2, -11, 6, 68,
      -85, 4, 78, -73, 6, -14, 9, -9, 6, 68, -81, -6, 1, 10, 57, -28, -9, -4, 6, 0, 67, -85, 4, 78, -81, 14, -18,
      -2, 13, 68, -69, -2, 1, -16, -8, 8, -5, 14, 0, 67, -81, -6, 1, 10, 71, -78, 7, -15, -1, 17, -7, 1, 68, -85,
      4, 78, -78, -3, 12, -8, -4, 6, 68, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -13,
      -5, 15, -15, -2, 83, -88, 13, -12, 11, 71, -70, -20, 20, -3, -12, -5, 10, -7, 0, 77, -34, 78, -83, 12, -2,
      -13, 12, -15, 10, 71, -85, 4, 3, 5, -10, 77, -66, -22, 20, -9, -4, 10, -2, -11, 6, 56, 11, -68, 1, -14, 77,
      -79, -2, -6, 83, -83, 12, -15, 2, 0, 0, 9, 67, -81, 6, -6, 77, -83, 12, -13, -5, 11, -10, 12, 0, 67, -66,
      -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -13, -5, 15, -15, -2, 69, -46, -1, 2, -4, 81,
      -80, 11, -1, -19, 2, -1, 12, 0, 67, -69, -18, 2, 8, -6, 6, 70, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20,
      10, -7, 0, 77, -78, 7, -15, -1, 17, -7, 1, 68, -81, 14, -18, -2, 9, -6, 6, 58, 11};
  /**
   * Static initialisers run in textual order, so ENCODED must stay declared above TAG; otherwise
   * decode() reads a null array. RefreshTokenReadResult also logs under TAG.
   */
  static final String TAG = decode(295, ENCODED[51], -ENCODED[313]);
  /**
   * Not final; the values derived from it are table offsets: 97 & 0xbf = 33 in
   * parseAuthenticationRequest, and 97 | 0xe = 111 and 97 | 0x84 = 229 in decryptRequest, so any
   * write to it moves those strings.
   */
  private static int SEED = 97;

  /**
   * Raw map from transaction id to the Integer count of PIN answers sent; reads cast the value
   * back, and no method in this class removes entries.
   */
  final HashMap pinAttempts;
  final AuthenticationService authenticationService;
  final EnrollmentClient enrollmentClient;
  final TokenRepository tokenRepository;
  private final ClientManager clientManager;


  public AuthenticationRequestHandler(
      MirovelClientConfigModel configModel,
      TokenRepository tokenRepository,
      ClientManager clientManager,
      EnrollmentClient enrollmentClient
  ) {
    // PinnedClient supplies the HTTP client; only the base URL is taken from configModel, which is
    // not kept after the constructor.
    OkClient networkClient = PinnedClient.getClient();
    // Each call on the service uses the configured base URL and the OkClient from PinnedClient.
    authenticationService = new RestAdapter.Builder()
        .setClient(networkClient)
        .setEndpoint(configModel.getBaseUrl())
        .setLogLevel(RestAdapter.LogLevel.BASIC)
        .build()
        .create(AuthenticationService.class);

    this.tokenRepository = tokenRepository;
    this.enrollmentClient = enrollmentClient;
    this.clientManager = clientManager;
    // Created empty per instance, so attempt counts last only as long as this handler.
    pinAttempts = new HashMap<>();
  }

  /**
   * Each failed precondition ends with a debug log and a plain return; the caller gets no result
   * or exception, and nothing is sent to the server.
   */
  public final void handleAuthenticationRequest(Bundle bundle) {
    // The bundle key name is built from the table with two arguments read from ENCODED itself
    // (ENCODED[3] and ENCODED[21]), so table edits change which key is looked up.
    if (!bundle.containsKey(decode(ENCODED[3], -ENCODED[522], ENCODED[21]))) {
      Log.d(TAG, decode(232, 23, -ENCODED[27]));
      return;
    }
    // The pair's name becomes the transaction id used in the fetch URL.
    BundlePair bundlePair = new BundlePair(bundle);

    if (bundlePair.getName() == null || bundlePair.getName().isEmpty()) {
      // A null or empty name is logged with the same message as a missing key.
      Log.d(TAG, decode(232, 23, -ENCODED[27]));
      return;
    }
    PgpKeyPair keyPair = this.enrollmentClient.getKeyPair();
    // A missing key pair and a key pair without a secret key both lead to the same early return.
    byte[] signingKey = (keyPair == null) ? null : keyPair.getSecretKey();

    if (signingKey == null) {
      Log.d(TAG, decode(313, 51, -ENCODED[27]));
      return;
    }

    ClientCredentials client = this.clientManager.getClient();
    String encryptionKey = (client == null) ? null : client.getClientSecret();

    if (encryptionKey == null) {
      byte offset = ENCODED[34];
      // ENCODED[34] is 6, so the length key is 6 | 0x19 = 31 and decode builds a 56-character
      // message, reading the table from offset 10.
      Log.d(TAG, decode(offset, offset | 0x19, -ENCODED[27]));
      return;
    }

    final String transactionId = bundlePair.getName();
    // getClient() is read again here instead of reusing the client checked above.
    String deviceId = this.clientManager.getClient().getClientId();
    // The fetch runs asynchronously; TransactionFetchCallback keeps transactionId for its logs and
    // continues through parseAuthenticationRequest and handleRequest.
    authenticationService.fetchAuthenticationMessage(transactionId, deviceId, new TransactionFetchCallback(this, transactionId));
  }

  /**
   * Returns null on an IOException or on any failure inside decryptRequest;
   * TransactionFetchCallback treats null as "stop". The cast requires the response body to
   * be a ByteArrayInputStream.
   */
  AuthenticationRequest parseAuthenticationRequest(TypedInput typedInput) {
    AuthenticationRequest authenticationRequest = null;
    try {
      ByteArrayInputStream inputStream = (ByteArrayInputStream) typedInput.in();

      // The keys are read again at parse time and passed on as they are; the checks in
      // handleAuthenticationRequest ran before the network round trip.
      PgpKeyPair keyPair = this.enrollmentClient.getKeyPair();
      byte[] signingKey = (keyPair == null) ? null : keyPair.getSecretKey();

      ClientCredentials client = this.clientManager.getClient();
      String encryptionKey = (client == null) ? null : client.getClientSecret();

      authenticationRequest = decryptRequest(inputStream, signingKey, encryptionKey);
    } catch (IOException e) {
      // SEED is 97, so length is 33 and the call is decode(513, 33, 31), a 54-character message.
      int length = SEED & 0xbf;
      Log.d(TAG, decode(513, length, length - 2), e);
    }
    return authenticationRequest;
  }

  /**
   * The body is read as text and parsed as a JSON object, and one string field is taken and
   * Base64-decoded. That is PGP-decrypted with the secret key and with the client secret as
   * passphrase, then mapped by Gson. Each caught failure logs and returns null.
   */
  private static AuthenticationRequest decryptRequest(ByteArrayInputStream inputStream, byte[] signingKey, String dataKey) {
    String transactionSessionContent = readStream(inputStream);

    JSONObject transactionSessionContentJson;
    try {
      transactionSessionContentJson = new JSONObject(transactionSessionContent);
    } catch (JSONException e) {
      // SEED | 0xe is 111; both JSON failures share this prefix, followed by the exception
      // message.
      Log.d(TAG, decode(SEED | 0xe, 29, 30) + e.getMessage());
      return null;
    }

    String authenticationContent;
    try {
      // ENCODED[18] is 83 and ENCODED[3] is 0, so the field name is decode(229, 83, 0), four
      // characters long.
      authenticationContent = transactionSessionContentJson.getString(decode(SEED | 0x84, ENCODED[18], ENCODED[3]));
    } catch (JSONException e) {
      Log.d(TAG, decode(SEED | 0xe, 29, 30) + e.getMessage());
      return null;
    }

    // The field holds standard Base64 (Base64.DEFAULT), whereas answers are encoded with the
    // URL-safe alphabet.
    byte[] encryptedData = Base64.decode(authenticationContent, Base64.DEFAULT);

    byte[] rawJson;
    try {
      // dataKey, the client secret, becomes the char[] passphrase; signingKey is the enrollment
      // secret key.
      rawJson = PgpCrypto.decrypt(encryptedData, signingKey, dataKey.toCharArray());
    } catch (PgpException e) {
      Log.d(TAG, decode(61, 36, 30) + e.getMessage());
      return null;
    }

    // Uses the platform default charset, which is UTF-8 on Android.
    String decryptedJson = new String(rawJson);

    AuthenticationRequest authenticationRequest = null;
    Gson gson = new Gson();
    try {
      authenticationRequest = gson.fromJson(decryptedJson, AuthenticationRequest.class);
    } catch (JsonParseException e) {
      byte offset = ENCODED[3];
      // offset is ENCODED[3] = 0, so this is decode(348, 0, 30), an 87-character prefix; a Gson
      // failure falls through to return null.
      Log.d(TAG, decode(348, offset, offset | 0x1e) + e.getMessage());
    }

    return authenticationRequest;
  }

  /**
   * Joins lines with their terminators removed, so multi-line JSON arrives as one line; returns
   * null if reading fails.
   */
  private static String readStream(ByteArrayInputStream inputStream) {
    StringBuilder stringBuilder = new StringBuilder();
    BufferedReader bufferedReader;
    String line;
    try {
      // InputStreamReader here uses the platform default charset.
      bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
      while ((line = bufferedReader.readLine()) != null) {
        stringBuilder.append(line);
      }
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
    return stringBuilder.toString();
  }

  /**
   * When getOptions().isPinRequired() is true, the attempt count is reset to 0 and the PIN flow
   * starts at once. Otherwise a plain confirmation dialog is shown first, and its result goes to
   * ConfirmationResult.
   */
  void handleRequest(AuthenticationRequest authenticationRequest) {
    if (authenticationRequest.getOptions().isPinRequired()) {
      // Only PIN requests reset the count, and put overwrites, so a repeated request with the same
      // id starts again from zero.
      pinAttempts.put(authenticationRequest.getId(), 0);
      processRequest(authenticationRequest);
      return;
    }
    // Non-PIN requests never touch pinAttempts; ConfirmationResult maps confirm to acceptRequest
    // and cancel to rejectRequest.
    DialogProvider.getInstance().getConfirmationDialog()
        .showDialog(authenticationRequest.getMessage(), authenticationRequest.getOptions().getNotificationType(), new ConfirmationResult(this, authenticationRequest));
  }

  /**
   * Called first from handleRequest and again from PinAnswerCallback.failure on each retry, so
   * every retry shows a fresh PIN dialog with the updated count.
   */
  void processRequest(final AuthenticationRequest authenticationRequest) {
    // With tokenRepository.hasRefreshToken() false, the request is rejected with
    // authenticated=false and no dialog is shown.
    if (!tokenRepository.hasRefreshToken()) {
      Log.d(TAG, decode(434, ENCODED[58], -ENCODED[27]));
      answerRequest(authenticationRequest.getId(), authenticationRequest.getSessionId(), false);
      return;
    }

    ConfirmationWithPinDialogBase confirmationWithPinDialog = DialogProvider.getInstance().getConfirmationWithPinDialog();

    String message = authenticationRequest.getMessage();
    String transactionId = authenticationRequest.getId();
    // The dialog receives the attempts already used (0 for an unseen id) and the limit
    // getOptions().getMaxPinAttempts(), the same limit pinCheck compares against.
    confirmationWithPinDialog.showDialog(message,
        pinAttempts.containsKey(transactionId) ? ((Integer) pinAttempts.get(transactionId)).intValue() : 0,
        authenticationRequest.getOptions().getMaxPinAttempts(),
        new PinConfirmationResult(this, authenticationRequest)
    );
  }

  void readRefreshToken(char[] pin, AuthenticationRequest authenticationRequest) {
    // RefreshTokenReadResult receives either the refresh token or the exception from this
    // read.
    tokenRepository.readRefreshToken(pin, new RefreshTokenReadResult(this, authenticationRequest));
  }

  /**
   * Sends authenticated=true with only the encrypted session id; the refresh token is sent only on
   * the PIN path in RefreshTokenReadResult.
   */
  void acceptRequest(String transactionId, String transactionSessionId) {
    answerRequest(transactionId, transactionSessionId, true);
  }

  /**
   * Used by both dialog cancels; it answers authenticated=false for the request's own id and
   * session id.
   */
  void rejectRequest(AuthenticationRequest authenticationRequest) {
    answerRequest(authenticationRequest.getId(), authenticationRequest.getSessionId(), false);
  }

  // true once the recorded PIN attempts for the transaction reach the allowed maximum
  boolean pinCheck(AuthenticationRequest authenticationRequest) {
    int pinAttempt = 0;
    String transactionId = authenticationRequest.getId();
    // An id without an entry counts as 0 attempts.
    if (pinAttempts.containsKey(transactionId)) {
      pinAttempt = (Integer) pinAttempts.get(transactionId);
    }

    boolean pinCheck;
    // The comparison is >=. With a limit of 3, counts 0 to 2 give false and 3 gives true. The
    // count is raised in RefreshTokenReadResult before each PIN answer is sent.
    if (pinAttempt >= authenticationRequest.getOptions().getMaxPinAttempts()) {
      pinCheck = true;
    } else {
      pinCheck = false;
    }
    return pinCheck;
  }

  /**
   * The session id is a hex string that CryptoUtil.fromHex turns into bytes. Those are
   * PGP-encrypted with enrollmentClient.loadKeyBytes() and then Base64-encoded URL-safe with no
   * line wrap, so the result fits one form field. On PgpException nothing is sent, so the server
   * gets no answer from this call.
   */
  void answerRequest(String transactionId, String transactionSessionId, final boolean authenticated) {
    String encryptedTransactionSessionId;
    try {
      byte[] key = enrollmentClient.loadKeyBytes();
      encryptedTransactionSessionId = Base64.encodeToString(PgpCrypto.encrypt(CryptoUtil.fromHex(transactionSessionId), key), Base64.NO_WRAP | Base64.URL_SAFE);
    } catch (PgpException e) {
      Log.e(TAG, decode(168, 25, 30) + e.getMessage());
      return;
    }
    // AnswerCallback only logs; a failed POST is not retried.
    authenticationService.answerAuthenticationRequest(transactionId, encryptedTransactionSessionId, authenticated, new AnswerCallback(authenticated));
  }

  // Rebuilds an obfuscated string from the encoded table.
  static String decode(int offset, int lengthKey, int startKey) {
    // Produces 87 - lengthKey bytes. The first is 100 - startKey, and each next one is the
    // previous minus ENCODED[offset + 4 + i] minus 1, kept as a byte so values wrap. For
    // decode(229, 83, 0) the length is 4 and ENCODED[233] to ENCODED[235] are read.
    int length = 87 - lengthKey;
    int current = 100 - startKey;
    int index = 0;
    offset += 4;
    byte[] out = new byte[length];
    while (true) {
      out[index++] = (byte) current;
      if (index == length) {
        // The hibyte constructor maps each byte b to the char b & 0xff; intern makes equal results
        // share one instance.
        return new String(out, 0).intern();
      }
      byte step = ENCODED[offset];
      offset++;
      current = current - step - 1;
    }
  }

  /**
   * Logs the result of a plain answer under its own tag; nothing else reacts to it.
   */
  private static final class AnswerCallback implements Callback<Response> {
    private static final byte[] DATA = {5, -68, 102, -5, -45, -5, -4, 18, -13, 82, -38, -27, -8, -3, 7, 1, 42, 26,
        -52, 1, 12, 3, -9, -6, 11, 6, 2, -19, 11, -6, 1, 33, -34, 11, -1, -7, -45, -5, -4, 18, -13, 82, -51,
        -34, 18, 0, -2, -14, 0, 71, 12, -83, 14, -9, 10, 68};

    private final boolean authenticated;

    AnswerCallback(boolean authenticated) {
      this.authenticated = authenticated;
    }

    @Override
    public void success(Response response, Response response2) {
      // DATA[45] = 0, DATA[14] = 7 and DATA[26] = 2 give a 19-character tag read from offset 18;
      // failure uses the same tag.
      String tag = decode(DATA[45], DATA[14], DATA[26]).intern();
      byte start = DATA[45];
      // With DATA[21] = 3 the message is decode(0, 16, 3): 21 characters from offset 36, followed
      // by the boolean.
      Log.d(tag, decode(start, start | 0x10, DATA[21]).intern() + authenticated);
    }

    @Override
    public void failure(RetrofitError error) {
      String tag = decode(DATA[45], DATA[14], DATA[26]).intern();
      byte start = DATA[45];
      // With start 0 all three keys are 0: a 15-character prefix from offset 4, then the error
      // message.
      Log.e(tag, decode(start, start, start).intern() + error.getMessage());
    }

    // Rebuilds an obfuscated string from the encoded table.
    private static String decode(int startKey, int offsetKey, int lengthKey) {
      // Length is 2 * lengthKey + 15 and the first byte is 3 * startKey + 65. Each next byte
      // subtracts DATA[offset], with offset starting at 2 * offsetKey + 4; unlike the outer decode
      // there is no extra minus 1.
      int length = 2 * lengthKey + 15;
      int offset = 2 * offsetKey + 4;
      int current = 3 * startKey + 65;
      byte[] out = new byte[length];
      int index = 0;
      while (true) {
        out[index++] = (byte) current;
        if (index == length) {
          return new String(out, 0);
        }
        current = current - DATA[offset];
        offset++;
      }
    }
  }

  /**
   * Result of the PIN confirmation dialog: a PIN reads the refresh token, a cancel refuses.
   */
  static final class PinConfirmationResult implements ConfirmationWithPinDialogHandler {

    final AuthenticationRequestHandler handler;
    final AuthenticationRequest authenticationRequest;

    PinConfirmationResult(AuthenticationRequestHandler handler, AuthenticationRequest authenticationRequest) {
      this.handler = handler;
      this.authenticationRequest = authenticationRequest;
    }

    @Override
    public void confirmed(char[] pin) {
      // No attempt is counted here; RefreshTokenReadResult.readSuccess counts it only once the
      // token was read.
      handler.readRefreshToken(pin, authenticationRequest);
    }

    @Override
    public void canceled() {
      handler.rejectRequest(authenticationRequest);
    }
  }

  /**
   * Continues the PIN path after tokenRepository has tried to read the refresh token with the
   * entered PIN.
   */
  static final class RefreshTokenReadResult implements ReadRefreshTokenHandler {

    private static final byte[] DATA = {97, -113, -7, -46, -52, 1, 12, 3, -9, -6, 11, 6, 2, -19, 11, -6, 1, 33, -34, 11,
        -1, -7, -27, -8, -3, 7, 1, 68, -84, 5, 79, -71, 2, -15, 84, -82, 13, -1, -12, 13, -14, 11, 72, -84, 5, 4, 6,
        -9, 64};

    final AuthenticationRequestHandler handler;
    final AuthenticationRequest authenticationRequest;

    RefreshTokenReadResult(AuthenticationRequestHandler handler, AuthenticationRequest authenticationRequest) {
      this.handler = handler;
      this.authenticationRequest = authenticationRequest;
    }

    @Override
    public void readSuccess(String refreshToken) {
      final String transactionId = authenticationRequest.getId();
      int pinAttempt = 0;
      if (handler.pinAttempts.containsKey(transactionId)) {
        pinAttempt = (Integer) handler.pinAttempts.get(transactionId);
      }
      // The attempt is counted before sending, so pinCheck in PinAnswerCallback already
      // includes it if the server refuses. It stays counted even if encryption below fails and
      // nothing is sent.
      pinAttempt++;
      handler.pinAttempts.put(transactionId, pinAttempt);
      try {
        byte[] sessionKey = handler.enrollmentClient.loadKeyBytes();
        // The session id and the refresh token are both parsed as hex before encryption, and both
        // results use URL-safe Base64 without wrapping.
        String encryptedAuthenticationToken = Base64.encodeToString(PgpCrypto.encrypt(CryptoUtil.fromHex(authenticationRequest.getSessionId()), sessionKey), Base64.NO_WRAP | Base64.URL_SAFE);
        // enrollmentClient.loadKeyBytes() is called again rather than reusing sessionKey.
        byte[] refreshTokenKey = handler.enrollmentClient.loadKeyBytes();
        String encryptedRefreshToken = Base64.encodeToString(PgpCrypto.encrypt(CryptoUtil.fromHex(refreshToken), refreshTokenKey), Base64.NO_WRAP | Base64.URL_SAFE);

        // authenticated is always true on this path; refusals go through answerRequest instead.
        handler.authenticationService.answerAuthenticationRequestWithPin(
            authenticationRequest.getId(),
            encryptedAuthenticationToken,
            encryptedRefreshToken,
            true,
            new PinAnswerCallback(handler, authenticationRequest)
        );
      } catch (PgpException e1) {
        // Logs with the same outer-table message as answerRequest; nothing is sent, so the server
        // gets no answer from this round.
        Log.e(AuthenticationRequestHandler.TAG, AuthenticationRequestHandler.decode(168, 25, 30) + e1.getMessage());
        return;
      }
    }

    @Override
    public void readException(Exception e) {
      // DATA[5] is 1, so the tag is decode(0, 1, 0): 19 characters from offset 22 - 18 = 4.
      int length = DATA[5] - 1;
      byte offset = DATA[5];
      String tag = decode(length, offset, offset - 1).intern();
      byte start = DATA[5];
      // The message is decode(1, 0, 1): 28 characters starting at offset 22.
      Log.d(tag, decode(start, start - 1, DATA[5]).intern());
      // A failed token read ends the transaction with authenticated=false at once, with no retry
      // and no increase of pinAttempts, unlike a server refusal handled by PinAnswerCallback.
      handler.answerRequest(authenticationRequest.getId(), authenticationRequest.getSessionId(), false);
    }

    // Rebuilds an obfuscated string from the encoded table.
    private static String decode(int lengthKey, int offsetKey, int startKey) {
      // Offset is 22 - 18 * offsetKey and length is 9 * lengthKey + 19, so keys 0 and 1 give
      // offsets 22 or 4 and lengths 19 or 28. The first byte is 5 * startKey + 65, and each next
      // one subtracts DATA[offset].
      int offset = 22 - offsetKey * 18;
      int length = lengthKey * 9 + 19;
      int current = 5 * startKey + 65;
      byte[] out = new byte[length];
      int last = length - 1;
      int index = 0;
      while (true) {
        out[index] = (byte) current;
        if (index == last) {
          return new String(out, 0);
        }
        index++;
        current = current - DATA[offset];
        offset++;
      }
    }

  }

  /**
   * Result of the plain confirmation dialog.
   */
  static final class ConfirmationResult implements ConfirmationDialogHandler {

    final AuthenticationRequestHandler handler;
    final AuthenticationRequest authenticationRequest;

    ConfirmationResult(AuthenticationRequestHandler handler, AuthenticationRequest authenticationRequest) {
      this.handler = handler;
      this.authenticationRequest = authenticationRequest;
    }

    @Override
    public void confirmed() {
      // A confirm answers true for the request's own id and session id.
      handler.acceptRequest(authenticationRequest.getId(), authenticationRequest.getSessionId());
    }

    @Override
    public void canceled() {
      handler.rejectRequest(authenticationRequest);
    }
  }

  /**
   * Handles the fetch of transaction data started in handleAuthenticationRequest; a parsed request
   * moves on to handleRequest.
   */
  static final class TransactionFetchCallback implements Callback<Response> {

    private static final byte[] DATA = {99, -53, 28, 113, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -78, 7,
        -15, -1, 17, -7, 1, 68, -84, -3, 17, -1, -3, -15, -1, 12, -16, 8, -1, -14, 88, -71, 0, -16, 16, -6, 2, 0,
        55, 11, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 32, -35, 10, -2, -8, 25, -34, 1, -16, -8, 8, -5,
        10, -6, 6, 70, -85, 11, 2, 68, -75, -10, 3, 0, 77, -83, 12, -15, 2, 0, 0, -6, 13, 68, -69, -6, 4, 67, -79,
        -2, -6, 83, -83, 12, -15, -3, 8, -9, 83, -74, -6, 77, -66, 64, -87, 20, -12, 2, 4, 67, -78, -3, 12, -8, -4,
        6, 68, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -13, -5, 15, -15, -2, 71, 11,
        -74, 1, -8, -2, -4, 8, -6, 6, 70, -85, 11, 2, 68, -81, -6, 1, 10, 71, -78, 7, -15, -1, 17, -7, 1, -28, -9,
        -4, 6, 0, 67, -85, 4, 78, -71, 0, -16, 16, -6, 71, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0,
        77, -78, 7, -15, -1, 17, -7, 1, 56, 11};
    /**
     * Not final; used only as SEED | 0x28, which is 22 | 40 = 62.
     */
    private static int SEED = 22;

    final AuthenticationRequestHandler handler;
    final String transactionId;

    TransactionFetchCallback(AuthenticationRequestHandler handler, String transactionId) {
      this.handler = handler;
      this.transactionId = transactionId;
    }

    @Override
    public void success(Response result, Response response) {
      // DATA[22] = 17 and DATA[19] = 7 give a 19-character tag; the same call is repeated for each
      // log in this class.
      String tag = decode(43, DATA[22], DATA[19]);
      byte offset = DATA[21];
      // DATA[21] is -1, and -1 & 0x2b = 43, so the message is decode(-1, 43, 7): 45 characters,
      // followed by the transaction id.
      Log.d(tag, decode(offset, offset & 0x2b, DATA[19]) + transactionId);
      AuthenticationRequest request = handler.parseAuthenticationRequest(response.getBody());
      if (request == null) {
        // A null parse ends here with an error log and no answer to the server; the call is
        // decode(62, 109, 10), 111 characters.
        Log.e(decode(43, DATA[22], DATA[19]), decode(SEED | 0x28, 109, DATA[10]));
        return;
      }
      handler.handleRequest(request);
    }

    @Override
    public void failure(RetrofitError error) {
      String tag = decode(43, DATA[22], DATA[19]);
      String message = decode(172, 38, DATA[33]) + transactionId;
      byte length = DATA[5];
      // Only a warning is logged: the fetch is not retried and no answer is sent. decode(61, 0, 0)
      // gives a 2-character piece between the transaction id and the error message.
      Log.w(tag, message + decode(61, length, length) + error.getMessage());
    }

    // Rebuilds an obfuscated string from the encoded table.
    private static String decode(int offset, int length, int start) {
      // The length grows by 2 and the first byte is start + 58. Offset moves by 4 and then by 1
      // more before the first read, so each next byte is the previous minus DATA[offset + 5 + i]
      // minus 1. For decode(43, 17, 7) that is 19 characters reading DATA[48] onward.
      int current = start + 58;
      length += 2;
      offset += 4;
      byte[] out = new byte[length];
      int last = length - 1;
      int index = 0;
      while (true) {
        out[index] = (byte) current;
        offset++;
        if (index == last) {
          return new String(out, 0).intern();
        }
        index++;
        current = current - DATA[offset] - 1;
      }
    }
  }

  /**
   * Result of the POST that carries the refresh token: success only logs, and failure either
   * retries the PIN dialog or stops.
   */
  static final class PinAnswerCallback implements Callback<Response> {

    private static final byte[] DATA = {71, -90, 61, -37, -45, -5, -4, 18, -13, 82, -83, 14, -9, 10, 68, -83, -2, 18, 0,
        -2, -14, 0, 13, -15, 9, 0, -13, -52, 1, 12, 3, -9, -6, 11, 6, 2, -19, 11, -6, 1, 33, -34, 11, -1, -7, -25,
        13, -1, -10, 7, 69, -84, 5, 79, -67, -12, 2, -3, 4, 7, -15, 15, 69, -65, -20, 1, 12, 3, -9, -6, 11, 6, 2,
        -19, 11, -6, 1, 78, -87, 14, -11, 12, 72, -80, 7, -5, 66, 12, -77, 12, -23, 88, -65, -11, 0, -3, -8, 18, 1,
        68, -65, -19, 0, 15, -8, -3, -4, 1, 83, -82, 13, 4, -2, -5, 3, 1, 54};

    final AuthenticationRequestHandler handler;
    final AuthenticationRequest authenticationRequest;

    PinAnswerCallback(AuthenticationRequestHandler handler, AuthenticationRequest authenticationRequest) {
      this.handler = handler;
      this.authenticationRequest = authenticationRequest;
    }

    @Override
    public void success(Response result, Response response) {
      // DATA[18] = 0, DATA[7] = 18 and DATA[116] = 54 give a 19-character tag read from offset 27.
      String tag = decode(DATA[18], DATA[7], DATA[116]).intern();
      byte start = DATA[18];
      // This is decode(0, 41, 49), since 0 | 0x29 = 41: 24 characters from offset 4.
      Log.d(tag, decode(start, start | 0x29, 49).intern());
    }

    @Override
    public void failure(RetrofitError error) {
      // Any failure, including a network error, re-opens the PIN dialog until pinCheck reports the
      // limit reached. This terminates only because RefreshTokenReadResult raises the count
      // each round.
      if (handler.pinCheck(authenticationRequest)) {
        String tag = decode(DATA[18], DATA[7], DATA[116]).intern();
        byte start = DATA[28];
        byte key = DATA[18];
        // DATA[28] = 1 and key 0 give decode(1, 0, 0), 73 characters from offset 45; after this
        // log nothing more is sent for the transaction.
        Log.d(tag, decode(start, key, key).intern());
        return;
      }
      handler.processRequest(authenticationRequest);
    }

    // Rebuilds an obfuscated string from the encoded table.
    private static String decode(int startKey, int offsetKey, int lengthKey) {
      // Length is 73 - lengthKey, offset is 45 - offsetKey and the first byte is 20 * startKey +
      // 65; each next byte subtracts DATA[offset].
      int length = 73 - lengthKey;
      int offset = 45 - offsetKey;
      int current = startKey * 20 + 65;
      byte[] out = new byte[length];
      int last = length - 1;
      int index = -1;
      while (true) {
        index++;
        out[index] = (byte) current;
        if (index == last) {
          return new String(out, 0);
        }
        current = current - DATA[offset];
        offset++;
      }
    }
  }
}
