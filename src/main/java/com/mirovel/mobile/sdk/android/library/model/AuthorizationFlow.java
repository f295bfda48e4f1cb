package com.mirovel.mobile.sdk.android.library.model;

import android.net.Uri;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.InitAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationRules;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

import java.util.Arrays;

/**
 * Runs one authorization at a time: picks registration, PIN entry or the browser redirect flow,
 * and keeps that flow's handlers, scopes and state in its fields.
 */
public final class AuthorizationFlow {

    final ClientManager clientConfigProvider;
    final MirovelClientConfigModel configModel;
    final TokenRepository pinManager;

    final ClientConfigManager sessionHelper;

    /**
     * Each authorize call overwrites these, so a second authorize before the redirect replaces the
     * first flow's handler and scopes.
     */
    String[] scopes;
    String state;

    MirovelAuthorizationHandler authorizationHandler;

    InitAuthorizationHandler initAuthorizationHandler;

    /**
     * Passed as an argument to decrypt, so changing it changes every string decoded with it.
     */
    static int stringKey;
    /**
     * Every decrypt call reads a run of entries from this table; editing any entry changes the
     * strings that cover it.
     */
    static final byte[] stringData = {67, 123, -18, -122, 5, -6, 4, 7, 7, 4, -16, 2, 4, 16, 2, -9, 2, 7, 10, -19, 13, -1, -3, -3, 21, -11, 14, 6, -14, 16, 3, 7, 10, -19, 13, -1, -3, -3, 22, -14, 14, 3, -9, 15, 2, -1, 5, 3, -17, 21, -13, 3, -9, 11, -3, -3, 14, -9, 3, -11, 3, 14, -11, 16, -9, -7, 23, -3, -2, -4, 11, 22, 1, -10, 9, 5, -7, 19, -23, 21, -9, 8, 1, -13, 6, 14, -9, 3};

    static {
        stringKey = 10;
    }


    public AuthorizationFlow(TokenRepository pinManager, ClientManager clientConfigProvider, MirovelClientConfigModel configModel, ClientConfigManager sessionHelper) {
        this.pinManager = pinManager;
        this.clientConfigProvider = clientConfigProvider;
        this.configModel = configModel;
        this.sessionHelper = sessionHelper;
    }

    public final boolean isPinAvailable() {
        return pinManager.hasAccessToken();
    }

    /**
     * Stores the arguments first, because handleRedirect, shouldIgnoreUri and resetPinAndRegister
     * read them from the fields later.
     */
    public final void authorize(final String[] scopes, final MirovelAuthorizationHandler authorizationHandler, final InitAuthorizationHandler initHandler) {
        this.authorizationHandler = authorizationHandler;
        this.initAuthorizationHandler = initHandler;
        this.scopes = scopes;

        if (clientConfigProvider.isClientMissing()) {
            // On success u2cf$4 calls authorize again with the same arguments, so this check must
            // turn false after registration or the calls repeat.
            clientConfigProvider.registerClient(new u2cf$4(this, scopes, authorizationHandler, initHandler));
        } else if (pinManager.hasRefreshToken()) {
            if (pinManager.incrementPinFailureCount()) {
                DialogProvider.getInstance().getMirovelCurrentPinDialog().getCurrentPin(new u2cf$7(this, authorizationHandler, false));
            } else {
                // Resets through clearCredentials before reporting, so the next authorize does not
                // take this branch with the same result.
                pinManager.clearCredentials();
                authorizationHandler.authorizationErrorTooManyPinFailures();
            }
        } else {
            // u2cf$1 routes the result: validation success fetches client config, error registers
            // the client, a detected loop ends in failure.
            clientConfigProvider.validateClient(new u2cf$1(this, scopes, authorizationHandler, initHandler));
        }
    }

    /**
     * Does nothing, and calls no handler method, when pinManager.hasRefreshToken() is false.
     */
    public final void handlePinCheck(final com.mirovel.mobile.sdk.android.library.handlers.PinChangeHandler handler) {
        if (pinManager.hasRefreshToken()) {
            if (pinManager.incrementPinFailureCount()) {
                sessionHelper.fetchClientConfig(new u2cf$6(this, handler));
            } else {
                pinManager.clearCredentials();
                handler.authorizationErrorTooManyPinFailures();
            }
        }
    }

