/*
 * Drives the sign-in and PIN flow. authorize picks one of three paths: register the client when
 * none is held, ask the current PIN when a refresh token is stored, or validate the stored client.
 * Each path passes a small handler object whose callback calls the next static step on the owning
 * flow. The browser redirect returns through handleRedirect, which checks the state set by
 * startAuthorization and exchanges the code for tokens; a create-PIN dialog then stores them.
 * scopes, state and both handlers live on the instance and are overwritten by each authorize, so
 * later steps act on the latest call.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.net.Uri;

import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationRules;
import com.mirovel.mobile.sdk.android.library.handlers.ClientConfigHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ClientValidationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.InitAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.PinChangeHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ReadTokenHandler;
import com.mirovel.mobile.sdk.android.library.handlers.StorageHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenRequest;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCurrentPinDialog;

import java.util.Arrays;

import unnamed.AuthorizationUrlBuilder;
import unnamed.StateGenerator;

public final class AuthorizationFlow {

    final ClientManager clientManager;
    final MirovelClientConfigModel configModel;
    final TokenRepository tokenRepository;

    /**
     * Used both to fetch the client config and, in isPinAcceptable, to read the PIN length limits
     * from it.
     */
    final ClientConfigManager clientConfigManager;

    /**
     * Kept so resetPinAndRegister can register again with the scopes of the last authorize call.
     */
    String[] scopes;
    /**
     * Null until startAuthorization runs, so a redirect handled before any start fails the state
     * check.
     */
    String state;

    /**
     * Also gates shouldIgnoreUri, and RefreshResult replaces it during a PIN change so the new
     * PIN's storage result reaches the change's handler.
     */
    MirovelAuthorizationHandler authorizationHandler;

    InitAuthorizationHandler initAuthorizationHandler;

    /**
     * Used as a plain number in decrypt arguments (shifted, ORed, added). Its value comes from the
     * static block, and it is not final, so changing it changes every decoded string built from
     * it.
     */
    static int stringKey;
    static final byte[] stringData = {67, 123, -18, -122, 5, -6, 4, 7, 7, 4, -16, 2, 4, 16, 2, -9, 2, 7, 10, -19, 13, -1, -3, -3, 21, -11, 14, 6, -14, 16, 3, 7, 10, -19, 13, -1, -3, -3, 22, -14, 14, 3, -9, 15, 2, -1, 5, 3, -17, 21, -13, 3, -9, 11, -3, -3, 14, -9, 3, -11, 3, 14, -11, 16, -9, -7, 23, -3, -2, -4, 11, 22, 1, -10, 9, 5, -7, 19, -23, 21, -9, 8, 1, -13, 6, 14, -9, 3};

    static {
        stringKey = 10;
    }


    /**
     * Only stores the four collaborators; no network or storage work happens here.
     */
    public AuthorizationFlow(TokenRepository tokenRepository, ClientManager clientManager, MirovelClientConfigModel configModel, ClientConfigManager clientConfigManager) {
        this.tokenRepository = tokenRepository;
        this.clientManager = clientManager;
        this.configModel = configModel;
        this.clientConfigManager = clientConfigManager;
    }

    /**
     * Tests for an access token, which is a different check from the refresh-token test authorize
     * uses before asking for the PIN.
     */
    public final boolean isPinAvailable() {
        return tokenRepository.hasAccessToken();
    }

    public final void authorize(final String[] scopes, final MirovelAuthorizationHandler authorizationHandler, final InitAuthorizationHandler initHandler) {
        // Stored before any branch so later callbacks (resetPinAndRegister, completeAuthorization,
        // CreatePinResult) see this call's handler and scopes.
        this.authorizationHandler = authorizationHandler;
        this.initAuthorizationHandler = initHandler;
        this.scopes = scopes;

        if (clientManager.isClientMissing()) {
            // On success RegistrationResult calls authorize again with the same arguments, so this
            // check must turn false after registration or the calls repeat.
            clientManager.registerClient(new RegistrationResult(this, scopes, authorizationHandler, initHandler));
        } else if (tokenRepository.hasRefreshToken()) {
            // A true result goes on to the PIN dialog; a false result is treated as the failure
            // limit being reached.
            if (tokenRepository.incrementPinFailureCount()) {
                // The false flag marks a sign-in, so after a correct PIN RefreshResult stores the
                // token under that same PIN instead of asking for a new one.
                DialogProvider.getInstance().getMirovelCurrentPinDialog().getCurrentPin(new CurrentPinResult(this, authorizationHandler, false));
            } else {
                // Resets through clearCredentials before reporting, so the next authorize does not
                // take this branch with the same result.
                tokenRepository.clearCredentials();
                authorizationHandler.authorizationErrorTooManyPinFailures();
            }
        } else {
            // ClientValidationResult routes the result: validation success fetches client config,
            // error registers the client, a detected loop ends in failure.
            clientManager.validateClient(new ClientValidationResult(this, scopes, authorizationHandler, initHandler));
        }
    }

    /**
     * Does nothing, and calls no handler method, when tokenRepository.hasRefreshToken() is false.
     */
    public final void handlePinCheck(final PinChangeHandler handler) {
        if (tokenRepository.hasRefreshToken()) {
            // Unlike authorize, the client config is fetched before the current-PIN dialog;
            // PinChangeClientConfigResult then asks for the PIN with isChangePinRequest true.
            if (tokenRepository.incrementPinFailureCount()) {
                clientConfigManager.fetchClientConfig(new PinChangeClientConfigResult(this, handler));
            } else {
                tokenRepository.clearCredentials();
                handler.authorizationErrorTooManyPinFailures();
            }
        }
    }

    public final void handleRedirect(final Uri uri) {
        // The parameter name comes from decrypt; its value is compared with the state saved by
        // startAuthorization.
        final String receivedState = uri.getQueryParameter(decrypt(stringData[66] + 1, stringData[20], 57));
        String code = null;

        // A null state fails the check even when the uri carries a value, so a redirect with no
        // started authorization is rejected.
        if (state == null || !state.equals(receivedState)) {
            authorizationHandler.authorizationErrorInvalidState();
        } else {
            // A second decoded parameter; when present, its value is matched against two decoded
            // codes, the first reporting an invalid scope, the second an invalid request, and any
            // other value a general error.
            final String queryParameter = uri.getQueryParameter(decrypt(28, stringData[20], stringKey | 33));
            if (queryParameter != null) {
                if (queryParameter.equals(decrypt(stringKey << 2, stringData[4], stringData[4] | 42))) {
                    authorizationHandler.authorizationErrorInvalidScope();
                } else if (queryParameter.equals(decrypt(54, stringData[30], stringData[30] | 44))) {
                    authorizationHandler.authorizationErrorInvalidRequest();
                } else {
                    authorizationHandler.authorizationError();
                }
            } else {
                // With no error parameter, the authorization code is read; an absent or empty
                // value reports a general error.
                code = uri.getQueryParameter(decrypt(stringData[43], stringData[26], 41));
                if (code == null || code.equals("")) {
                    authorizationHandler.authorizationError();
                    // Set to null so the exchange below is skipped; the check there would also
                    // skip an empty value.
                    code = null;
                }
            }
        }

        // Reached with a code only when the state matched and no error parameter was present.
        if (code != null && !code.equals("")) {
            // The request carries the same redirectUri sent in the authorization URL, plus the
            // code; CodeExchangeResult turns the reply into handler calls.
            final TokenRequest tokenRequest = new TokenRequest(decrypt(stringData[72] - 1, stringData[72] - 1, stringData[72] - 1 | 39), redirectUri(), code);
            tokenRepository.requestTokenWithCode(tokenRequest, clientManager.getClient(), new CodeExchangeResult(this, authorizationHandler));
        }
    }

    // True unless the uri is this app's redirect and an authorization is in progress.
    public final boolean shouldIgnoreUri(Uri uri) {
        // The host is compared with the same decoded value redirectUri appends, so a uri built
        // from redirectUri passes both the scheme and host tests.
        return !(uri != null && uri.getScheme().equals(configModel.getAppScheme()) && uri.getHost().equals(decrypt(stringData[0], stringData[27], 50)) && authorizationHandler != null);
    }

    final String redirectUri() {
        // App scheme followed by two decoded pieces, the second being the host that
        // shouldIgnoreUri checks.
        return configModel.getAppScheme() + decrypt(56, stringData[43], stringData[72] - 1) + decrypt(stringData[0], stringData[27], 50);
    }

    /**
     * Calls like this one let the nested handler classes move to the next step on the flow that
     * created them.
     */
    static void fetchClientConfig(AuthorizationFlow owner, String[] scopes, MirovelAuthorizationHandler handler, InitAuthorizationHandler initHandler) {
        owner.clientConfigManager.fetchClientConfig(new ClientConfigResult(owner, initHandler, scopes, handler));
    }

    static void registerClient(AuthorizationFlow owner, String[] scopes, MirovelAuthorizationHandler handler, InitAuthorizationHandler initHandler) {
        owner.clientManager.registerClient(new RegistrationResult(owner, scopes, handler, initHandler));
    }

    static void startAuthorization(AuthorizationFlow owner, InitAuthorizationHandler initHandler, String[] scopes) {
        // Each start makes a new state and overwrites the old one, so a redirect from an earlier
        // start fails the check in handleRedirect.
        owner.state = new StateGenerator().generate();
        String scope;
        // With ID tokens enabled, one decoded scope is appended to a copy, leaving the caller's
        // array unchanged; a two-scope array becomes three entries joined by single spaces.
        if (owner.configModel.shouldGetIdToken()) {
            String[] extendedScopes = Arrays.copyOf(scopes, scopes.length + 1);
            extendedScopes[extendedScopes.length - 1] = decrypt(stringKey << 1, stringKey + 2, 53);
            scope = AuthorizationRules.joinScopes(extendedScopes);
        } else {
            scope = AuthorizationRules.joinScopes(scopes);
        }
        // Reached only after validationSuccess and a successful config fetch, so the client id
        // comes from the client that was just validated.
        initHandler.initAuthorization(new AuthorizationUrlBuilder().baseUrl(owner.configModel.getBaseUrl()).codeResponse().clientId(owner.clientManager.getClient().getClientId()).redirectUri(owner.redirectUri())
                .scope(scope).state(owner.state).build());
    }

    static void requestCurrentPinForChange(AuthorizationFlow owner, MirovelAuthorizationHandler handler) {
        // The true flag makes RefreshResult ask for a new PIN after the current one is accepted.
        DialogProvider.getInstance().getMirovelCurrentPinDialog().getCurrentPin(new CurrentPinResult(owner, handler, true));
    }

    /**
     * On a successful read TokenReadResult goes on to requestToken with the same pin and flag.
     */
    static void readWithPin(AuthorizationFlow owner, char[] pin, MirovelAuthorizationHandler handler, boolean isChangePinRequest) {
        // The same pin array is kept by TokenReadResult and reused for the refresh and, on
        // sign-in, for storePinQuietly.
        TokenRepository manager = owner.tokenRepository;
        TokenReadResult readHandler = new TokenReadResult(owner, pin, handler, isChangePinRequest);
        manager.readRefreshToken(pin, new ReadRefreshTokenCallback(manager, readHandler));
    }

    static void requestToken(AuthorizationFlow owner, char[] pin, MirovelAuthorizationHandler handler, boolean isChangePinRequest) {
        // The handler is passed twice, as RefreshResult's base handler and as its resultHandler,
        // so errors and success reach the same object.
        owner.tokenRepository.refreshToken(owner.clientManager.getClient(), decrypt(stringKey + 2, stringData[4], 56), new RefreshResult(owner, handler, isChangePinRequest, pin, handler));
    }

    /**
     * IgnoredStorageResult ignores both outcomes, so the caller learns nothing about the store.
     */
    static void storePinQuietly(AuthorizationFlow owner, char[] pin) {
        owner.tokenRepository.storeTokens(pin, new IgnoredStorageResult(owner));
    }

    static void requestNewPin(AuthorizationFlow owner) {
        // CreatePinResult reads parent.authorizationHandler only when a PIN is stored, so a
        // handler swapped in by RefreshResult is the one told the result.
        DialogProvider.getInstance().getMirovelCreatePinDialog().createPin(new CreatePinResult(owner));
    }

    static void storePin(AuthorizationFlow owner, char[] pin, MirovelAuthorizationHandler handler) {
        // PinStorageResult turns the storage outcome into authorizationSuccess or
        // authorizationError.
        owner.tokenRepository.storeTokens(pin, new PinStorageResult(owner, handler));
    }

    static void resetPinAndRegister(AuthorizationFlow owner) {
        // Credentials are cleared before registering; on success RegistrationResult runs authorize
        // again with the scopes and handlers from the last call.
        owner.tokenRepository.clearCredentials();
        owner.clientManager.registerClient(new RegistrationResult(owner, owner.scopes, owner.authorizationHandler, owner.initAuthorizationHandler));
    }

    static void completeAuthorization(AuthorizationFlow owner) {
        // After a code exchange, a refresh token leads to the create-PIN dialog and success is
        // reported later by PinStorageResult; without one, success is reported at once.
        if (owner.tokenRepository.hasRefreshToken()) {
            DialogProvider.getInstance().getMirovelCreatePinDialog().createPin(new CreatePinResult(owner));
            return;
        }
        owner.authorizationHandler.authorizationSuccess();
    }

    static boolean isPinAcceptable(AuthorizationFlow owner, char[] pin) {
        // A new rules object is built from the current client config on each call; a refused PIN
        // has already told the create-PIN dialog which limit it broke.
        return new AuthorizationRules(owner.clientConfigManager.getClientConfig()).isPinAllowed(pin, DialogProvider.getInstance().getMirovelCreatePinDialog());
    }

    // Decodes an obfuscated string from the stringData table.
    private static String decrypt(int offset, int lengthKey, int value) {
        // Reads table entries from index 71 - offset onward; n - 1 entries are read, so
        // 71 - offset + n - 2 must stay within the 88 entries.
        int index = 71 - offset;
        int position = 0;
        value += 58;
        byte[] table = stringData;
        // Output length is 18 - lengthKey; lengthKey of 18 or more gives a size of zero or less and
        // throws. For example, lengthKey = 8 gives 10 bytes.
        byte[] out = new byte[(18 - lengthKey)];
        int last = out.length - 1;
        while (true) {
            // The byte is written before the end check, so a one-byte output reads no table entry.
            out[position] = (byte) value;
            if (position != last) {
                position++;
                // Each byte is the previous one plus a table entry minus 2; the first is value + 58.
                value = (value + table[index]) - 2;
                index++;
            } else {
                // String(byte[], int) with hibyte 0 turns each byte into one char with a zero high
                // byte, so no charset is involved; intern returns a shared instance.
                return new String(out, 0).intern();
            }
        }
    }

    /**
     * Carries the arguments of one authorize call, so each outcome continues with them rather than
     * with the flow's fields.
     */
    static final class ClientValidationResult implements ClientValidationHandler {
        final String[] scopes;
        final MirovelAuthorizationHandler authorizationHandler;
        final InitAuthorizationHandler initAuthorizationHandler;
        final AuthorizationFlow parent;

        ClientValidationResult(AuthorizationFlow parent, String[] scopes, MirovelAuthorizationHandler authorizationHandler, InitAuthorizationHandler initAuthorizationHandler) {
            this.parent = parent;
            this.scopes = scopes;
            this.authorizationHandler = authorizationHandler;
            this.initAuthorizationHandler = initAuthorizationHandler;
        }

        @Override
        public final void validationSuccess() {
            AuthorizationFlow.fetchClientConfig(parent, scopes, authorizationHandler, initAuthorizationHandler);
        }

        @Override
        public final void validationError() {
            AuthorizationFlow.registerClient(parent, scopes, authorizationHandler, initAuthorizationHandler);
        }

        @Override
        public final void validationLoopDetected() {
            // A detected loop ends with the registration-failed error instead of registering
            // again.
            authorizationHandler.authorizationErrorClientRegistrationFailed();
        }
    }

    /**
     * Result of the create-PIN dialog: an acceptable PIN is stored, any other is asked again.
     */
    static final class CreatePinResult implements MirovelCreatePinDialog.CreatePinHandler {
        final AuthorizationFlow parent;

        CreatePinResult(AuthorizationFlow parent) {
            this.parent = parent;
        }

        @Override
        public final void pinCreated(char[] pin) {
            // A refused PIN reopens the dialog with no retry limit; the flow's current handler
            // receives the storage result.
            if (AuthorizationFlow.isPinAcceptable(parent, pin)) {
                AuthorizationFlow.storePin(parent, pin, parent.authorizationHandler);
            } else {
                AuthorizationFlow.requestNewPin(parent);
            }
        }
    }

    static final class PinStorageResult implements StorageHandler {
        final AuthorizationFlow parent;
        final MirovelAuthorizationHandler authorizationHandler;

        PinStorageResult(AuthorizationFlow parent, MirovelAuthorizationHandler authorizationHandler) {
            this.parent = parent;
            this.authorizationHandler = authorizationHandler;
        }

        public final void storageSuccess() {
            // This is the last step of a sign-in that created a PIN; success waits until the
            // tokens are stored.
            this.authorizationHandler.authorizationSuccess();
        }

        public final void storageError() {
            this.authorizationHandler.authorizationError();
        }
    }

    static final class RegistrationResult implements ClientRegistrationHandler {
        final String[] scopes;
        final MirovelAuthorizationHandler authorizationHandler;
        final InitAuthorizationHandler initAuthorizationHandler;
        final AuthorizationFlow parent;

        RegistrationResult(AuthorizationFlow parent, String[] scopes, MirovelAuthorizationHandler authorizationHandler, InitAuthorizationHandler initAuthorizationHandler) {
            this.parent = parent;
            this.scopes = scopes;
            this.authorizationHandler = authorizationHandler;
            this.initAuthorizationHandler = initAuthorizationHandler;
        }

        @Override
        public final void registrationSuccess() {
            parent.authorize(scopes, authorizationHandler, initAuthorizationHandler);
        }

        @Override
        public final void registrationError() {
            authorizationHandler.authorizationErrorClientRegistrationFailed();
        }
    }

    static final class ClientConfigResult implements ClientConfigHandler {
        final InitAuthorizationHandler initAuthorizationHandler;
        final String[] scopes;
        final MirovelAuthorizationHandler authorizationHandler;
        final AuthorizationFlow parent;

        ClientConfigResult(AuthorizationFlow parent, InitAuthorizationHandler initHandler, String[] scopes, MirovelAuthorizationHandler authorizationHandler) {
            this.parent = parent;
            this.initAuthorizationHandler = initHandler;
            this.scopes = scopes;
            this.authorizationHandler = authorizationHandler;
        }

        public final void clientConfigSuccess() {
            // Config success moves on to building the authorization URL for the app to open.
            AuthorizationFlow.startAuthorization(this.parent, this.initAuthorizationHandler, this.scopes);
        }

        public final void clientConfigError() {
            this.authorizationHandler.authorizationClientConfigFailed();
        }
    }

    /**
     * Result of the client config fetch started by handlePinCheck.
     */
    static final class PinChangeClientConfigResult implements ClientConfigHandler {
        final AuthorizationFlow parent;
        final PinChangeHandler handler;

        PinChangeClientConfigResult(AuthorizationFlow parent, PinChangeHandler handler) {
            this.parent = parent;
            this.handler = handler;
        }

        public final void clientConfigSuccess() {
            // Asks for the current PIN with isChangePinRequest true, so RefreshResult will then
            // ask for a new PIN.
            AuthorizationFlow.requestCurrentPinForChange(parent, handler);
        }

        public final void clientConfigError() {
            handler.authorizationClientConfigFailed();
        }
    }

    /**
     * Result of the current-PIN dialog: the PIN reads the stored token, a forgotten PIN starts over
     * with a new registration.
     */
    static final class CurrentPinResult implements MirovelCurrentPinDialog.CurrentPinHandler {
        final AuthorizationFlow parent;
        final MirovelAuthorizationHandler authorizationHandler;
        final boolean isChangePinRequest;

        CurrentPinResult(AuthorizationFlow parent, MirovelAuthorizationHandler authorizationHandler, boolean isChangePinRequest) {
            this.parent = parent;
            this.authorizationHandler = authorizationHandler;
            this.isChangePinRequest = isChangePinRequest;
        }

        @Override
        public final void pinEntered(char[] pin) {
            // The entered PIN goes to readWithPin; nothing here changes the failure count.
            AuthorizationFlow.readWithPin(parent, pin, authorizationHandler, isChangePinRequest);
        }

        @Override
        public final void pinForgotten() {
            // A forgotten PIN clears credentials and registers anew, whether or not this was a PIN
            // change, using the flow's stored scopes and handlers.
            AuthorizationFlow.resetPinAndRegister(parent);
        }
    }

    static final class TokenReadResult implements ReadTokenHandler {
        final char[] pin;
        final MirovelAuthorizationHandler authorizationHandler;
        final AuthorizationFlow parent;
        final boolean isChangePinRequest;

        TokenReadResult(AuthorizationFlow parent, char[] pin, MirovelAuthorizationHandler authorizationHandler, boolean isChangePinRequest) {
            this.parent = parent;
            this.pin = pin;
            this.authorizationHandler = authorizationHandler;
            this.isChangePinRequest = isChangePinRequest;
        }

        public final void readSuccess() {
            AuthorizationFlow.requestToken(this.parent, this.pin, this.authorizationHandler, this.isChangePinRequest);
        }

        public final void readException(Exception exception) {
            // A read failure is passed to authorizationException as given, with no retry.
            this.authorizationHandler.authorizationException(exception);
        }
    }

    /**
     * Result of refreshing the token read with the PIN. A PIN change goes on to ask the new PIN; a
     * sign-in stores the new token under the same PIN and succeeds. Errors go as after a code exchange.
     */
    static final class RefreshResult extends CodeExchangeResult {
        final boolean isChangePinRequest;
        final char[] pin;
        final MirovelAuthorizationHandler resultHandler;

        RefreshResult(AuthorizationFlow parent, MirovelAuthorizationHandler authorizationHandler, boolean isChangePinRequest, char[] pin,
                MirovelAuthorizationHandler resultHandler) {
            // requestToken passes the same object as authorizationHandler and resultHandler, so
            // the inherited error mapping and success reach one handler.
            super(parent, authorizationHandler);
            this.isChangePinRequest = isChangePinRequest;
            this.pin = pin;
            this.resultHandler = resultHandler;
        }

        @Override
        public final void requestSuccess() {
            if (isChangePinRequest) {
                // The new PIN is stored through the flow's handler, so the change ends in this one.
                parent.authorizationHandler = resultHandler;
                AuthorizationFlow.requestNewPin(parent);
                return;
            }
            // The store's outcome is ignored and success is reported without waiting for it.
            AuthorizationFlow.storePinQuietly(parent, pin);
            resultHandler.authorizationSuccess();
        }
    }

    static final class IgnoredStorageResult implements StorageHandler {
        final AuthorizationFlow parent;

        IgnoredStorageResult(AuthorizationFlow parent) {
            this.parent = parent;
        }

        public final void storageSuccess() {}

        public final void storageError() {}
    }

    /**
     * Result of exchanging the authorization code for tokens. Each error reaches the authorization
     * handler; RefreshResult maps the errors of a refresh the same way.
     */
    static class CodeExchangeResult implements MirovelTokenRequestHandler {
        final AuthorizationFlow parent;
        final MirovelAuthorizationHandler authorizationHandler;

        CodeExchangeResult(AuthorizationFlow parent, MirovelAuthorizationHandler authorizationHandler) {
            this.parent = parent;
            this.authorizationHandler = authorizationHandler;
        }

        /**
         * Not final, so RefreshResult can replace the success step; the error methods are final
         * and shared by both.
         */
        public void requestSuccess() {
            AuthorizationFlow.completeAuthorization(parent);
        }

        public final void requestError() {
            authorizationHandler.authorizationError();
        }

        public final void requestErrorInvalidRequest() {
            authorizationHandler.authorizationErrorInvalidRequest();
        }

        public final void requestErrorInvalidGrant(int pinAttemptsLeft) {
            // pinAttemptsLeft is not passed on; an invalid grant reports the general error.
            authorizationHandler.authorizationError();
        }

        public final void requestErrorUnauthorizedClient() {
            // Unauthorized client, invalid grant type and not-authenticated all report the general
            // authorizationError.
            authorizationHandler.authorizationError();
        }

        public final void requestErrorInvalidScope() {
            authorizationHandler.authorizationErrorInvalidScope();
        }

        public final void requestErrorInvalidGrantType() {
            authorizationHandler.authorizationError();
        }

        public final void requestErrorNotAuthenticated() {
            authorizationHandler.authorizationError();
        }
    }
}
