/*
 * Stand-in for the SDK's sign-in server, which can't be had here. It runs in-process over HTTPS on
 * 127.0.0.1 and serves the paths of the SDK's retrofit interfaces, doing the work itself: OCRA
 * client registration, OAuth 2 (RFC 6749) codes and tokens, RS256 id tokens, revocation, device
 * enrollment with OpenPGP keys, and push-approved transactions.
 */
package standin;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.model.entity.OcraChallenge;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import unnamed.CryptoUtil;
import unnamed.OcraHelper;
import unnamed.PgpCrypto;
import unnamed.PgpKeyGenerator;
import unnamed.PgpKeyPair;

public final class SignInServer {

    private static final SecureRandom random = new SecureRandom();
    private static final Gson gson = new Gson();

    private final String appSecret;
    private final Set<String> scopes;
    private final HttpsServer server;
    private final X509Certificate certificate;
    private final char[] pgpPassphrase = hex(16).toCharArray();
    private final PgpKeyPair pgpKeyPair = PgpKeyGenerator.createPgpKey("stand-in", pgpPassphrase);
    private RSAKey signingKey;

    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> handshakes = new ConcurrentHashMap<>();
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();

    static final class Client {
        final String secret;
        byte[] appPublicKey;
        boolean enrolled;

        Client(String secret) {
            this.secret = secret;
        }
    }

    static final class Transaction {
        final String clientId;
        final String sessionId;
        final byte[] data;
        String status = "pending";

        Transaction(String clientId, String sessionId, byte[] data) {
            this.clientId = clientId;
            this.sessionId = sessionId;
            this.data = data;
        }
    }

