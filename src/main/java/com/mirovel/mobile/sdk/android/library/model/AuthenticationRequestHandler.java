package com.mirovel.mobile.sdk.android.library.model;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPinDialogBase;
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
import unnamed.PinnedClient;

/**
 * Drives one authentication request from a Bundle: fetch the encrypted message, decrypt it, ask
 * the user to confirm (optionally with a PIN), then post the answer.
 */
public final class AuthenticationRequestHandler {

  /**
   * Shared table for decode(). Every offset and key passed to decode() is tied to positions here,
   * including the decode(168, 25, 30) call in AuthenticationRequestHandler$2. Inserting or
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
   * decode() reads a null array. AuthenticationRequestHandler$2 also logs under TAG.
   */
  static final String TAG = decode(295, ENCODED[51], -ENCODED[313]);
  /**
   * Only read, never written. SEED & 0xbf = 33, SEED | 0xe = 111 and SEED | 0x84 = 229.
   */
  private static int SEED = 97;

  /**
   * Maps a transaction id to an Integer count of PIN answers sent. The map is raw, so reads cast
   * to Integer. A missing id counts as 0.
   */
  final HashMap pinAttempts;
  final AuthenticationService authenticationService;
  final EnrollmentClient tokenStore;
  final TokenRepository config;
  private final ClientManager clientStore;


  public AuthenticationRequestHandler(
      MirovelClientConfigModel configModel,
      TokenRepository configuration,
      ClientManager clientStore,
      EnrollmentClient tokenStore
  ) {
    OkClient networkClient = PinnedClient.getClient();
    // Each call on the service uses the configured base URL and the OkClient from PinnedClient.
    authenticationService = new RestAdapter.Builder()
        .setClient(networkClient)
        .setEndpoint(configModel.getBaseUrl())
        .setLogLevel(RestAdapter.LogLevel.BASIC)
        .build()
        .create(AuthenticationService.class);

    this.config = configuration;
    this.tokenStore = tokenStore;
    this.clientStore = clientStore;
    pinAttempts = new HashMap<>();
  }

  /**
   * Returns with only a debug log on a missing key, an empty transaction id, no signing key or no
   * encryption key. These checks must run before the fetch, because decryptRequest calls
   * dataKey.toCharArray() and a null there would throw.
   */
  public final void handleAuthenticationRequest(Bundle bundle) {
    if (!bundle.containsKey(decode(ENCODED[3], -ENCODED[522], ENCODED[21]))) {
      Log.d(TAG, decode(232, 23, -ENCODED[27]));
      return;
    }
    com.mirovel.mobile.sdk.android.library.model.entity.BundlePair configurationModel = new com.mirovel.mobile.sdk.android.library.model.entity.BundlePair(bundle);

    if (configurationModel.getName() == null || configurationModel.getName().isEmpty()) {
      Log.d(TAG, decode(232, 23, -ENCODED[27]));
      return;
    }
    // This local shadows the field of the same name.
    unnamed.PgpKeyPair tokenStore = this.tokenStore.getKeyPair();
    byte[] signingKey = (tokenStore == null) ? null : tokenStore.getSecretKey();

    if (signingKey == null) {
      Log.d(TAG, decode(313, 51, -ENCODED[27]));
      return;
    }

    ClientCredentials deviceModel = this.clientStore.getClient();
    String encryptionKey = (deviceModel == null) ? null : deviceModel.getClientSecret();

    if (encryptionKey == null) {
      byte offset = ENCODED[34];
      Log.d(TAG, decode(offset, offset | 0x19, -ENCODED[27]));
      return;
    }

    final String transactionId = configurationModel.getName();
    // Sent as the client_id query parameter.
    String deviceId = this.clientStore.getClient().getClientId();
    authenticationService.fetchAuthenticationMessage(transactionId, deviceId, new AuthenticationRequestHandler$4(this, transactionId));
  }

