/*
 * Holds the app's registered client id and secret: they are loaded from preferences in the
 * constructor and replaced by a two-step challenge registration. registerClient clears the stored
 * values, fetches a challenge, and answers it with a signature from the app secret plus the device
 * name and id. It then saves the returned id and secret, gives them to jwtValidator and reports
 * success. validateClient sends the credentials as an Authorization header, clears them on failure
 * so the caller can register again, and limits repeated tries. Preference keys and log text come
 * from decodeString.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import com.mirovel.mobile.sdk.android.library.handlers.ClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientRegistration;
import com.mirovel.mobile.sdk.android.library.model.entity.EnrollmentStep;
import com.mirovel.mobile.sdk.android.library.model.entity.OcraChallenge;
import com.mirovel.mobile.sdk.android.library.model.entity.OcraResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;

import unnamed.DeviceIdProvider;
import unnamed.MirovelSdk;
import unnamed.OcraHelper;
import unnamed.PinnedClient;
import unnamed.Preferences;
import unnamed.TokenBuilder;

public final class ClientManager {

  private final MirovelClientConfigModel configModel;
  private final ClientApi api;
  private final DeviceIdProvider deviceIdProvider;
  final Preferences storage;
  /**
   * Counts validations since the last success; only success resets it, failures do not.
   */
  private int validationAttempts;
  ClientCredentials client;
  final JwtValidator jwtValidator;

  public ClientManager(final JwtValidator jwtValidator, final MirovelClientConfigModel configModel, Context context) {
    validationAttempts = 0;
    this.jwtValidator = jwtValidator;
    this.configModel = configModel;
    api = MirovelSdk.createRestAdapter(configModel, PinnedClient.getClient())
        .create(ClientApi.class);
    storage = new Preferences(context, decodeString(-1,25,0));
    final String clientId = storage.getString(decodeString(137,21,0));
    final String clientSecret = storage.getString(decodeString(95,19,0));
    // Both id and secret must be non-empty; if either is absent or empty, client stays null and
    // isClientMissing reports true.
    if (clientId != null && !"".equals(clientId) &&
        clientSecret != null && !"".equals(clientSecret)) {
      client = new ClientCredentials(clientId, clientSecret);
    } else {
      client = null;
    }
    deviceIdProvider = new DeviceIdProvider(context);
  }

  public final boolean isClientMissing() {
    return client == null;
  }

  public final ClientCredentials getClient() {
    return client;
  }

  public final void registerClient(final ClientRegistrationHandler clientRegistrationHandler) {
    // Stored values and the in-memory client are cleared before the request, so a failed
    // registration leaves isClientMissing true.
    clearStoredClient();
    api.registerClient(new Callback<OcraChallenge>() {
      @Override
      public final void success(OcraChallenge ocraChallenge, Response response) {
        String signature = OcraHelper.generate(configModel.getAppSecret(),ocraChallenge);
        OcraResponse request = new OcraResponse(ocraChallenge.getIdentifier(),signature,configModel.getDeviceName(),deviceIdProvider.getDeviceId());
        api.sendResponse(request.getIdentifier(),request.getResponse(),request.getDeviceName(),request.getDeviceId(), new Callback<ClientRegistration>() {
          @Override
          public final void success(ClientRegistration dcrResponse, Response response) {
            // Saved under the same keys the constructor reads, so a new instance loads this
            // client.
            storage.putString(decodeString(137,21,0), dcrResponse.getClientId());
            storage.putString(decodeString(95,19,0), dcrResponse.getClientSecret());
            client = dcrResponse;
            // jwtValidator gets the new registration before the handler hears of success.
            jwtValidator.storeConfig(dcrResponse);
            clientRegistrationHandler.registrationSuccess();
          }

          @Override
          public final void failure(RetrofitError error) {
            clientRegistrationHandler.registrationError();
          }
        });
      }

      @Override
      public final void failure(RetrofitError error) {
        clientRegistrationHandler.registrationError();
      }
    });
  }

  private void clearStoredClient() {
    try {
      removeStoredValues();
    } catch (Exception e) {
      // A failure removing the values is only logged; finally still sets client to null.
      Log.e(decodeString(130,33,43),e.getMessage(),e);
    } finally {
      client = null;
    }
  }

  public final void validateClient(AuthorizationFlow.ClientValidationResult validationHandler) {
    String basicAuth = new TokenBuilder().setName(client.getClientId()).setValue(client.getClientSecret()).build();
    // Starting from 0, calls at counts 0 to 3 send a request and raise the count to 4; a fifth
    // call with no success between finds 4 > 3 and reports a loop without sending anything.
    if (validationAttempts > 3) {
      Log.e(decodeString(130, 33, 43), decodeString(22, 0, 35));
      validationHandler.validationLoopDetected();
      return;
    }
    validationAttempts++;
    api.validateCredentials(basicAuth, new Callback() {
          @Override
          public final void success(Object clientValidationResponse, Response response) {
            validationAttempts = 0;
            validationHandler.validationSuccess();
          }

          @Override
          public final void failure(RetrofitError error) {
            // Clearing before validationError means the flow's registerClient starts with no
            // client held.
            clearStoredClient();
            validationHandler.validationError();
          }
        });
  }

  private void removeStoredValues() {
    storage.remove(decodeString(137,21,0));
    storage.remove(decodeString(95,19,0));
  }

  interface ClientApi {
    @GET("/oauth/client/challenge")
    void registerClient(Callback<OcraChallenge> challengeCallback);

    @POST("/oauth/client/response")
    @FormUrlEncoded
    void sendResponse(@Field("identifier") String identifier, @Field("response") String response, @Field("device_name") String deviceName, @Field("device_id") String deviceId, Callback<ClientRegistration> responseCallback);

    @Headers({"Content-Type: application/x-www-form-urlencoded; charset=UTF-8"})
    @POST("/oauth/validation/client")
    void validateCredentials(@Header("Authorization") String basicAuth, Callback<EnrollmentStep> validationCallback);
  }

  // Rebuilds an obfuscated string: each character is the previous one plus the table delta plus one.
  static String decodeString(int offset, final int lengthKey, final int start) {
    final byte[] table = new byte[] {76,-106,71,-36,-2,-10,1,1,4,-6,-39,40,-4,-5,8,5,-50,46,-14,-2,0,8,5,-12,-9,10,6,34,-1,0,-81,67,0,14,-16,-3,16,-16,-2,-69,72,4,-79,85,-22,10,-4,-6,-4,18,-12,5,-2,-79,78,-10,-71,66,8,-4,-5,8,5,-85,66,14,-14,-2,0,8,5,-12,-9,10,6,-84,67,16,-17,-70,83,-6,-80,66,11,-2,5,-12,4,6,-17,13,-84,69,-6,7,2,8,-4,-14,-2,-10,1,1,4,-6,-39,40,-4,-5,8,5,-50,46,-14,-2,0,8,5,-12,-9,10,6,-49,40,-4,-5,8,5,-34,17,-3,14,-14,14,-2,14,-6,33,-12,0,6,-2,-10,1,1,4,-6,-39,40,-4,-5,8,5,-50,46,-14,-2,0,8,5,-12,-9,10,6,-49,40,-4,-5,8,5,-44,26};
    // Output length is 74 - 2 * lengthKey; lengthKey 21 gives 32 chars. lengthKey of 37 or more
    // throws.
    int last = 74 - 2 * lengthKey;
    int value = 111 - start;
    int index = 0;
    // offset is raised once more before each char, so the first table read is at offset + 5.
    offset += 4;
    final byte[] chars = new byte[last];
    last--;
    while (true) {
      offset++;
      chars[index] = (byte) value;
      // The check comes after the char is stored, so the last char never reads the table.
      if (index++ == last) {
        return (new String(chars, 0)).intern();
      }
      value = value + table[offset] + 1;
    }
  }

}