    public final void handleRedirect(final Uri uri) {
        final String receivedState = uri.getQueryParameter(decrypt(stringData[66] + 1, stringData[20], 57));
        String str = null;

        // A null state means startAuthorization has not run, so any redirect is rejected.
        if (state == null || !state.equals(receivedState)) {
            authorizationHandler.authorizationErrorInvalidState();
        } else {
            final String queryParameter = uri.getQueryParameter(decrypt(28, stringData[20], stringKey | 33));
            // An error parameter wins over any code in the same redirect.
            if (queryParameter != null) {
                if (queryParameter.equals(decrypt(stringKey << 2, stringData[4], stringData[4] | 42))) {
                    authorizationHandler.authorizationErrorInvalidScope();
                } else if (queryParameter.equals(decrypt(54, stringData[30], stringData[30] | 44))) {
                    authorizationHandler.authorizationErrorInvalidRequest();
                } else {
                    authorizationHandler.authorizationError();
                }
            } else {
                str = uri.getQueryParameter(decrypt(stringData[43], stringData[26], 41));
                if (str == null || str.equals("")) {
                    authorizationHandler.authorizationError();
                    // Cleared so the token request below is skipped for an empty value.
                    str = null;
                }
            }
        }

        // Reached with a value only when the state matched and no error parameter was present.
        if (str != null && !str.equals("")) {
            final com.mirovel.mobile.sdk.android.library.model.entity.TokenRequest tokenRequest = new com.mirovel.mobile.sdk.android.library.model.entity.TokenRequest(decrypt(stringData[72] - 1, stringData[72] - 1, stringData[72] - 1 | 39), redirectUri(), str);
            pinManager.requestTokenWithCode(tokenRequest, clientConfigProvider.getClient(), new u2cf$11(this, authorizationHandler));
        }
    }

    // True unless the uri is this app's redirect and an authorization is in progress.
    public final boolean shouldIgnoreUri(Uri uri) {
        return !(uri != null && uri.getScheme().equals(configModel.getAppScheme()) && uri.getHost().equals(decrypt(stringData[0], stringData[27], 50)) && authorizationHandler != null);
    }

    /**
     * The host part is the same string shouldIgnoreUri compares against, so the two must stay in
     * sync.
     */
    final String redirectUri() {
        return configModel.getAppScheme() + decrypt(56, stringData[43], stringData[72] - 1) + decrypt(stringData[0], stringData[27], 50);
    }

    static void fetchClientConfig(AuthorizationFlow owner, String[] scopes, MirovelAuthorizationHandler handler, InitAuthorizationHandler initHandler) {
        owner.sessionHelper.fetchClientConfig(new u2cf$5(owner, initHandler, scopes, handler));
    }

    static void registerClient(AuthorizationFlow owner, String[] scopes, MirovelAuthorizationHandler handler, InitAuthorizationHandler initHandler) {
        owner.clientConfigProvider.registerClient(new u2cf$4(owner, scopes, handler, initHandler));
    }

    static void startAuthorization(AuthorizationFlow owner, InitAuthorizationHandler initHandler, String[] scopes) {
        // A fresh state for each flow; handleRedirect rejects redirects carrying an earlier one.
        owner.state = new unnamed.StateGenerator().generate();
        String scope;
        if (owner.configModel.shouldGetIdToken()) {
            // Copies into a new array one slot longer, leaving the caller's array as passed; two
            // scopes become three, with the added scope last.
            String[] extendedScopes = Arrays.copyOf(scopes, scopes.length + 1);
            extendedScopes[extendedScopes.length - 1] = decrypt(stringKey << 1, stringKey + 2, 53);
            scope = AuthorizationRules.joinScopes(extendedScopes);
        } else {
            scope = AuthorizationRules.joinScopes(scopes);
        }
        initHandler.initAuthorization(new unnamed.AuthorizationUrlBuilder().baseUrl(owner.configModel.getBaseUrl()).codeResponse().clientId(owner.clientConfigProvider.getClient().getClientId()).redirectUri(owner.redirectUri())
                .scope(scope).state(owner.state).build());
    }

