/*
 * Holds the app's OAuth tokens and reaches the token and revocation endpoints through a Retrofit
 * interface over a pinned HTTP client. User tokens come from an authorization code or a refresh
 * token and live in accessToken, while the client-credentials token lives apart in clientToken. A
 * refresh token can be encrypted under a PIN in SecureStorage and decrypted back later, and a PIN
 * failure counter kept in Preferences caps retries. Network results reach callers only through
 * handler callbacks, and HTTP errors of the grant calls are mapped to specific handler methods in
 * one place. String constants are built at run time by decode.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationRules;
import com.mirovel.mobile.sdk.android.library.handlers.ClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.JwsValidationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ReadRefreshTokenHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RevocationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.StorageHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.ErrorResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenRequest;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenResponse;
import com.nimbusds.jose.JOSEObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;

import unnamed.CryptoUtil;
import unnamed.MirovelSdk;
import unnamed.PinnedClient;
import unnamed.Preferences;
import unnamed.SecureStorage;
import unnamed.TokenBuilder;

public final class TokenRepository {

    private final MirovelClientConfigModel config;
    private final JwtValidator jwtValidator;
    private final OAuthService service;
    private final Preferences storage;
    private final Context context;
    
    /**
     * Package-private so ReadRefreshTokenCallback can install a token holding only a refresh
     * token; replaced wholesale after each grant, and rebuilt without the refresh token once that
     * is stored under a PIN.
     */
    TokenResponse accessToken;
    /**
     * Token from the client-credentials grant, kept apart from the user token and dropped on
     * either kind of revocation.
     */
    private TokenResponse clientToken;
    /**
     * Last ID token parsed by the validator, which is also handed back to it for storage.
     */
    private JOSEObject jwtToken;

    /**
     * Byte table walked by decode; some entries are also passed to decode as its own arguments.
     */
    private static final byte[] STRING_DATA = {115, 74, 124, -24, -4, -12, -1, -1, 2, -8, -28, 22, 2, -48, 48, -3, -18, 5, 0, 1,
            -4, 2, 5, -24, 8, -6, -8, -8, 16, -16, 9, 1, -19, 11, -2, 2, 5, -24, 8, -6, -8, -8, 17, -19, 9, -2, -14,
            -10, 2, -1, -8, -3, -4, 0, -1, -18, -4, -8, 5, 8, -20, 10, 3, -24, 18, 2, -12, -14, -10, -16, 17, -4, -15,
            4, 0, -12, 14, -24, -4, -8, 1, 6, -6, -7, 6, 3, 2, 5, -24, 8, -6, -8, -8, 5, 8, -20, 10, 3, -17, 49, -4,
            -15, -30, 31, -14, -2, 4, -16, -2, 9, -16, 11, -14, -12, 18, -8, -7, -9, 6, -10, 2, -48, 48, -3, -18, 5, 0,
            1, -4};

    public TokenRepository(final MirovelClientConfigModel config, final JwtValidator jwtValidator, final Context context) {
        this.config = config;
        this.jwtValidator = jwtValidator;
        this.context = context;
        // Every request goes through the pinned OkClient, and logging is off so the Authorization
        // headers built from client secrets and the token bodies are not logged.
        final OkClient client = PinnedClient.getClient();
        final RestAdapter adapter = new RestAdapter.Builder()
                .setClient(client)
                .setEndpoint(config.getBaseUrl())
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
        this.service = adapter.create(OAuthService.class);
        // Preferences store named by a decoded string; it holds the PIN failure counter.
        this.storage = new Preferences(context, decode(STRING_DATA[6], STRING_DATA[81], STRING_DATA[24]));
    }

    public boolean hasAccessToken() {
        return this.accessToken != null && this.accessToken.getAccessToken() != null;
    }

    public boolean hasClientToken() {
        return this.clientToken != null && this.clientToken.getAccessToken() != null;
    }

    public boolean hasRefreshToken() {
        // Precedence makes this (in-memory refresh token) or (encrypted one in storage), so after
        // storeTokens drops the in-memory copy this still returns true while SecureStorage has
        // data; storage is checked only when the first test fails.
        return this.accessToken != null && this.accessToken.getRefreshToken() != null || hasStoredCredentials();
    }

    public String getAccessToken() {
        if (this.accessToken != null) {
            return this.accessToken.getAccessToken();
        }
        return null;
    }

    public String getClientToken() {
        if (this.clientToken != null) {
            return this.clientToken.getAccessToken();
        }
        return null;
    }

    /**
     * Exchanges an authorization code for user tokens, authenticating with the caller's client id
     * and secret via TokenBuilder.
     */
    public void requestTokenWithCode(final TokenRequest codeData, final ClientCredentials clientCredentials, final MirovelTokenRequestHandler requestHandler) {
        final String authString = new TokenBuilder()
                .setName(clientCredentials.getClientId())
                .setValue(clientCredentials.getClientSecret())
                .build();
        this.service.requestToken(authString, codeData.getGrantType(), codeData.getCode(), codeData.getRedirectUri(), new Callback<TokenResponse>() {

            @Override
            public void success(final TokenResponse token, final Response response) {
                TokenRepository.this.accessToken = token;
                // Without an ID token there is nothing to validate, so success is reported at
                // once.
                if (TokenRepository.this.accessToken.getIdToken() == null) {
                    requestHandler.requestSuccess();
                    return;
                }
                // The caller hears success or error from the validation result, not from the HTTP
                // status; in both branches the caller's handler runs first and only then is the
                // stored token rebuilt with its ID token removed.
                TokenRepository.this.jwtToken = TokenRepository.this.jwtValidator.parseJws(TokenRepository.this.accessToken.getIdToken(), new JwsValidationHandler() {
                    @Override
                    public void onSuccess() {
                        requestHandler.requestSuccess();
                        TokenRepository.this.accessToken = new TokenResponse(TokenRepository.this.accessToken.getTokenType(),
                                TokenRepository.this.accessToken.getAccessToken(), TokenRepository.this.accessToken.getRefreshToken(),
                                TokenRepository.this.accessToken.getExpiresIn(), null);
                    }

                    @Override
                    public void onFailure() {
                        requestHandler.requestError();
                        TokenRepository.this.accessToken = new TokenResponse(TokenRepository.this.accessToken.getTokenType(),
                                TokenRepository.this.accessToken.getAccessToken(), TokenRepository.this.accessToken.getRefreshToken(),
                                TokenRepository.this.accessToken.getExpiresIn(), null);
                    }
                });
                // Runs once parseJws returns, storing whatever object it returned.
                TokenRepository.this.jwtValidator.storeJoseObject(TokenRepository.this.jwtToken);
            }

            @Override
            public void failure(final RetrofitError error) {
                TokenRepository.this.handleTokenError(error, requestHandler);
            }
        });
    }

    /**
     * Precondition: accessToken must be non-null, since its refresh token is read directly; after
     * readRefreshToken with ReadRefreshTokenCallback it holds just that token. On success the
     * response replaces the whole token, so any field the new response lacks is gone.
     */
    public void refreshToken(final ClientCredentials clientCredentials, final String grantType, final MirovelTokenRequestHandler requestHandler) {
        final String authString = new TokenBuilder()
                .setName(clientCredentials.getClientId())
                .setValue(clientCredentials.getClientSecret())
                .build();
        this.service.requestToken(authString, grantType, this.accessToken.getRefreshToken(), new Callback<TokenResponse>() {

            @Override
            public void success(final TokenResponse token, final Response response) {
                TokenRepository.this.accessToken = token;
                requestHandler.requestSuccess();
            }

            @Override
            public void failure(final RetrofitError error) {
                TokenRepository.this.handleTokenError(error, requestHandler);
            }
        });
    }

    /**
     * Local state is cleared before the request is sent, so stored credentials, the access token,
     * the PIN counter and the client token are gone even if revocation fails.
     */
    public void revokeClientTokens(final ClientCredentials clientCredentials, final RevocationHandler requestHandler) {
        this.clearCredentials();
        this.clientToken = null;
        final String authString = new TokenBuilder()
                .setName(clientCredentials.getClientId())
                .setValue(clientCredentials.getClientSecret())
                .build();
        this.service.requestRevokeClientTokens(authString, new Callback<Response>() {

            @Override
            public void success(Response result, Response response) {
                requestHandler.requestSuccess();
            }

            @Override
            public void failure(final RetrofitError error) {
                requestHandler.requestError();
            }
        });
    }

    public void revokeToken(final ClientCredentials clientCredentials, final String type, final RevocationHandler requestHandler) {
        final String tokenString;
        if (this.accessToken != null) {
            tokenString = this.accessToken.getAccessToken();
            // The access token is cleared locally before the call; the refresh token is also
            // dropped when type equals the string decode builds here, otherwise it is kept along
            // with type and expiry.
            this.accessToken = new TokenResponse(this.accessToken.getTokenType(), null, decode(102, STRING_DATA[62], STRING_DATA[62]).equals(type) ? null : this.accessToken.getRefreshToken(), this.accessToken.getExpiresIn(), null);
        } else {
            // With no user token the request goes out with a null token field.
            tokenString = null;
        }
        this.clientToken = null;
        final String authString = new TokenBuilder()
                .setName(clientCredentials.getClientId())
                .setValue(clientCredentials.getClientSecret())
                .build();
        // Only success or error is reported; HTTP error details are not mapped here, unlike the
        // grant calls.
        this.service.requestRevoke(authString, tokenString, type, new Callback<Response>() {

            @Override
            public void success(Response result, Response response) {
                requestHandler.requestSuccess();
            }

            @Override
            public void failure(final RetrofitError error) {
                requestHandler.requestError();
            }
        });
    }

    /**
     * The PIN counter is reset only if removing the encrypted token succeeded; any exception is
     * logged, not rethrown.
     */
    void clearCredentials() {
        this.accessToken = null;
        final SecureStorage secureStorage = new SecureStorage(this.context);
        try {
            secureStorage.remove();
            this.resetPinFailureCount();
        } catch (final Exception e) {
            Log.e(decode(93, 38, STRING_DATA[18]), e.getMessage(), e);
        }
    }

    /**
     * Encrypts the current refresh token under the PIN, then keeps the other fields in memory
     * without it, so afterwards it can be recovered only through readRefreshToken with the PIN. A
     * null accessToken throws inside the try and ends in storageError.
     */
    public void storeTokens(final char[] pin, final StorageHandler storageHandler) {
        try {
            final SecureStorage secureStorage = new SecureStorage(this.context);
            secureStorage.encrypt(pin, this.accessToken.getRefreshToken());
            // Unset the stored refresh token from memory
            this.accessToken = new TokenResponse(this.accessToken.getTokenType(), this.accessToken.getAccessToken(), null, this.accessToken.getExpiresIn(), this.accessToken.getIdToken());
            // Wipes the caller's PIN array in place, so the caller must not reuse it.
            CryptoUtil.wipe(pin);
            // A successful store starts the PIN failure count afresh.
            this.resetPinFailureCount();
            storageHandler.storageSuccess();
        } catch (final Exception e) {
            Log.e(decode(93, 38, STRING_DATA[18]), e.getMessage(), e);
            storageHandler.storageError();
        }
    }

    /**
     * Passes the decrypted refresh token to the handler; any exception from storage, including
     * from decryption, goes to readException. The failure counter is not touched here; callers use
     * incrementPinFailureCount.
     */
    public void readRefreshToken(final char[] pin, final ReadRefreshTokenHandler requestHandler) {
        try {
            final SecureStorage secureStorage = new SecureStorage(this.context);
            requestHandler.readSuccess(secureStorage.decrypt(pin));
        } catch (final Exception e) {
            requestHandler.readException(e);
        }
    }

    /**
     * Storage errors count as having no stored credentials.
     */
    private boolean hasStoredCredentials() {
        try {
            final SecureStorage secureStorage = new SecureStorage(this.context);
            return secureStorage.exists();
        } catch (final Exception e) {
            Log.e(decode(93, 38, STRING_DATA[18]), e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns false once the count has reached the configured maximum, without writing. With a
     * maximum of 3, counts 0, 1 and 2 become 1, 2 and 3 and return true; the next call sees 3 and
     * returns false. A failed write also returns false.
     */
    public boolean incrementPinFailureCount() {
        // Same decoded key as in resetPinFailureCount and handleTokenError.
        final int currentCount = this.storage.getInt(decode(STRING_DATA[0] - 1, STRING_DATA[17], STRING_DATA[19]), 0);
        if (currentCount >= this.config.getMaxPinFailures()) {
            return false;
        }
        try {
            this.storage.putInt(decode(STRING_DATA[0] - 1, STRING_DATA[17], STRING_DATA[19]), currentCount + 1);
            return true;
        } catch (final Exception e) {
            Log.e(decode(93, 38, STRING_DATA[18]), e.getMessage(), e);
            return false;
        }
    }

    private void resetPinFailureCount() {
        try {
            this.storage.putInt(decode(STRING_DATA[0] - 1, STRING_DATA[17], STRING_DATA[19]), 0);
        } catch (final Exception e) {
            Log.e(decode(93, 38, STRING_DATA[18]), e.getMessage(), e);
        }
    }

    /**
     * Registers the client first when it is missing, then requests the token from the registration
     * callback; a registration failure is reported as a plain requestError.
     */
    public void requestClientToken(final String grantType, final String[] scopes, final MirovelTokenRequestHandler credentialsHandler) {
        if (MirovelSdk.getClientManager().isClientMissing()) {
            MirovelSdk.getClientManager().registerClient(new ClientRegistrationHandler() {
                @Override
                public void registrationSuccess() {
                    doRequestClientToken(grantType, scopes, credentialsHandler);
                }

                @Override
                public void registrationError() {
                    credentialsHandler.requestError();
                }
            });
            return;
        }
        doRequestClientToken(grantType, scopes, credentialsHandler);
    }

    private void doRequestClientToken(final String grantType, final String[] scopes, final MirovelTokenRequestHandler credentialsHandler) {
        // Client id and secret come from the registered client, not from a caller argument.
        final String authString = new TokenBuilder()
                .setName(MirovelSdk.getClientManager().getClient().getClientId())
                .setValue(MirovelSdk.getClientManager().getClient().getClientSecret())
                .build();
        final String scopesString = AuthorizationRules.joinScopes(scopes);
        this.service.requestClientToken(authString, grantType, scopesString, new Callback<TokenResponse>() {

            @Override
            public void success(final TokenResponse token, final Response response) {
                TokenRepository.this.clientToken = token;
                credentialsHandler.requestSuccess();
            }

            @Override
            public void failure(final RetrofitError error) {
                TokenRepository.this.handleTokenError(error, credentialsHandler);
            }
        });
    }

    /**
     * Maps failed grant calls to handler methods; an error without a response, such as a network
     * failure, gives the generic error.
     */
    private void handleTokenError(RetrofitError error, final MirovelTokenRequestHandler requestHandler) {
        if (error == null || error.getResponse() == null) {
            requestHandler.requestError();
            return;
        }
        switch (error.getResponse().getStatus()) {
        case 400:
            //error response code 400
            final ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
            if (errorResponse == null) {
                break;
            }
            if (decode(STRING_DATA[28], -STRING_DATA[5], STRING_DATA[17]).equals(errorResponse.getError())) {
                requestHandler.requestErrorInvalidRequest();
            } else if (decode(81, -STRING_DATA[5], STRING_DATA[62]).equals(errorResponse.getError())) {
                final int currentCount = this.storage.getInt(decode(STRING_DATA[0] - 1, STRING_DATA[17], STRING_DATA[19]), 0);
                // Reports remaining PIN attempts: with a maximum of 5 and a stored count of 2 this
                // passes 3; the count is only read here, not incremented.
                requestHandler.requestErrorInvalidGrant(this.config.getMaxPinFailures() - currentCount);
            } else if (decode(63, STRING_DATA[18], STRING_DATA[30]).equals(errorResponse.getError())) {
                requestHandler.requestErrorUnauthorizedClient();
            } else if (decode(-STRING_DATA[102], -STRING_DATA[5], STRING_DATA[62]).equals(errorResponse.getError())) {
                requestHandler.requestErrorInvalidScope();
            } else if (decode(42, STRING_DATA[18], -STRING_DATA[5]).equals(errorResponse.getError())) {
                requestHandler.requestErrorInvalidGrantType();
            } else {
                requestHandler.requestError();
            }
            return;
        case 401:
            //error response code 401
            requestHandler.requestErrorNotAuthenticated();
            return;
        // Any other status ends in the generic error after the switch.
        default:
            break;
        }
        requestHandler.requestError();
    }

    // Builds an obfuscated string from the shared byte table
    private static String decode(int offset, int base, int length) {
        // Builds length + 10 bytes: the first is 117 - base, and each next one adds data[offset] +
        // 3 to the previous, reading the table from index offset + 5 onward. A length argument of
        // 19 thus yields 29 bytes using 28 table entries.
        int current = 117 - base;
        byte[] data = STRING_DATA;
        length += 10;
        int index = 0;
        offset += 4;
        byte[] result = new byte[length];
        length--;
        while (true) {
            result[index] = (byte) current;
            if (index++ == length) {
                // The String constructor with a high byte of 0 maps each byte to a char from 0 to
                // 255; intern returns the pooled instance.
                return new String(result, 0).intern();
            }
            offset++;
            current = current + data[offset] + 3;
        }
    }

    /**
     * Retrofit interface; each method runs asynchronously and reports only through its Callback.
     */
    interface OAuthService {

        @POST("/oauth/token")
        @FormUrlEncoded
        void requestToken(@Header("Authorization") String authString, @Field("grant_type") String grantType, @Field("code") String authCode, @Field("redirect_uri") String redirectUri, Callback<TokenResponse> callback);

        /**
         * Same endpoint as the code grant, told apart by arity: this one sends refresh_token
         * instead of code and redirect_uri.
         */
        @POST("/oauth/token")
        @FormUrlEncoded
        void requestToken(@Header("Authorization") String authString, @Field("grant_type") String grantType, @Field("refresh_token") String refreshToken, Callback<TokenResponse> callback);

        @POST("/oauth/token")
        @FormUrlEncoded
        void requestClientToken(@Header("Authorization") String authString, @Field("grant_type") String grantType, @Field("scope") String scope, Callback<TokenResponse> callback);

        @POST("/oauth/revoke")
        @FormUrlEncoded
        void requestRevoke(@Header("Authorization") String authString, @Field("token") String accessToken, @Field("token_type_hint") String tokenTypeHint, Callback<Response> callback);

        /**
         * Sends no form fields; the form content type is set as a plain header instead.
         */
        @POST("/oauth/revoke/client")
        @Headers("Content-Type: application/x-www-form-urlencoded; charset=UTF-8")
        void requestRevokeClientTokens(@Header("Authorization") String authString, Callback<Response> requestHandler);
    }
}
