/*
 * Builds an OAuth authorization URL: the path oauth/authorize goes after a base URL, then one
 * query parameter is added per call. baseUrl must come first, because it creates the builder.
 * Before that, every other method throws NullPointerException.
 */
package unnamed;

import android.net.Uri;

/**
 * Builds the OAuth 2 authorization URL (RFC 6749, 4.1.1) step by step.
 */
public final class AuthorizationUrlBuilder {

    private Uri.Builder builder;

    public AuthorizationUrlBuilder baseUrl(String baseUrl) {
        // appendEncodedPath adds the segment as given, after any path the base URL already has.
        builder = Uri.parse(baseUrl).buildUpon().appendEncodedPath("oauth/authorize");
        return this;
    }

    /**
     * Asks for an authorization code.
     */
    public AuthorizationUrlBuilder codeResponse() {
        builder.appendQueryParameter("response_type", "code");
        return this;
    }

    public AuthorizationUrlBuilder clientId(String clientId) {
        // appendQueryParameter encodes the value. Calling a method twice adds the parameter twice.
        builder.appendQueryParameter("client_id", clientId);
        return this;
    }

    public AuthorizationUrlBuilder redirectUri(String redirectUri) {
        builder.appendQueryParameter("redirect_uri", redirectUri);
        return this;
    }

    public AuthorizationUrlBuilder scope(String scope) {
        builder.appendQueryParameter("scope", scope);
        return this;
    }

    public AuthorizationUrlBuilder state(String state) {
        builder.appendQueryParameter("state", state);
        return this;
    }

    public String build() {
        return builder.build().toString();
    }
}
