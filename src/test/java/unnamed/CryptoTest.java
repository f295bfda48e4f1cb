/*
 * Exercises the app's crypto helpers under Robolectric. It checks hex encoding, that SecureStorage
 * keeps a token across instances and gives it back only for the PIN it was stored under, and that
 * OpenPGP messages open only with the matching secret key and passphrase. It also checks that the
 * PRNG fix leaves the security providers alone at the default API level but installs its own
 * SecureRandom provider first when SDK_INT reads 15.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

  @Test
  public void hexRoundTrips() {
    byte[] bytes = {0x0A, (byte) 0xFF, 0x00, 0x7F};
    // toHex writes uppercase digits, while fromHex must also accept lowercase input.
    assertEquals("0AFF007F", CryptoUtil.toHex(bytes));
    assertArrayEquals(bytes, CryptoUtil.fromHex("0aff007f"));
  }

  @Test
  public void aTokenStoredUnderAPinReadsBackOnlyWithThatPin() throws Exception {
    SecureStorage storage = new SecureStorage(RuntimeEnvironment.getApplication());
    assertFalse(storage.exists());
    String token = "00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF";
    storage.encrypt("1234".toCharArray(), token);

    // A new instance sees what the first one wrote, so the token is kept in the application's
    // storage and not in the object.
    SecureStorage later = new SecureStorage(RuntimeEnvironment.getApplication());
    assertTrue(later.exists());
    assertEquals(token, later.decrypt("1234".toCharArray()));
    // A wrong PIN is expected to give back some other string rather than throw.
    assertNotEquals(token, later.decrypt("9999".toCharArray()));

    later.remove();
    // After remove(), even a fresh instance must report that nothing is stored.
    assertFalse(new SecureStorage(RuntimeEnvironment.getApplication()).exists());
  }

  @Test
  public void aMessageToAGeneratedKeyOpensOnlyWithItsPassphrase() {
    PgpKeyPair keyPair = PgpKeyGenerator.createPgpKey("device", "secret".toCharArray());
    byte[] message = "session".getBytes(StandardCharsets.UTF_8);
    byte[] encrypted = PgpCrypto.encrypt(message, keyPair.getPublicKey());

    assertArrayEquals(message, PgpCrypto.decrypt(encrypted, keyPair.getSecretKey(), "secret".toCharArray()));
    try {
      PgpCrypto.decrypt(encrypted, keyPair.getSecretKey(), "wrong".toCharArray());
      fail();
    } catch (PgpException expected) {
    }
    // The second key has the same passphrase, so this failure comes from the key alone.
    PgpKeyPair other = PgpKeyGenerator.createPgpKey("other", "secret".toCharArray());
    try {
      PgpCrypto.decrypt(encrypted, other.getSecretKey(), "secret".toCharArray());
      fail();
    } catch (PgpException expected) {
    }
  }

  @Test
  public void thePrngFixActsOnlyOnOldLevels() {
    Provider[] before = Security.getProviders();
    SecureRandomFix.applyPrngFix();
    // At the level Robolectric reports by default, the provider list must come out unchanged, both
    // in content and in order.
    assertEquals(Arrays.asList(before), Arrays.asList(Security.getProviders()));

    int level = Build.VERSION.SDK_INT;
    // Forcing SDK_INT to 15 makes the fix act; it must then put its provider at index 0 so that a
    // plain new SecureRandom picks it.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
    Provider installed = null;
    try {
      SecureRandomFix.applyPrngFix();
      installed = Security.getProviders()[0];
      assertSame(SecureRandomFix.PrngProvider.class, installed.getClass());
      SecureRandom random = new SecureRandom();
      assertSame(installed, random.getProvider());
      byte[] bytes = new byte[32];
      random.nextBytes(bytes);
      assertFalse(Arrays.equals(new byte[32], bytes));
    } finally {
      // The level is restored and the provider removed even on failure, so later tests see the
      // original SDK_INT and providers.
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
      if (installed instanceof SecureRandomFix.PrngProvider) {
        Security.removeProvider(installed.getName());
      }
    }
  }
}
