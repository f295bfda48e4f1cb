/*
 * Builds and holds the single OkClient the SDK uses, with cookie policy, timeouts and certificate
 * pinning taken from the config model. init creates it once, and getClient throws
 * NullPointerException before that. The constructor installs a new CookieManager as the
 * process-wide default CookieHandler. Any failure while building is rethrown as a
 * SecurityException whose message decode builds from DATA.
 */
package unnamed;

import android.content.res.Resources;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import retrofit.client.OkClient;

public final class PinnedClient {

  /**
   * In milliseconds; used when the configured timeout is zero or negative, so a value of 0 gives
   * 60000.
   */
  private static final int DEFAULT_TIMEOUT_mls = 60000;
  /**
   * Steps that decode reads to build the error message.
   */
  private static final byte[] DATA = {104, 108, 5, -113, -25, -6, -1, 9, 3, 70, -82, 7, 81, -78, 9, -3, 80,
      -65, 0, -11, 0, 13, 5, -1, 8, 4, -17, 17};

  private static PinnedClient instance;
  private final OkClient client;

  private PinnedClient(Resources resources, MirovelClientConfigModel mirovelClientConfigModel) {
    CookieManager cookieManager = new CookieManager();
    // Set as the default first, so the cookieHandler call below receives this manager.
    CookieHandler.setDefault(cookieManager);

    if (mirovelClientConfigModel.shouldStoreCookies()) {
      cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    } else {
      // Without cookie storage, the manager refuses all cookies and clears its store.
      cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_NONE);
      if (cookieManager.getCookieStore() != null) {
        cookieManager.getCookieStore().removeAll();
      }
    }
    int timeout =
        mirovelClientConfigModel.getHttpClientTimeout() > 0 ? mirovelClientConfigModel
            .getHttpClientTimeout() : DEFAULT_TIMEOUT_mls;
    try {
      // The keystore resource and its expected digest both come from the config; a mismatch throws
      // too.
      client = new PinnedClientBuilder().connectTimeout(timeout)
          .readTimeout(timeout)
          .cookieHandler(CookieHandler.getDefault())
          .withCertificatePinning(resources, mirovelClientConfigModel.getCertificatePinningKeyStore(),
              mirovelClientConfigModel.getKeyStoreHash())
          .build();
    } catch (Exception e) {
      byte key = DATA[18];
      throw new SecurityException(decode(key, key, key).intern(), e);
    }
  }

  public static void init(Resources resources, MirovelClientConfigModel mirovelClientConfigModel) {
    if (instance == null) {
      instance = new PinnedClient(resources, mirovelClientConfigModel);
    }
  }

  public static OkClient getClient() {
    return instance.client;
  }

  // Decodes an obfuscated string from DATA
  private static String decode(int lengthKey, int offset, int start) {
    int position = 0;
    int last = 3 * lengthKey + 25;
    byte[] data = DATA;
    int value = 70 - 4 * start;
    int index = 4 - 2 * offset;
    byte[] out = new byte[last];
    last--;
    while (true) {
      // The message has 3 * lengthKey + 25 characters, starting at 70 - 4 * start.
      out[position] = (byte) value;
      if (position == last) {
        return new String(out, 0);
      }
      position++;
      byte step = data[index];
      index++;
      // Each next character is the previous one minus data[index] plus 2, with index starting at 4
      // - 2 * offset.
      value = value - step + 2;
    }
  }
}
