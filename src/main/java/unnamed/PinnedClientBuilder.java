/*
 * Fluent builder over one OkHttpClient. The timeout and cookie setters change that client directly
 * and return the builder for chaining. withCertificatePinning reads a keystore from a raw resource
 * and checks the hex digest of its bytes against the expected one. Only on a match does it give
 * the client an SSL socket factory, whose trust decisions go to PinningTrustManager over that
 * keystore, and a strict hostname verifier. build wraps the client in a Retrofit OkClient.
 */
package unnamed;

import android.content.res.Resources;

import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

import retrofit.client.OkClient;

public final class PinnedClientBuilder {

  /**
   * The empty password both loads the keystore and unlocks its keys for the key manager, so
   * entries must use it.
   */
  private static final char[] password = new char[0];
  /**
   * Steps that decode reads for the keystore type, the SSL protocol name and the mismatch message.
   */
  private static final byte[] DATA = {67, 80, 46, 67, 7, -8, -10, -9, -21, 2, 68, -68, -3, -14, -3, 10, 2,
      -4, 5, 1, -20, 14, 68, -81, 6, -6, -1, 4, -6, 6, 70, -76, 5, -21, 88, -84, -2, 4, -4, 12, 68, -88, 21,
      -19, 82, -85, 18, -13, -4, 10, -14, 12, 0, 53};
  private OkHttpClient client;

  public PinnedClientBuilder() {
    client = new OkHttpClient();
  }

  /**
   * Both timeouts are in milliseconds.
   */
  public PinnedClientBuilder connectTimeout(int timeout) {
    client.setConnectTimeout(timeout, TimeUnit.MILLISECONDS);
    return this;
  }

  public PinnedClientBuilder readTimeout(int timeout) {
    client.setReadTimeout(timeout, TimeUnit.MILLISECONDS);
    return this;
  }

  public PinnedClientBuilder cookieHandler(CookieHandler cookieHandler) {
    client.setCookieHandler(cookieHandler);
    return this;
  }

  private PinnedClientBuilder configurePinning(InputStream keyStoreStream)
      throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException,
      UnrecoverableKeyException, KeyManagementException {
    byte key = DATA[19];
    // The keystore type name is built by decode.
    KeyStore localKeyStore = KeyStore.getInstance(decode(key, key, DATA[52]).intern());
    localKeyStore.load(keyStoreStream, password);

    final KeyManagerFactory keyManagerFactory =
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

    TrustManager[] trustManagers = new TrustManager[] { new PinningTrustManager(localKeyStore) };

    // The same store supplies the client's own keys through the key manager, while
    // PinningTrustManager judges the server.
    keyManagerFactory.init(localKeyStore, password);
    SSLContext sslContext = SSLContext.getInstance(decode(DATA[19], DATA[9], DATA[19]).intern());
    // A null SecureRandom makes SSLContext use its default source.
    sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, null);

    client.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
    client.setSslSocketFactory(sslContext.getSocketFactory());
    return this;
  }

  public PinnedClientBuilder withCertificatePinning(Resources resources, int certificateResId, String digest)
      throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException,
      UnrecoverableKeyException, KeyManagementException {
    InputStream keyStoreStream = resources.openRawResource(certificateResId);
    String fileDigest = CryptoUtil.digestHex(keyStoreStream);
    // digestHex has read the stream, so reset rewinds it for configurePinning; if the resource
    // stream cannot reset, the IOException propagates.
    keyStoreStream.reset();
    // The comparison ignores case, so a computed "AB12" matches an expected "ab12"; a null or
    // empty digest is always refused.
    if (fileDigest != null
        && !fileDigest.equals("")
        && fileDigest.equalsIgnoreCase(digest)) {
      configurePinning(keyStoreStream);
    } else {
      byte key = DATA[52];
      // With no match, no pinning is set up and the caller gets a SecurityException.
      throw new SecurityException(decode(key, key, DATA[19]).intern());
    }

    return this;
  }

  public OkClient build() {
    return new OkClient(client);
  }

  // Decodes an obfuscated string from DATA
  private static String decode(int lengthKey, int offset, int start) {
    byte[] data = DATA;
    // The result has 47 - 44 * lengthKey characters, starting at 18 * start + 66.
    int value = start * 18 + 66;
    int last = 47 - lengthKey * 44;
    int position = -1;
    int index = 7 - 2 * offset;
    byte[] out = new byte[last];
    last--;
    while (true) {
      position++;
      out[position] = (byte) value;
      if (position == last) {
        return new String(out, 0);
      }
      index++;
      // index is raised before each read, so the first step is data[8 - 2 * offset]; each next
      // character is the previous one minus that step, minus 1.
      value = value - data[index] - 1;
    }
  }
}
