/*
 * Provides hex conversion, password-keyed symmetric encryption, hashing and random byte
 * generation, with algorithm, provider, preference and charset names built at run time by decode
 * from the byte table. encrypt and decrypt parse the password string as hex into key bytes
 * (keySpec) and get a cipher from a provider that the static initializer registers, so that
 * initializer must run before any cipher is made. hashWithSalt reads or creates a salt in shared
 * preferences, appends it to the input chars and hashes the result through hexDigest; randomBytes
 * supplies the salt bytes.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class CryptoUtil {

    private static final String TAG;
    /**
     * Source bytes for decode; each decoded string is read from a run of consecutive entries, so
     * changing one entry changes every string whose run covers it.
     */
    private static final byte[] table = {47, 125, 65, 33, -1, 12, 23, -13, 14, 9, 5, 18, -7, -5, -3, 12, 0, -20, 1, 7, -13, -7, 36, -20, -17, -2, 9, -7, 5, -14, -6, -16, 9, 5, 14, -33, -4, 2, 5, -6, -16, 34, -22, -1, -3, 18, -33, -3, -3, 13, -5, -2, -7, -7, 5, -19, -20, -2, 81, -82, 6, -12, 15, -20, 12, 67, -85, -4, 3, -2, 2, 1, 2, -1, 66, -69, 0, -15, -2, -3, -7, 82, -68, -5, 67, -71, -10, -5, -6, -7, 86, 16, -13, -10};
    /**
     * Never reassigned in this class, so seed & 0x77 and seed & 0x1f are fixed decode arguments.
     */
    private static int seed = 171;

    /**
     * Shared by the instance and passed to cipher.init in both encrypt and decrypt.
     */
    private final SecureRandom random = new SecureRandom();

    static {
        TAG = CryptoUtil.class.getName();
        // Registers the provider only when none is installed under the decoded name, so one that
        // is already registered is left in place.
        if (Security.getProvider(CryptoUtil.decode(-table[36], table[18], table[18] | 34)) == null)
            Security.addProvider(new BouncyCastleProvider());
    }

    public static String toHex(byte[] buffer) {
        char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        // Each byte gives two uppercase chars, high nibble first, so the output is twice the input
        // length.
        char[] out = new char[buffer.length << 1];
        for (int counter = 0; counter < buffer.length; counter++) {
            // Masking with 0xFF maps negative bytes to 128..255; without it, -1 would index hex
            // with a negative value. Example: 0x3C gives '3' then 'C'.
            int currentValue = buffer[counter] & 0xFF;
            out[counter << 1] = hex[currentValue >>> 4];
            out[(counter << 1) + 1] = hex[currentValue & 0xF];
        }
        return new String(out);
    }

    public static byte[] fromHex(String hex) {
        int len = hex.length();
        byte[] out = new byte[len / 2];

        for (int counter = 0; counter < len; counter += 2) {
            // Reads two chars per byte: "3C" gives (3 << 4) + 12 = 60. An odd length makes
            // charAt(counter + 1) throw StringIndexOutOfBoundsException, and a non-hex char makes
            // Character.digit return -1, which is added in without an error.
            out[counter / 2] = (byte) ((Character.digit(hex.charAt(counter), 16) << 4) + Character.digit(hex.charAt(counter + 1), 16));
        }


        return out;
    }

    public final byte[] encrypt(String password, byte[] data) throws GeneralSecurityException {
        // Each call builds a new key and cipher, so no cipher state carries between calls.
        SecretKeySpec key = keySpec(password);
        Cipher cipher = newCipher();
        // The IV is a new array of the cipher's block size, built the same way in decrypt, which
        // is what lets decrypt invert encrypt for the same password.
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[cipher.getBlockSize()]), random);

        return cipher.doFinal(data);
    }

    public final byte[] decrypt(String password, byte[] data) throws GeneralSecurityException {
        SecretKeySpec key = keySpec(password);
        Cipher cipher = newCipher();
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[cipher.getBlockSize()]), random);

        // Errors from doFinal propagate to the caller as GeneralSecurityException.
        return cipher.doFinal(data);
    }

    private static SecretKeySpec keySpec(String password) {
        // The password is hex text whose decoded bytes become the key, so it must be even-length
        // hex of a length the algorithm accepts; null or empty is rejected here before any
        // parsing.
        if (password == null || password.isEmpty()) {
            throw new IllegalArgumentException(decode(51, table[22], table[22] - 4));
        }

        return new SecretKeySpec(fromHex(password), decode(26, table[37], -table[24]));
    }

    private static Cipher newCipher() throws GeneralSecurityException {
        // Uses the same decoded provider name as the static initializer; getInstance throws if
        // that provider is not installed.
        return Cipher.getInstance(decode(seed & 0x77, table[91], -table[24]), decode(-table[36], table[18], table[18] | 34));
    }

    public static String digestHex(InputStream input) {
        try {
            MessageDigest digest = MessageDigest.getInstance(decode(table[10], table[60], seed & 0x77));

            // Streams the input in 1024-byte chunks, so it is never held whole in memory; the
            // stream is not closed here, so the caller owns it.
            byte[] data = new byte[1024];
            int len;

            while ((len = input.read(data)) != -1) {
                digest.update(data, 0, len);
            }

            return CryptoUtil.toHex(digest.digest());
        } catch (NoSuchAlgorithmException ex) {
            // Algorithm and read errors are logged and the method returns null rather than
            // throwing.
            Log.e(TAG, ex.getMessage());
        } catch (IOException io) {
            Log.e(TAG, io.getMessage());
        }

        return null;
    }

    private static String hexDigest(byte[] data) {
        // Uses the same decoded algorithm name as digestHex, so both hash with the same algorithm.
        return CryptoUtil.hexDigest(data, decode(table[10], table[60], seed & 0x77));
    }

    private static String hexDigest(byte[] data, String alg) {
        try {
            MessageDigest digest = MessageDigest.getInstance(alg);

            digest.update(data);

            byte[] raw = digest.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : raw) {
                // Integer.toHexString gives lowercase text and only one char for values below 16
                // (0x0A gives "a"), so the loop below prepends the decoded padding string until
                // each byte takes two chars.
                String currentValue = Integer.toHexString(255 & b);

                while (currentValue.length() < 2) {
                    currentValue = new StringBuilder().append(decode(26, table[16], table[16])).append(currentValue).toString();
                }

                builder.append(currentValue);
            }
            // Clears the digest bytes once they have been copied into the builder.
            Arrays.fill(raw, (byte) 0);

            return builder.toString();

        } catch (NoSuchAlgorithmException ex) {
            Log.e(TAG, ex.getMessage());
            // An unknown algorithm yields "" here, unlike digestHex, which yields null.
            return "";
        }
    }

    public static String hashWithSalt(char[] data, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(CryptoUtil.decode(seed & 0x1f, table[62], table[65]), 0);

        // The salt is created once per preferences file and reused afterwards, so the same chars
        // give the same hash across runs while the preference is kept.
        String salt = prefs.getString(CryptoUtil.decode(table[90] + 1, table[68], table[65]), null);

        byte[] preHash;

        if (salt == null) {
            byte[] randomBytes = randomBytes();
            salt = new String(Base64.encode(randomBytes, Base64.NO_WRAP),
                    Charset.forName(CryptoUtil.decode(table[16], -table[36], -table[36] | 33)));

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(CryptoUtil.decode(table[90] + 1, table[68], table[65]), salt);
            // commit writes synchronously, so the salt is stored before the hash is computed and
            // returned.
            editor.commit();

            Arrays.fill(randomBytes, (byte) 0);
        }

        char[] saltChars = salt.toCharArray();

        preHash = new byte[data.length + saltChars.length];
        for (int i = 0; i < data.length; i++) {
            // Casting each char to byte keeps only its low 8 bits; the salt chars follow the input
            // chars in the same array.
            preHash[i] = (byte) data[i];
        }

        for (int i = 0; i < saltChars.length; i++) {
            preHash[i + data.length] = (byte) saltChars[i];
        }

        // The hex result is what encrypt and decrypt later parse back into key bytes.
        salt = CryptoUtil.hexDigest(preHash);

        Arrays.fill(preHash, (byte) 0);

        return salt;
    }

    public static void wipe(char[] buffer) {
        Arrays.fill(buffer, '\0');
    }

    public static byte[] randomBytes() {
        // '\024' is the char literal with value 20, so 20 random bytes are requested.
        byte[] bytes = new byte['\024'];
        try {
            SecureRandom random = SecureRandom.getInstance(CryptoUtil.decode(28, table[19], seed & 0x77));

            random.nextBytes(bytes);

            return bytes;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage());
        }
        // On NoSuchAlgorithmException an empty array is returned, so callers can receive zero
        // bytes rather than 20.
        return new byte[0];
    }

    // Decodes a string stored in the encoded table.
    private static String decode(int indexOffset, int _len, int _shift) {
        // Produces _len + 1 chars: the first is 48 + _shift, and each next one subtracts
        // table[indexOffset + 4 + k] and then 2 from the previous value.
        byte[] out = new byte[_len + 1];
        byte _buffer[] = CryptoUtil.table;
        int currentValue = 48 + _shift;
        int counter = 0;
        indexOffset = indexOffset + 4;
        do {
            out[counter] = (byte) currentValue;
            if (counter == out.length - 1)
                break;
            counter++;
            currentValue = currentValue - _buffer[indexOffset++] - 2;
        } while (true);
        // The String(byte[], int) constructor maps each byte to a char with high byte 0, and
        // intern returns the shared instance.
        return new String(out, 0).intern();
    }
}
