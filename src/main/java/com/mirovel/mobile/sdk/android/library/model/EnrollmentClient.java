/*
 * Enrolls the device with a server through three chained asynchronous requests: init with the
 * access token and push token, a key exchange, and an acknowledgement. In the key exchange the app
 * sends a newly generated public key and receives the server's public key. Each request starts
 * only from the previous one's success callback, and the last two reuse the identifier returned by
 * init. If no PIN is available, or init fails with one particular error code, the authorization
 * flow runs first and enroll starts again. Failures go through extractError and
 * handleErrorResponse to the enrollment handler, and fixed strings are rebuilt at run time by
 * decode.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.handlers.EnrollmentAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.InitAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.EnrollmentStep;
import com.mirovel.mobile.sdk.android.library.model.entity.ErrorResponse;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;

import unnamed.PgpKeyGenerator;
import unnamed.PgpKeyPair;
import unnamed.PinnedClient;
import unnamed.Preferences;
import unnamed.TokenBuilder;

/**
 * Holds the Retrofit API built once in the constructor and the collaborators that the enrollment
 * callbacks read later, so all of them must outlive any enrollment in progress.
 */
public final class EnrollmentClient {

    /**
     * Byte table read by the static decode; each call reads a run of consecutive entries starting
     * at offset + 4.
     */
    static final byte[] DATA = { 57, -32, 69, 104, -7, 5, 6, -7, -4, 23, -10, 8, -18, 28, -15, 17, -6, -7, -11, 12, -12, 5, 8, 7, 16, -11, -2, 19, -11, 21,
            -15, -3, 21, -8, 5, 8, 6, -10, 8, -18, 4, 2, -2, 4, 2, -3, 3, 11, 0, 0, -3, 7, 27, 11, -7, 7, -24, -18, 8, 4, 2, 0, 4, 2, -1, 1, 20, -28, 22, 8, -18, -4, 24,
            7, 1, -7, -4, 13, -9, -3, 4, 2, 1, 4, 2, 2 };
    /**
     * Static and not final, so any change to it alters the arguments that getKeyPair and
     * loadKeyBytes pass to decode.
     */
    private static int SEED = 121;
    final EnrollmentApi api;
    final AuthorizationFlow authorizationFlow;
    final ClientManager clientManager;
    final Context context;
    private final TokenRepository tokenRepository;

    /**
     * Builds the Retrofit 1 adapter against the configured base URL with the HTTP client from
     * PinnedClient and BASIC request logging, then creates the EnrollmentApi proxy.
     */
    public EnrollmentClient(MirovelClientConfigModel configModel, ClientManager clientManager, TokenRepository tokenRepository, AuthorizationFlow authorizationFlow, Context context) {
        this.clientManager = clientManager;
        this.tokenRepository = tokenRepository;
        this.authorizationFlow = authorizationFlow;
        this.context = context;

        OkClient okClient = PinnedClient.getClient();

        RestAdapter restAdapter = new RestAdapter.Builder().setClient(okClient).setEndpoint(configModel.getBaseUrl()).setLogLevel(RestAdapter.LogLevel.BASIC).build();

        api = restAdapter.create(EnrollmentApi.class);
    }

    /**
     * Opens the same preferences file that the key exchange callback writes, because the file name
     * is decoded from identical arguments, and parses one JSON entry back into a PgpKeyPair.
     */
    public final PgpKeyPair getKeyPair() {

        Preferences keystore = new Preferences(context, decode(-DATA[10], 61, 42));

        return keystore.getJson(decode(DATA[47], SEED & 183, DATA[48]), PgpKeyPair.class);
    }