    /**
     * appSecret is the app's secret, the key of its OCRA answers; scopes are the ones it may ask.
     */
    public SignInServer(String appSecret, String... scopes) throws Exception {
        this.appSecret = appSecret;
        this.scopes = new HashSet<>(Arrays.asList(scopes));
        rotateSigningKey();

        KeyPair tlsKey = rsaKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(64, random),
                new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L), name,
                tlsKey.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(tlsKey.getPrivate())));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        char[] password = hex(8).toCharArray();
        keyStore.setKeyEntry("tls", tlsKey.getPrivate(), password, new X509Certificate[] {certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The pinning keystore the app hands to the SDK: BKS, no password, with this server's
     * certificate as a trusted entry.
     */
    public byte[] pinningKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("BKS", new BouncyCastleProvider());
        keyStore.load(null, null);
        keyStore.setCertificateEntry("stand-in", certificate);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, new char[0]);
        return out.toByteArray();
    }

    /**
     * Signs later id tokens with a new key, which the stored JWK sets of registered clients lack.
     */
    public void rotateSigningKey() throws Exception {
        KeyPair keyPair = rsaKeyPair();
        signingKey = new RSAKey.Builder((RSAPublicKey) keyPair.getPublic()).privateKey((RSAPrivateKey) keyPair.getPrivate())
                .keyUse(KeyUse.SIGNATURE).keyID(hex(4)).build();
    }

    private static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Pushes a transaction to an enrolled client: its data is encrypted to the app's public key.
     * Returns the transaction id.
     */
    public String createTransaction(String clientId, String message, boolean pinRequired, int maxPinAttempts,
            String notificationType) {
        Client client = clients.get(clientId);
        String id = hex(8);
        String sessionId = hex(16);
        Map<String, Object> options = new HashMap<>();
        options.put("pin_required", pinRequired);
        options.put("max_pin_attempts", maxPinAttempts);
        options.put("notification_type", notificationType);
        Map<String, Object> transaction = new HashMap<>();
        transaction.put("id", id);
        transaction.put("message", message);
        transaction.put("session_id", sessionId);
        transaction.put("options", options);
        byte[] data = PgpCrypto.encrypt(gson.toJson(transaction).getBytes(StandardCharsets.UTF_8), client.appPublicKey);
        transactions.put(id, new Transaction(clientId, sessionId, data));
        return id;
    }

    /**
     * The transaction data as sent to the app: OpenPGP, encrypted to its key.
     */
    public byte[] transactionData(String id) {
        return transactions.get(id).data;
    }

    /**
     * pending, accepted or refused.
     */
    public String transactionStatus(String id) {
        return transactions.get(id).status;
    }

    public boolean isEnrolled(String clientId) {
        Client client = clients.get(clientId);
        return client != null && client.enrolled;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            route(exchange, exchange.getRequestURI().getPath(), params);
        } catch (RuntimeException e) {
            error(exchange, 500, "server_error");
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        if (path.equals("/oauth/client/challenge")) {
            String identifier = hex(8);
            Map<String, Object> challenge = new HashMap<>();
            challenge.put("identifier", identifier);
            challenge.put("question", String.format("%08d", random.nextInt(100000000)));
            challenge.put("time", System.currentTimeMillis() / 300000);
            challenges.put(identifier, gson.toJson(challenge));
            json(exchange, 200, challenge);
        } else if (path.equals("/oauth/client/response")) {
            String challenge = params.get("identifier") == null ? null : challenges.remove(params.get("identifier"));
            if (challenge == null
                    || !OcraHelper.generate(appSecret, gson.fromJson(challenge, OcraChallenge.class)).equals(params.get("response"))) {
                error(exchange, 400, "invalid_request");
                return;
            }
            String clientId = hex(16);
            String clientSecret = hex(32);
            clients.put(clientId, new Client(clientSecret));
            Map<String, Object> registration = new HashMap<>();
            registration.put("client_id", clientId);
            registration.put("client_secret", clientSecret);
            registration.put("jwks", new JWKSet(signingKey).toString());
            json(exchange, 200, registration);
        } else if (path.startsWith("/oauth/jwk/") && path.endsWith(".jwks")) {
            send(exchange, 200, new JWKSet(signingKey).toString());
        } else if (path.equals("/oauth/authorize")) {
            authorize(exchange, params);
        } else if (path.startsWith("/oauth/authenticate/transaction/")) {
            transaction(exchange, path.split("/"), params);
        } else {
            String clientId = authenticate(exchange);
            if (clientId == null) {
                error(exchange, 401, "invalid_client");
            } else if (path.equals("/oauth/validation/client")) {
                json(exchange, 200, new HashMap<>());
            } else if (path.equals("/oauth/client/config")) {
                Map<String, Object> config = new HashMap<>();
                config.put("pin_min_length", 4);
                config.put("pin_max_length", 8);
                json(exchange, 200, config);
            } else if (path.equals("/oauth/token")) {
                token(exchange, clientId, params);
            } else if (path.equals("/oauth/revoke")) {
                accessTokens.remove(String.valueOf(params.get("token")));
                refreshTokens.remove(String.valueOf(params.get("token")));
                json(exchange, 200, new HashMap<>());
            } else if (path.equals("/oauth/revoke/client")) {
                accessTokens.values().removeIf(clientId::equals);
                refreshTokens.values().removeIf(clientId::equals);
                json(exchange, 200, new HashMap<>());
            } else if (path.startsWith("/oauth/enrollment/")) {
                enroll(exchange, clientId, path.substring("/oauth/enrollment/".length()), params);
            } else {
                error(exchange, 404, "invalid_request");
            }
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        String redirectUri = params.get("redirect_uri");
        if (redirectUri == null || !clients.containsKey(String.valueOf(params.get("client_id")))) {
            error(exchange, 400, "invalid_request");
            return;
        }
        String query;
        if (!"code".equals(params.get("response_type"))) {
            query = "error=unsupported_response_type";
        } else if (!knownScope(params.get("scope"))) {
            query = "error=invalid_scope";
        } else {
            String code = hex(16);
            codes.put(code, new String[] {params.get("client_id"), redirectUri});
            query = "code=" + code;
        }
        if (params.get("state") != null) {
            query += "&state=" + URLEncoder.encode(params.get("state"), StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + query);
        exchange.sendResponseHeaders(302, -1);
    }

    /**
     * A scope is refused when it names none that this server knows; others beside them are left
     * out (RFC 6749, 3.3).
     */
    private boolean knownScope(String scope) {
        return scope != null && Arrays.stream(scope.split(" ")).anyMatch(scopes::contains);
    }

    /**
     * The grant is told by its fields: a refresh token, an authorization code, or else the
     * client_credentials grant type with a scope.
     */
    private void token(HttpExchange exchange, String clientId, Map<String, String> params) throws IOException {
        boolean withRefreshToken = true;
        boolean withIdToken = false;
        if (params.get("refresh_token") != null) {
            if (!clientId.equals(refreshTokens.remove(params.get("refresh_token").toUpperCase()))) {
                error(exchange, 400, "invalid_grant");
                return;
            }
        } else if (params.get("code") != null) {
            String[] code = codes.remove(params.get("code"));
            if (code == null || !code[0].equals(clientId) || !code[1].equals(params.get("redirect_uri"))) {
                error(exchange, 400, "invalid_grant");
                return;
            }
            withIdToken = true;
        } else if (params.get("grant_type") == null) {
            error(exchange, 400, "invalid_request");
            return;
        } else if (!params.get("grant_type").equals("client_credentials")) {
            error(exchange, 400, "unsupported_grant_type");
            return;
        } else if (!knownScope(params.get("scope"))) {
            error(exchange, 400, "invalid_scope");
            return;
        } else {
            withRefreshToken = false;
        }
        Map<String, Object> token = new HashMap<>();
        String accessToken = hex(32);
        accessTokens.put(accessToken, clientId);
        token.put("token_type", "Bearer");
        token.put("access_token", accessToken);
        token.put("expires_in", 3600);
        if (withRefreshToken) {
            String refreshToken = hex(32);
            refreshTokens.put(refreshToken, clientId);
            token.put("refresh_token", refreshToken);
        }
        if (withIdToken) {
            token.put("id_token", idToken(clientId));
        }
        json(exchange, 200, token);
    }

    private String idToken(String clientId) {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new HashMap<>();
        claims.put("iss", baseUrl());
        claims.put("sub", clientId);
        claims.put("aud", clientId);
        claims.put("iat", now);
        claims.put("exp", now + 3600);
        JWSObject jws = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(signingKey.getKeyID()).build(),
                new Payload(gson.toJson(claims)));
        try {
            jws.sign(new RSASSASigner(signingKey.toRSAPrivateKey()));
        } catch (JOSEException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return jws.serialize();
    }

    private void enroll(HttpExchange exchange, String clientId, String step, Map<String, String> params) throws IOException {
        Client client = clients.get(clientId);
        Map<String, Object> answer = new HashMap<>();
        if (step.equals("init")) {
            if (!clientId.equals(accessTokens.get(String.valueOf(params.get("access_token"))))) {
                error(exchange, 401, "invalid_token");
                return;
            }
            if (client.enrolled) {
                error(exchange, 400, "invalid_request");
                return;
            }
            String identifier = hex(8);
            handshakes.put(identifier, clientId);
            answer.put("identifier", identifier);
        } else if (!clientId.equals(handshakes.get(String.valueOf(params.get("identifier"))))) {
            error(exchange, 400, "invalid_request");
            return;
        } else if (step.equals("publickey")) {
            client.appPublicKey = Base64.getUrlDecoder().decode(params.get("app_public_key"));
            answer.put("identifier", params.get("identifier"));
            answer.put("public_key", Base64.getUrlEncoder().encodeToString(pgpKeyPair.getPublicKey()));
        } else if (step.equals("acknowledge") && client.appPublicKey != null) {
            handshakes.remove(params.get("identifier"));
            client.enrolled = true;
        } else {
            error(exchange, 400, "invalid_request");
            return;
        }
        json(exchange, 200, answer);
    }

    /**
     * path is /oauth/authenticate/transaction/{id}/{data|answer}. The data goes to the client_id it
     * was made for. An answer is checked by decrypting its token, which must be the transaction's
     * session id; with a refresh token, that too must be the client's.
     */
    private void transaction(HttpExchange exchange, String[] path, Map<String, String> params) throws IOException {
        Transaction transaction = path.length == 6 ? transactions.get(path[4]) : null;
        String clientId = transaction == null ? null : transaction.clientId;
        if (transaction == null) {
            error(exchange, 404, "invalid_request");
        } else if (path[5].equals("data")) {
            if (!clientId.equals(params.get("client_id"))) {
                error(exchange, 404, "invalid_request");
                return;
            }
            Map<String, Object> data = new HashMap<>();
            data.put("data", Base64.getEncoder().encodeToString(transaction.data));
            json(exchange, 200, data);
        } else if (!transaction.sessionId.equalsIgnoreCase(decryptHex(params.get("token")))) {
            error(exchange, 400, "invalid_request");
        } else if (params.get("refreshToken") != null
                && !clientId.equals(refreshTokens.get(decryptHex(params.get("refreshToken"))))) {
            error(exchange, 400, "invalid_grant");
        } else {
            transaction.status = Boolean.parseBoolean(params.get("authenticated")) ? "accepted" : "refused";
            json(exchange, 200, new HashMap<>());
        }
    }

    private String decryptHex(String message) {
        try {
            return CryptoUtil.toHex(PgpCrypto.decrypt(Base64.getUrlDecoder().decode(message), pgpKeyPair.getSecretKey(), pgpPassphrase));
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * The Authorization header carries the client id and secret, one character apart, in URL-safe
     * Base64 after the scheme. Returns the client id, or null.
     */
    private String authenticate(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null) {
            return null;
        }
        String credentials;
        try {
            credentials = new String(Base64.getUrlDecoder().decode(header.substring(header.lastIndexOf(' ') + 1)),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (Map.Entry<String, Client> client : clients.entrySet()) {
            String id = client.getKey();
            String secret = client.getValue().secret;
            if (credentials.length() == id.length() + 1 + secret.length() && credentials.startsWith(id)
                    && credentials.endsWith(secret)) {
                return id;
            }
        }
        return null;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int split = pair.indexOf('=');
                if (split > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void error(HttpExchange exchange, int status, String error) throws IOException {
        Map<String, Object> body = new HashMap<>();
        body.put("error", error);
        json(exchange, status, body);
    }

    private static void json(HttpExchange exchange, int status, Object body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, status, gson.toJson(body));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return CryptoUtil.toHex(value);
    }
}