  /**
   * Returns null on an IOException or on any failure inside decryptRequest;
   * AuthenticationRequestHandler$4 treats null as "stop". The cast requires the response body to
   * be a ByteArrayInputStream.
   */
  com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest parseAuthenticationRequest(TypedInput typedInput) {
    com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest = null;
    try {
      ByteArrayInputStream inputStream = (ByteArrayInputStream) typedInput.in();

      // Keys are read again here rather than passed along, so they reflect the stores at the
      // moment the response arrives.
      unnamed.PgpKeyPair tokenStore = this.tokenStore.getKeyPair();
      byte[] signingKey = (tokenStore == null) ? null : tokenStore.getSecretKey();

      ClientCredentials deviceModel = this.clientStore.getClient();
      String encryptionKey = (deviceModel == null) ? null : deviceModel.getClientSecret();

      authenticationRequest = decryptRequest(inputStream, signingKey, encryptionKey);
    } catch (IOException e) {
      int length = SEED & 0xbf;
      // length is 33, so this is decode(513, 33, 31).
      Log.d(TAG, decode(513, length, length - 2), e);
    }
    return authenticationRequest;
  }

  /**
   * Order: read the body, parse it as JSON, take one string field, Base64-decode it, decrypt it
   * with signingKey and dataKey, then map it with Gson. Each caught failure yields null. dataKey
   * must be non-null.
   */
  private static com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest decryptRequest(ByteArrayInputStream inputStream, byte[] signingKey, String dataKey) {
    String transactionSessionContent = readStream(inputStream);

    JSONObject transactionSessionContentJson;
    try {
      transactionSessionContentJson = new JSONObject(transactionSessionContent);
    } catch (JSONException e) {
      Log.d(TAG, decode(SEED | 0xe, 29, 30) + e.getMessage());
      return null;
    }

    String authenticationContent;
    try {
      authenticationContent = transactionSessionContentJson.getString(decode(SEED | 0x84, ENCODED[18], ENCODED[3]));
    } catch (JSONException e) {
      Log.d(TAG, decode(SEED | 0xe, 29, 30) + e.getMessage());
      return null;
    }

    // The field uses standard Base64 (DEFAULT flags), unlike the URL-safe, unwrapped encoding used
    // when answering.
    byte[] encryptedData = Base64.decode(authenticationContent, Base64.DEFAULT);

    byte[] rawJson;
    try {
      rawJson = unnamed.PgpCrypto.decrypt(encryptedData, signingKey, dataKey.toCharArray());
    } catch (unnamed.PgpException e) {
      Log.d(TAG, decode(61, 36, 30) + e.getMessage());
      return null;
    }

    // Uses the platform default charset.
    String decryptedJson = new String(rawJson);

    com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest = null;
    Gson gson = new Gson();
    try {
      authenticationRequest = gson.fromJson(decryptedJson, com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest.class);
    } catch (JsonParseException e) {
      byte offset = ENCODED[3];
      Log.d(TAG, decode(348, offset, offset | 0x1e) + e.getMessage());
    }

    return authenticationRequest;
  }

