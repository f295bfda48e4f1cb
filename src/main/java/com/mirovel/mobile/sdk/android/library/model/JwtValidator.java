/*
 * Verifies signed JOSE objects against a signing key taken from a locally persisted client record,
 * and persists that record and a chosen JOSE object in a preferences store. parseJws parses the
 * input and tries the cached signing key first. If that fails, it fetches the client's current key
 * set over REST, saves it into the record and retries once, reporting the result through the
 * handler. The record is cached in the entity field after the first store or load, so storeConfig,
 * loadEntity, findSignatureJwk and the refresh callback share it. Preference keys and log texts
 * are built at runtime from byte tables by three decoder methods.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.handlers.JwsValidationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientRegistration;
import com.mirovel.mobile.sdk.android.library.model.entity.StoredClient;
import com.mirovel.mobile.sdk.android.library.model.entity.StoredClientMapper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JOSEObjectHandler;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.PlainObject;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;

import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;

import unnamed.MirovelSdk;
import unnamed.PinnedClient;
import unnamed.Preferences;
import unnamed.StringConverter;

public final class JwtValidator {

    /**
     * Read by decode, and several call sites also use single entries as decoder arguments. Each
     * decoded character is a running sum over consecutive entries, so editing one byte shifts
     * every later character of that string and can change arguments elsewhere.
     */
    static final byte[] ENCODED_STRINGS = {9, 30, 80, -14, 28, 9, 4, -6, 0, -67, 85, -4, -78, 81, -14, 18, 2, -13, -68,
            74, -4, -4, 22, -4, -3, -5, 10, -77, 80, -12, 9, -4, -1, 18, -83, 71, 13, -2, -1, -76, 77, 4, -11, -1, 12,
            -75, 84, 2, -4, 4, -16, 7, -1, -56, -11, 28, 9, 4, -6, 0, -67, 85, -4, -78, 81, -14, 18, 2, -13, -68, 75,
            14, -11, 9, -82, 13, -11, 0, -8, 3, 3, 6, -4, -37, 42, -2, -3, 10, 7, -48, 48, -12, 0, 2, 10, 7, -10, -7,
            12, 8, -1, 28, 9, 4, -6, 0, -67, 85, -4, -78, 87, -16, 14, -8, -2, 20, -88, 74, -4, -4, 22, -4, -3, -5, 10,
            -77, 84, -9, -1, 8, -12, 20, 2, -2, -12, -56, -11, 0, -8, 3, 3, 6, -4, -25, 34, -10, 10, -36, 28, -32, 45,
            0, 1, -8, -1, 18, -38, 25, 16, -18, 4, -2, 20, -18, 0, -8, 3, 3, 6, -4, -25, 34, -10, 10, -36, 28, -32, 45,
            0, 1, -8, -1, 18, -42, 28, -15, 28, -3, -5, 10, 2, -17, 28, 9, 4, -6, 0, -67, 85, -4, -78, 72, -1, 10, -8,
            14, -16, 20, -14, -68, 74, -4, -4, 22, -4, -3, -5, 10, -77, 84, -9, -1, 8, -12, 20, 2, -2, -12, -68, 87,
            -16, 14, -8, -2, 4, -5, -1, 20, -10, 7, 0, -77, 76, -5, 21, -76, -11, 34, -10, 10, -36, 28, -32, 45, 0, 1,
            -8, -1, 18, -38, 35, -10, 2, 8};
    /**
     * Passed as the length argument to decode in verifySignature's error log, so changing it
     * changes the length of that decoded message.
     */
    private static int stringSeed = 35;

    private static final byte[] HANDLER_STRINGS = {34, 19, -68, -23, 44, -8, 18, 10, -6, 7, -12, 2, -65, 76, -2, -2,
            24, -2, -1, -3, 12, 8, -80, 70, 21, 0, 3, -10, 12, 9, -5, 16, -86, 81, 4, 8, -81, 86, 5, -2, 3, 2, 6, 5,
            -12, 2, -51, 36, -8, 12, -34, 30, -30, 47, 2, 3, -6, 1, 20, -36, 37, -8, 4, 10};
    private static int handlerStringSeed = 30;

    private static final byte[] CALLBACK_STRINGS = {67, 123, -18, -122, -27, -8, -3, 7, 1, 68, -84, 5, 79, -80, 15,
            -17, -1, 14, 69, -74, -13, 12, -8, 83, -79, 13, -8, 5, 2, -17, 72, 12, -33, 11, -9, 37, -27, 33, -44, 1, 0,
            9, 2, -17, 39, -34, 11, -1, -7, -27, -8, -3, 7, 1, 68, -84, 5, 79, -82, 13, -15, 2, 9, 4, -17, 17, 69, -74,
            -13, 12, -8, 71, 12};
    /**
     * Used as positionSeed + 5 in the parse-error log message.
     */
    private static int callbackStringSeed = 40;

    /**
     * Holds the JSON client record under one decoded key and the serialized JOSE object under
     * another.
     */
    final Preferences storage;
    private final MirovelClientConfigModel configModel;
    private final Context appContext;

    private JwksService jwksService;
    /**
     * Null until storeConfig runs or loadEntity finds a stored record; the key-set refresh
     * callback replaces it.
     */
    StoredClient entity;
    private JWK lastJwk;

    /**
     * The service proxy is created once here and reused for every refresh; its callback type is
     * String, so the key-set body reaches JWKSet.parse as text.
     */
    public JwtValidator(final MirovelClientConfigModel configModel, final Context appContext) {
        // The store name is decode(0, 22, 170): 24 characters built from table entries 77 through
        // 99.
        storage = new Preferences(appContext, decode(ENCODED_STRINGS[8], ENCODED_STRINGS[22], 170));
        this.configModel = configModel;
        this.appContext = appContext;
        jwksService = MirovelSdk.createRestAdapter(configModel, PinnedClient.getClient(), new StringConverter()).create(JwksService.class);
    }

    /**
     * Stores the entity converted from the provided config in storage.
     */
    public final void storeConfig(ClientRegistration config) {
        final StoredClient entity = StoredClientMapper.fromRegistration(config);
        final Gson gson = new Gson();

        // ENCODED_STRINGS[8] is 0, so this key has 26 + 2 = 28 characters. The same expression
        // appears in loadEntity and the refresh callback and must stay identical in all three
        // places.
        storage.putString(decode(ENCODED_STRINGS[8], ENCODED_STRINGS[8] | 0x1a, 110), gson.toJson(entity));
        // Caching here lets loadEntity skip the storage read on later calls.
        this.entity = entity;
    }

    /**
     * Returns the StoredClient entity, loading it from storage when it isn't cached yet.
     */
    final StoredClient loadEntity() {
        // If storage yields null, entity stays null and the next call reads storage again.
        if (entity == null) {
            entity = storage.getJson(decode(ENCODED_STRINGS[8], ENCODED_STRINGS[8] | 0x1a, 110),
                                      StoredClient.class);
        }
        return entity;
    }

    /**
     * Returns the parsed JWS even before verification ends, because a failed first check finishes
     * asynchronously; only the handler reports the verdict. Returns null for plain, encrypted or
     * unparsable input after calling onFailure.
     */
    public final JOSEObject parseJws(final String jws, JwsValidationHandler handler) {
        try {
            return JWSObject.parse(jws, new JOSEObjectHandler<JOSEObject>() {
                @Override
                public final JOSEObject onJWSObject(final JWSObject jwsObject) {
                    // With the cached key, success is reported synchronously, before parseJws
                    // returns.
                    if (verifySignature(jwsObject, findSignatureJwk())) {
                        handler.onSuccess();
                    } else {
                        // Fetch the current key set and retry the verification with it
                        jwksService.requestJwks(MirovelSdk.getClientManager().getClient().getClientId(), new Callback<String>() {
                            @Override
                            public final void success(final String jwks, final Response response) {
                                // Runs after parseJws has returned, so the handler fires later in
                                // this branch.
                                try {
                                    // A malformed body throws ParseException and ends in
                                    // onFailure.
                                    final JWKSet jwkSet = JWKSet.parse(jwks);
                                    final StoredClient currentEntity = loadEntity();
                                    // Without a stored record the fetched set is dropped;
                                    // findSignatureJwk then returns null and the retry fails.
                                    if (currentEntity != null) {
                                        final StoredClient entity = StoredClientMapper.withJwkSet(
                                                currentEntity,
                                                jwkSet);
                                        storage.putString(decode(
                                                ENCODED_STRINGS[8],
                                                ENCODED_STRINGS[8] | 0x1a,
                                                110),
                                                          new Gson()
                                                                  .toJson(entity));
                                        // The cache must be replaced before the retry, because
                                        // findSignatureJwk reads through loadEntity.
                                        JwtValidator.this.entity = entity;

                                    }
                                    // This is the final attempt; a second mismatch does not
                                    // trigger another fetch.
                                    if (verifySignature(jwsObject, findSignatureJwk())) {
                                        handler.onSuccess();
                                    } else {
                                        handler.onFailure();
                                    }
                                } catch (final ParseException e) {
                                    Log.d(decodeCallbackString(CALLBACK_STRINGS[65],
                                                               CALLBACK_STRINGS[40],
                                                               CALLBACK_STRINGS[33]).intern(),
                                          decodeCallbackString(callbackStringSeed + 5,
                                                               CALLBACK_STRINGS[8],
                                                               CALLBACK_STRINGS[40]).intern(), e);
                                    handler.onFailure();
                                }
                            }

                            @Override
                            public final void failure(RetrofitError error) {
                                // Network and HTTP errors both arrive here and count as a failed
                                // validation.
                                Log.d(decodeCallbackString(CALLBACK_STRINGS[65],
                                                           CALLBACK_STRINGS[40],
                                                           CALLBACK_STRINGS[33]).intern(),
                                      decodeCallbackString(CALLBACK_STRINGS[40],
                                                           CALLBACK_STRINGS[8],
                                                           CALLBACK_STRINGS[63]).intern(), error);
                                handler.onFailure();
                            }
                        });
                    }
                    // The same object is returned whatever the outcome; its state is VERIFIED only
                    // if the synchronous check passed.
                    return jwsObject;
                }

                @Override
                public final JOSEObject onPlainObject(final PlainObject plainObject) {
                    // Unsigned objects are rejected outright.
                    handler.onFailure();
                    return null;
                }

                @Override
                public final JOSEObject onJWEObject(final JWEObject jweObject) {
                    // decodeHandlerString(0, 0, 0) yields 18 characters from entries 47 to 63, the
                    // table's last entry; (1, 1, 1) yields 44 characters from entries 4 to 46.
                    Log.d(decodeHandlerString(HANDLER_STRINGS[25], HANDLER_STRINGS[25], HANDLER_STRINGS[25]).intern(),
                          decodeHandlerString(HANDLER_STRINGS[57], HANDLER_STRINGS[57], HANDLER_STRINGS[57]).intern());
                    handler.onFailure();
                    return null;
                }
            });
        } catch (final ParseException e) {
            // Input that is not a compact JOSE serialization.
            handler.onFailure();
            return null;
        }
    }

    /**
     * Returns true only when the library marks the object VERIFIED. A null key, an unmatched key
     * type, a key-conversion error or a JOSEException all give false.
     */
    private boolean verifySignature(final JWSObject jwsObject, final JWK signatureKey) {
        lastJwk = signatureKey;

        if (signatureKey == null) {
            return false;
        }

        // The hash codes guard the comparisons the same way a string switch does
        final String keyType = signatureKey.getKeyType().getValue();
        final JWSVerifier jwsVerifier;
        // The hash is a cheap pre-check and equals rules out collisions. The first branch goes to
        // ecVerifier, the second to rsaVerifier, and any other type leaves the verifier null.
        if (keyType.hashCode() == 2206
                && keyType.equals(decode(ENCODED_STRINGS[84], ENCODED_STRINGS[8], ENCODED_STRINGS[8] | 0x93))) {
            jwsVerifier = ecVerifier((ECKey) signatureKey);
        } else if (keyType.hashCode() == 81440
                && keyType.equals(decode(ENCODED_STRINGS[1] - 1, ENCODED_STRINGS[152], ENCODED_STRINGS[152] | 0x38))) {
            jwsVerifier = rsaVerifier((RSAKey) signatureKey);
        } else {
            jwsVerifier = null;
        }

        // Also reached when a helper failed to convert the key.
        if (jwsVerifier == null) {
            return false;
        }

        try {
            jwsObject.verify(jwsVerifier);
            // A signature mismatch leaves the state unverified and falls through to false.
            if (JWSObject.State.VERIFIED.equals(jwsObject.getState())) {
                return true;
            }
        } catch (final JOSEException e) {
            Log.d(decode(-ENCODED_STRINGS[149], ENCODED_STRINGS[158], ENCODED_STRINGS[8]),
                  decode(ENCODED_STRINGS[84] - 1, stringSeed, 146),
                  e);
        }

        return false;
    }

    /**
     * Converts the JWK to a Java RSA public key; on a conversion exception it logs and returns
     * null, which verifySignature treats as failure.
     */
    private static JWSVerifier rsaVerifier(final RSAKey signatureKey) {
        try {
            final RSAPublicKey publicKey = signatureKey.toRSAPublicKey();
            return new RSASSAVerifier(publicKey);
        } catch (final NoSuchAlgorithmException | InvalidKeySpecException e) {
            Log.d(decode(-ENCODED_STRINGS[149], ENCODED_STRINGS[158], ENCODED_STRINGS[8]),
                  decode(ENCODED_STRINGS[84] - 1, 54, 55), e);
            return null;
        }
    }

    /**
     * Builds the verifier from the affine X and Y of the public point; it logs the same message as
     * rsaVerifier when conversion fails.
     */
    private static JWSVerifier ecVerifier(final ECKey signatureKey) {
        try {
            final ECPublicKey publicKeyWithAffineCoordinates = signatureKey.toECPublicKey();
            return new ECDSAVerifier(publicKeyWithAffineCoordinates.getW().getAffineX(), publicKeyWithAffineCoordinates.getW().getAffineY());
        } catch (final NoSuchAlgorithmException | InvalidKeySpecException e) {
            Log.d(decode(-ENCODED_STRINGS[149], ENCODED_STRINGS[158], ENCODED_STRINGS[8]),
                  decode(ENCODED_STRINGS[84] - 1, 54, 55), e);
            return null;
        }
    }

    /**
     * Returns the first key in the stored set whose use is signature. It returns null when there
     * is no record, no key set, an unparsable set or no match. Keys with no declared use are
     * skipped.
     */
    final JWK findSignatureJwk() {
        final StoredClient entity = loadEntity();
        if (entity == null) {
            return null;
        }

        final String csJwks = entity.getJwks();
        if (csJwks == null) {
            return null;
        }

        final JWKSet csJwkSet;
        try {
            csJwkSet = JWKSet.parse(csJwks);
        } catch (final ParseException e) {
            Log.d(decode(-ENCODED_STRINGS[149], ENCODED_STRINGS[158], ENCODED_STRINGS[8]),
                  decode(ENCODED_STRINGS[84] - 1, ENCODED_STRINGS[244], 192),
                  e);
            return null;
        }

        // First match wins: with [encryption key, signing A, signing B], A is returned and B is
        // never tried, even if A fails to verify.
        for (JWK jwk : csJwkSet.getKeys()) {
            if (KeyUse.SIGNATURE.equals(jwk.getKeyUse())) {
                return jwk;
            }
        }

        return null;
    }

    /**
     * A null argument writes null under the key instead of a serialized value.
     */
    public final void storeJoseObject(final JOSEObject joseObject) {
        if (joseObject == null) {
            storage.putString(decode(ENCODED_STRINGS[8], ENCODED_STRINGS[157], -ENCODED_STRINGS[34]), null);
        } else {
            storage.putString(decode(ENCODED_STRINGS[8], ENCODED_STRINGS[157], -ENCODED_STRINGS[34]),
                                    joseObject.serialize());
        }
    }

    /**
     * Reads the key written by storeJoseObject; JOSEObject.parse returns the subtype named by the
     * header and checks no signature.
     */
    public final JOSEObject loadJoseObject() {
        final String jws = storage.getString(decode(ENCODED_STRINGS[8], ENCODED_STRINGS[157], -ENCODED_STRINGS[34]));
        if (jws == null) {
            return null;
        }
        try {
            return JOSEObject.parse(jws);
        } catch (final ParseException e) {
            Log.d(decode(-ENCODED_STRINGS[149], ENCODED_STRINGS[158], ENCODED_STRINGS[8]),
                  decode(ENCODED_STRINGS[84] - 1, 50, 243),
                  e);
            return null;
        }
    }

    /**
     * Decodes a string from {@link #ENCODED_STRINGS}.
     */
    static String decode(int valueSeed, int length, int start) {
        int position = 246 - start;
        int index = 0;
        final byte[] table = ENCODED_STRINGS;
        // Two slots more than requested, and the next decrement turns length into the index of the
        // last slot.
        length += 2;
        int value = 111 - valueSeed;
        final byte[] out = new byte[length];
        length--;
        while (true) {
            // The byte cast keeps the low 8 bits, so the running sum wraps.
            out[index] = (byte) value;
            position++;
            if (index == length) {
                // String(byte[], int hibyte) with 0 maps each byte to a char from 0 to 255; intern
                // lets equal results share one instance.
                return new String(out, 0).intern();
            }
            index++;
            // After the last character the method returns without reading, so a string of n
            // characters reads n - 1 entries.
            value = value + table[position] - 1;
        }
    }

    /**
     * Decodes a string from {@link #HANDLER_STRINGS}.
     */
    private static String decodeHandlerString(int positionSeed, int lengthSeed, int valueSeed) {
        int length = lengthSeed * 26 + 18;
        int position = 47 - positionSeed * 43;
        final byte[] table = HANDLER_STRINGS;
        int index = -1;
        int value = 79 - valueSeed * 10;
        final byte[] out = new byte[length];
        length--;
        while (true) {
            index++;
            out[index] = (byte) value;
            if (index == length) {
                return new String(out, 0);
            }
            value = value + table[position] - 3;
            position++;
        }
    }

    /**
     * Decodes a string from {@link #CALLBACK_STRINGS}.
     */
    private static String decodeCallbackString(int positionSeed, int valueSeed, int lengthSeed) {
        int value = 79 - valueSeed * 9;
        int index = 0;
        int length = 29 - lengthSeed;
        int position = 48 - positionSeed;
        final byte[] table = CALLBACK_STRINGS;
        final byte[] out = new byte[length];
        length--;
        while (true) {
            position++;
            out[index] = (byte) value;
            if (index == length) {
                return new String(out, 0);
            }
            index++;
            value = value - table[position];
        }
    }

    /**
     * Retrofit runs a void method with a Callback asynchronously and delivers the result to
     * success or failure; the client id fills the path placeholder.
     */
    interface JwksService {
        @GET("/oauth/jwk/{client_id}.jwks")
        void requestJwks(@Path("client_id") String clientId, Callback<String> callback);
    }
}