    /**
     * Reads one string entry from that preferences file and decodes it as URL-safe Base64 without
     * line wraps, the same flags used when the app's public key is encoded.
     */
    public final byte[] loadKeyBytes() {

        Preferences keystore = new Preferences(context, decode(-DATA[10], 61, 42));

        return Base64.decode(keystore.getString(decode(DATA[77], SEED & 455, DATA[66])), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * Callers learn the outcome only through enrollmentHandler; the method returns right after
     * queuing a request or starting authorization.
     */
    public final void enroll(final String pushToken, final String[] scopes, final MirovelMobileAuthEnrollmentHandler enrollmentHandler,
                   final InitAuthorizationHandler initAuthorizationHandler) {

        // If user is not logged in
        if (!authorizationFlow.isPinAvailable()) {
            // With no PIN, authorization runs first and its success re-enters enroll from the top,
            // so the PIN check runs again before any request is sent.
            authorizationFlow.authorize(scopes, new EnrollmentAuthorizationHandler(enrollmentHandler) {
                @Override
                public final void authorizationSuccess() {
                    enroll(pushToken, scopes, enrollmentHandler, initAuthorizationHandler);
                }
            }, initAuthorizationHandler);
            // Without this return the init request would go out while authorization is still
            // pending.
            return;
        }

        // Sent as a form field, while the client credentials go in the Authorization header.
        String accessToken = tokenRepository.getAccessToken();

        final ClientCredentials credentials = clientManager.getClient();
        final String basicAuth = new TokenBuilder().setName(credentials.getClientId()).setValue(credentials.getClientSecret()).build();

        // The platform field value is decoded from DATA; init's EnrollmentStep supplies the
        // identifier that the later requests need.
        api.initEnrollment(basicAuth, accessToken, pushToken, decode(DATA[46], -DATA[14], -DATA[14] - 1),
                new Callback<EnrollmentStep>() {
                    @Override
                    public final void success(final EnrollmentStep encryptionHandshake, Response response) {

                        // Generate keypair
                        final ClientCredentials credentials = clientManager.getClient();
                        // Credentials are read again from clientManager when the callback fires
                        // instead of reusing the values captured before init.
                        String basicAuth = new TokenBuilder().setName(credentials.getClientId()).setValue(credentials.getClientSecret()).build();

                        // The generated key pair is protected with the chars of the client secret.
                        final PgpKeyPair keyPair = PgpKeyGenerator.createPgpKey(decode(DATA[19], -DATA[1], 29 | -DATA[1]),
                                credentials.getClientSecret().toCharArray());

                        // Initialize request for og pubkey
                        String base64PublicKey = Base64.encodeToString(keyPair.getPublicKey(), Base64.NO_WRAP | Base64.URL_SAFE);

                        // The public key bytes are sent as URL-safe, unwrapped Base64, and the
                        // identifier from the init step links this request to that enrollment.
                        api.requestPublicKey(basicAuth, encryptionHandshake.getIdentifier(), base64PublicKey, new Callback<EnrollmentStep>() {
                            // This callback's own table, seed and decode shadow the outer ones, so
                            // an unqualified decode here calls the private method below; the file
                            // name above is qualified with EnrollmentClient to use the outer
                            // table.
                            private final byte[] DATA = { 54, 72, -117, -11, 12, 0, -1, 12, 9, -18, 15, -3, 23, -23, 20, -12, 11, 12, -11, 16, 7, -14, 16, -16,
                                    20, 8, -16, 13, 0, -3, -1, 15, -3, 23 };
                            private int SEED = 199;

                            @Override
                            public final void success(EnrollmentStep publicKey, Response response) {

                                // Store the received public key and the keypair in keystore
                                Preferences keystore = new Preferences(context, EnrollmentClient.decode(-EnrollmentClient.DATA[10], 61, 42));
                                // Stores the server's public key string and then the generated key
                                // pair serialized with Gson, both under names decoded from this
                                // callback's table.
                                keystore.putString(decode(DATA[5], -DATA[6], -DATA[6]).intern(), publicKey.getPublicKey());
                                keystore.putString(decode(-DATA[6], DATA[5], DATA[5]).intern(), new Gson().toJson(keyPair));

                                // Acknowledge enrollment
                                ClientCredentials credentials = clientManager.getClient();
                                String basicAuth = new TokenBuilder().setName(credentials.getClientId()).setValue(credentials.getClientSecret()).build();

                                // Acknowledgement is sent only after both values are stored, so
                                // success reaches the handler only with the keys already on the
                                // device.
                                api.acknowledgeEnrollment(basicAuth, encryptionHandshake.getIdentifier(), new Callback<Response>() {
                                    @Override
                                    public final void success(Response result, Response response) {
                                        enrollmentHandler.enrollmentSuccess();
                                    }

                                    @Override
                                    public final void failure(RetrofitError retrofitError) {
                                        // A null result means there is no parsed error to
                                        // dispatch, so nothing more is done here.
                                        ErrorResponse error = extractError(retrofitError, enrollmentHandler);
                                        if (error != null) {
                                            handleErrorResponse(enrollmentHandler, error);
                                        }
                                    }
                                });
                            }

                            // Decodes an obfuscated string from this callback's DATA
                            private String decode(int start, int index, int count) {
                                // Builds 2 * count + 15 bytes; the first is 115 - (start << 4) and
                                // each next is the previous byte plus data[j] - 3, with j starting
                                // at index * 14 + 4, so for count 1 it reads 16 entries.
                                byte[] data = DATA;
                                int j = index * 14 + 4;
                                int length = 2 * count + 15;
                                int c = 115 - (start << 4);
                                int i = -1;
                                byte[] resultData = new byte[length];
                                length--;
                                int prev = 0;
                                int next = 0;
                                boolean emit;
                                if (data == null) {
                                    prev = j;
                                    next = c;
                                    emit = false;
                                } else {
                                    emit = true;
                                }
                                while (true) {
                                    if (emit) {
                                        i++;
                                        resultData[i] = (byte) c;
                                        // Stopping here, before data[j] is read, keeps the number
                                        // of reads at one less than the output length.
                                        if (i == length) {
                                            return new String(resultData, 0);
                                        }
                                        prev = c;
                                        next = data[j];
                                        emit = false;
                                        continue;
                                    }
                                    // Each new byte depends on the one before it, so changing any
                                    // table entry changes every later character.
                                    c = prev + next - 3;
                                    j++;
                                    emit = true;
                                }
                            }

                            @Override
                            public final void failure(RetrofitError retrofitError) {
                                ErrorResponse error = extractError(retrofitError, enrollmentHandler);
                                if (error != null) {
                                    handleErrorResponse(enrollmentHandler, error);
                                }
                            }
                        });
                    }

                    @Override
                    public final void failure(RetrofitError retrofitError) {
                        // Null means extractError found no error body to dispatch.
                        ErrorResponse error = extractError(retrofitError, enrollmentHandler);
                        if (error == null) {
                            return;
                        }

                        // One specific server error code leads to a new authorization followed by
                        // a complete restart of enroll; every other code goes to
                        // handleErrorResponse.
                        if (decode(DATA[48], DATA[48], DATA[48] | 55).equals(error.getError())) {
                            authorizationFlow.authorize(scopes, new EnrollmentAuthorizationHandler(enrollmentHandler) {
                                @Override
                                public final void authorizationSuccess() {
                                    enroll(pushToken, scopes, enrollmentHandler, initAuthorizationHandler);
                                }
                            }, initAuthorizationHandler);
                        } else {
                            handleErrorResponse(enrollmentHandler, error);
                        }
                    }
                });
    }

    static ErrorResponse extractError(final RetrofitError retrofitError,
                                           final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {

        // No HTTP response, or a status above 409, skips parsing and reports a generic
        // enrollmentError.
        if (retrofitError.getResponse() == null || retrofitError.getResponse().getStatus() > 409) {
            enrollmentHandler.enrollmentError();
            return null;
        }

        try {
            // A body that cannot be converted to ErrorResponse throws a RuntimeException, which is
            // also reported as a generic enrollmentError.
            return (ErrorResponse) retrofitError.getBodyAs(ErrorResponse.class);
        } catch (RuntimeException e) {
            enrollmentHandler.enrollmentError();
            return null;
        }
    }

    /**
     * Compares the error code against five decoded strings in a fixed order, and the first match
     * picks the handler callback; all five calls share the length and seed arguments and differ
     * only in the offset.
     */
    static void handleErrorResponse(
            MirovelMobileAuthEnrollmentHandler enrollmentHandler, ErrorResponse error) {

        // Check type of error
        if (decode(DATA[48], DATA[48], DATA[48] | 79).equals(error.getError())) {
            enrollmentHandler.enrollmentError();
        } else if (decode(DATA[48], DATA[48], DATA[48] | 76).equals(error.getError())) {
            enrollmentHandler.enrollmentInvalidRequest();
        } else if (decode(DATA[48], DATA[48], DATA[48] | 58).equals(error.getError())) {
            enrollmentHandler.enrollmentInvalidClientCredentials();
        } else if (decode(DATA[48], DATA[48], DATA[48] | 39).equals(error.getError())) {
            enrollmentHandler.enrollmentDeviceAlreadyEnrolled();
        } else if (decode(DATA[48], DATA[48], DATA[48] | 36).equals(error.getError())) {
            enrollmentHandler.enrollmentUserAlreadyEnrolled();
        } else {
            // Any unrecognised code, including a null one, ends in the generic enrollmentError.
            enrollmentHandler.enrollmentError();
        }
    }

    // Decodes an obfuscated string from DATA
    static String decode(int length, int seed, int offset) {
        // Produces length + 4 bytes: the first is seed + 50 and each next is previous - data[j] +
        // 2, with j running from offset + 4; for length 2 this reads 5 entries, so offset + length
        // + 7 must not exceed DATA.length or the read throws ArrayIndexOutOfBoundsException.
        byte[] data = DATA;
        byte[] resultData = new byte[length + 4];
        int i = 0;
        int j = offset + 4;
        int c = seed + 50;
        int next;
        while (true) {
            resultData[i] = (byte) c;
            if (i++ == resultData.length - 1) {
                // The deprecated String constructor with high byte 0 turns each byte into a char
                // from 0 to 255; interning makes equal results the same String instance.
                return new String(resultData, 0).intern();
            }
            int k = j + 1;
            next = data[j];
            j = k;
            c = (c - next) + 2;
        }
    }

    /**
     * Retrofit 1 runs void methods that take a Callback asynchronously and sends each annotated
     * Field as a form-encoded body parameter.
     */
    interface EnrollmentApi {

        @POST(value = "/oauth/enrollment/init")
        @FormUrlEncoded
        void initEnrollment(@Header(value = "Authorization") final String authHeader, @Field(value = "access_token") String accessToken,
                            @Field(value = "push_token") String pushToken, @Field(value = "platform") final String platform,
                            Callback<EnrollmentStep> callback);

        @POST(value = "/oauth/enrollment/publickey")
        @FormUrlEncoded
        void requestPublicKey(@Header("Authorization") String header, @Field(value = "identifier") String id, @Field(value = "app_public_key") String key,
                              Callback<EnrollmentStep> callback);

        @POST(value = "/oauth/enrollment/acknowledge")
        @FormUrlEncoded
        void acknowledgeEnrollment(@Header("Authorization") String header, @Field(value = "identifier") String identifier, Callback<Response> callback);
    }
}