  /**
   * Joins lines with no separator, so line breaks are dropped; JSON parsing is unaffected outside
   * string values. Returns null on an IOException.
   */
  private static String readStream(ByteArrayInputStream inputStream) {
    StringBuilder stringBuilder = new StringBuilder();
    BufferedReader bufferedReader;
    String line;
    try {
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
   * When getOptions().isPinRequired() is true, the attempt count is reset to 0 and the PIN flow starts at once.
   * Otherwise a plain confirmation dialog is shown first, and its result goes to
   * AuthenticationRequestHandler$3.
   */
  void handleRequest(com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest) {
    if (authenticationRequest.getOptions().isPinRequired()) {
      pinAttempts.put(authenticationRequest.getId(), 0);
      processRequest(authenticationRequest);
      return;
    }
    DialogProvider.getInstance().getConfirmationDialog()
        .showDialog(authenticationRequest.getMessage(), authenticationRequest.getOptions().getNotificationType(), new AuthenticationRequestHandler$3(this, authenticationRequest));
  }

  void processRequest(final com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest) {
    // With config.hasRefreshToken() false, the request is rejected with authenticated=false and no dialog is
    // shown.
    if (!config.hasRefreshToken()) {
      Log.d(TAG, decode(434, ENCODED[58], -ENCODED[27]));
      answerRequest(authenticationRequest.getId(), authenticationRequest.getSessionId(), false);
      return;
    }

    ConfirmationWithPinDialogBase confirmationWithPinDialog = DialogProvider.getInstance().getConfirmationWithPinDialog();

    String message = authenticationRequest.getMessage();
    String transactionId = authenticationRequest.getId();
    // The dialog receives the attempts already used (0 for an unseen id) and the limit getOptions().getMaxPinAttempts(),
    // the same limit pinCheck compares against.
    confirmationWithPinDialog.showDialog(message,
        pinAttempts.containsKey(transactionId) ? ((Integer) pinAttempts.get(transactionId)).intValue() : 0,
        authenticationRequest.getOptions().getMaxPinAttempts(),
        new AuthenticationRequestHandler$1(this, authenticationRequest)
    );
  }

  void readRefreshToken(char[] pin, com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest) {
    // AuthenticationRequestHandler$2 receives either the refresh token or the exception from this
    // read.
    config.readRefreshToken(pin, new AuthenticationRequestHandler$2(this, authenticationRequest));
  }

  void acceptRequest(String transactionId, String transactionSessionId) {
    answerRequest(transactionId, transactionSessionId, true);
  }

  void rejectRequest(com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest) {
    answerRequest(authenticationRequest.getId(), authenticationRequest.getSessionId(), false);
  }

  // true once the recorded PIN attempts for the transaction reach the allowed maximum
  boolean pinCheck(com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest) {
    int pinAttempt = 0;
    String transactionId = authenticationRequest.getId();
    if (pinAttempts.containsKey(transactionId)) {
      pinAttempt = (Integer) pinAttempts.get(transactionId);
    }

    boolean pinCheck;
    // The comparison is >=. With a limit of 3, counts 0 to 2 give false and 3 gives true. The
    // count is raised in AuthenticationRequestHandler$2 before each PIN answer is sent.
    if (pinAttempt >= authenticationRequest.getOptions().getMaxPinAttempts()) {
      pinCheck = true;
    } else {
      pinCheck = false;
    }
    return pinCheck;
  }

  /**
   * URL-safe Base64 with NO_WRAP keeps the token to a single line of form-safe characters. If
   * encryption fails, nothing is sent to the server.
   */
  void answerRequest(String transactionId, String transactionSessionId, final boolean authenticated) {
    String encryptedTransactionSessionId;
    try {
      byte[] key = tokenStore.loadKeyBytes();
      encryptedTransactionSessionId = Base64.encodeToString(unnamed.PgpCrypto.encrypt(CryptoUtil.fromHex(transactionSessionId), key), Base64.NO_WRAP | Base64.URL_SAFE);
    } catch (unnamed.PgpException e) {
      Log.e(TAG, decode(168, 25, 30) + e.getMessage());
      return;
    }
    authenticationService.answerAuthenticationRequest(transactionId, encryptedTransactionSessionId, authenticated, new AnswerCallback(authenticated));
  }

  // Rebuilds an obfuscated string from the encoded table.
  static String decode(int offset, int lengthKey, int startKey) {
    // Example: decode(232, 23, k) builds 87 - 23 = 64 bytes. It starts at 100 - k and subtracts
    // ENCODED[i] + 1 for i = 236..298. The table must hold offset + 4 + length - 2 entries.
    int length = 87 - lengthKey;
    int current = 100 - startKey;
    int index = 0;
    offset += 4;
    byte[] out = new byte[length];
    while (true) {
      out[index++] = (byte) current;
      if (index == length) {
        // The hibyte constructor maps each byte b to char (b & 0xff). intern() makes repeated
        // calls return one instance.
        return new String(out, 0).intern();
      }
      byte step = ENCODED[offset];
      offset++;
      current = current - step - 1;
    }
  }

  /**
   * Only logs the server's reply to answerRequest. There is no retry, and the response body is
   * ignored.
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
      String tag = decode(DATA[45], DATA[14], DATA[26]).intern();
      byte start = DATA[45];
      Log.d(tag, decode(start, start | 0x10, DATA[21]).intern() + authenticated);
    }

    @Override
    public void failure(RetrofitError error) {
      String tag = decode(DATA[45], DATA[14], DATA[26]).intern();
      byte start = DATA[45];
      Log.e(tag, decode(start, start, start).intern() + error.getMessage());
    }

    // Rebuilds an obfuscated string from the encoded table.
    private static String decode(int startKey, int offsetKey, int lengthKey) {
      // Example: lengthKey 5 gives 25 bytes. Unlike the outer decode(), each step subtracts
      // DATA[offset] with no extra 1.
      int length = 2 * lengthKey + 15;
      int offset = 2 * offsetKey + 4;
      int current = 3 * startKey + 65;
      byte[] out = new byte[length];
      int index = 0;
      while (true) {
        out[index++] = (byte) current;
        if (index == length) {
          // Not interned here; callers call intern() themselves.
          return new String(out, 0);
        }
        current = current - DATA[offset];
        offset++;
      }
    }
  }
}