    static void requestCurrentPinForChange(AuthorizationFlow owner, MirovelAuthorizationHandler handler) {
        DialogProvider.getInstance().getMirovelCurrentPinDialog().getCurrentPin(new u2cf$7(owner, handler, true));
    }

    /**
     * On a successful read u2cf$8 goes on to requestToken with the same pin and flag.
     */
    static void readWithPin(AuthorizationFlow owner, char[] pin, MirovelAuthorizationHandler handler, boolean isChangePinRequest) {
        TokenRepository manager = owner.pinManager;
        u2cf$8 readHandler = new u2cf$8(owner, pin, handler, isChangePinRequest);
        manager.readRefreshToken(pin, new ReadRefreshTokenCallback(manager, readHandler));
    }

    static void requestToken(AuthorizationFlow owner, char[] pin, MirovelAuthorizationHandler handler, boolean isChangePinRequest) {
        owner.pinManager.refreshToken(owner.clientConfigProvider.getClient(), decrypt(stringKey + 2, stringData[4], 56), new u2cf$9(owner, handler, isChangePinRequest, pin, handler));
    }

    /**
     * u2cf$10 ignores both outcomes, so the caller learns nothing about the store.
     */
    static void storePinQuietly(AuthorizationFlow owner, char[] pin) {
        owner.pinManager.storeTokens(pin, new u2cf$10(owner));
    }

    static void requestNewPin(AuthorizationFlow owner) {
        DialogProvider.getInstance().getMirovelCreatePinDialog().createPin(new u2cf$2(owner));
    }

    static void storePin(AuthorizationFlow owner, char[] pin, MirovelAuthorizationHandler handler) {
        owner.pinManager.storeTokens(pin, new u2cf$3(owner, handler));
    }

    /**
     * Reuses the fields set by authorize, so it needs an earlier authorize call.
     */
    static void resetPinAndRegister(AuthorizationFlow owner) {
        owner.pinManager.clearCredentials();
        owner.clientConfigProvider.registerClient(new u2cf$4(owner, owner.scopes, owner.authorizationHandler, owner.initAuthorizationHandler));
    }

    static void completeAuthorization(AuthorizationFlow owner) {
        // When this holds, a new PIN is requested and success is not reported here.
        if (owner.pinManager.hasRefreshToken()) {
            DialogProvider.getInstance().getMirovelCreatePinDialog().createPin(new u2cf$2(owner));
            return;
        }
        owner.authorizationHandler.authorizationSuccess();
    }

    static boolean isPinAcceptable(AuthorizationFlow owner, char[] pin) {
        return new AuthorizationRules(owner.sessionHelper.getClientConfig()).isPinAllowed(pin, DialogProvider.getInstance().getMirovelCreatePinDialog());
    }

    // Decodes an obfuscated string from the stringData table.
    private static String decrypt(int i, int i2, int i3) {
        // Reads table entries from index 71 - i onward; n - 1 entries are read, so 71 - i + n - 2
        // must stay within the 88 entries.
        int i4 = 71 - i;
        int i5 = 0;
        i3 += 58;
        byte[] bArr = stringData;
        // Output length is 18 - i2; i2 of 18 or more gives a size of zero or less and throws. For
        // example, i2 = 8 gives 10 bytes.
        byte[] bArr2 = new byte[(18 - i2)];
        i2 = bArr2.length - 1;
        while (true) {
            bArr2[i5] = (byte) i3;
            if (i5 != i2) {
                i5++;
                // Each byte is the previous one plus a table entry minus 2; the first is i3 + 58.
                i3 = (i3 + bArr[i4]) - 2;
                i4++;
            } else {
                // This constructor maps each byte to a char with high byte 0; intern returns one
                // shared instance per text.
                return new String(bArr2, 0).intern();
            }
        }
    }

}
