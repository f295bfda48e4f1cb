/*
 * Stores one secret, given as hex and encrypted under a PIN, as a secret-key entry in
 * KeyStoreWrapper under a single decoded alias. encrypt hashes the PIN with
 * CryptoUtil.hashWithSalt, encrypts the bytes with that hash as the key and stores the ciphertext
 * as the bytes of a SecretKeySpec; decrypt reads it back and reverses these steps. The
 * KeyStoreWrapper password comes from loadKey, a random key kept as Base64 in shared preferences
 * and created on first use.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyStoreException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class SecureStorage {

    /**
     * Source bytes for decode; unsigned literals cast to byte read back as negative above 127.
     */
    private static final byte[] table = new byte[]{30, 109, (byte) 128, 71, 12, (byte) 229, (byte) 250, (byte) 234, 8, 1, (byte) 249, 21, (byte) 225, (byte) 231, 8, (byte) 250, (byte) 239, 8, (byte) 237, 6, 15, (byte) 224, (byte) 255, 1, (byte) 242, 9, (byte) 253, (byte) 233, (byte) 254, 4, (byte) 240, (byte) 246, 33, (byte) 233, (byte) 236, (byte) 251, 6, (byte) 246, 2, (byte) 239};
    /**
     * Never reassigned, so seed & 0x1f is a fixed decode argument.
     */
    private static int seed = 114;

    private KeyStoreWrapper keyStoreWrapper = null;
    private Context context = null;

    private final CryptoUtil crypto;
    public SecureStorage(Context context){
        this.keyStoreWrapper = new KeyStoreWrapper(context);
        this.context = context;
        this.crypto = new CryptoUtil();
    }

    /**
     * Returns "" when no key is stored under the alias. Otherwise the stored bytes are decrypted
     * with the hash of pin and returned as uppercase hex.
     */
    public String decrypt(char[] pin) throws GeneralSecurityException {
        SecretKey key = this.keyStoreWrapper.getKey(decode(table[29], -table[21], table[25]).intern(), loadKey(context));

        if (key == null) {
            return "";
        }

        String password = CryptoUtil.hashWithSalt(pin, context);

        // The stored entry's bytes are the ciphertext written by encrypt; a different PIN gives a
        // different hash and so a different key, and any doFinal failure propagates.
        byte[] encrypted = crypto.decrypt(password, key.getEncoded());

        return CryptoUtil.toHex(encrypted);

    }

    /**
     * hexData must be hex of even length, since fromHex reads it in pairs. decrypt, remove and
     * exists must use the same alias as this method, or they will not find the key.
     */
    public void encrypt(char[] pin, String hexData) throws GeneralSecurityException {

        String password = CryptoUtil.hashWithSalt(pin, context);
        byte[] encrypted = crypto.encrypt(password, CryptoUtil.fromHex(hexData));
        // The ciphertext is wrapped in a SecretKeySpec only so KeyStoreWrapper can hold it as a
        // secret-key entry.
        SecretKeySpec key = new SecretKeySpec(encrypted, decode(table[4] + 1, table[9] - 1, table[22]).intern());
        keyStoreWrapper.setKey(decode(table[29], -table[21], table[25]).intern(), key, loadKey(context));
    }

    public void remove() throws KeyStoreException {
        // Uses the same alias and loadKey password as encrypt, so it removes the entry encrypt
        // wrote.
        this.keyStoreWrapper.deleteKey(decode(table[29], -table[21], table[25]).intern(), loadKey(this.context));
    }

    public boolean exists() throws Exception {
        // Because getKey also returns null on a failed read, false does not prove the entry is
        // absent.
        return this.keyStoreWrapper.getKey(decode(table[29], -table[21], table[25]).intern(), loadKey(context)) != null;
    }

    /**
     * The key is made once from randomBytes and reused; commit writes it synchronously before its
     * first use. Every later call must return the same bytes, since KeyStoreWrapper uses them as
     * the password of the saved store.
     */
    @SuppressLint("CommitPrefEdits")
    private static SecretKeySpec loadKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(decode(table[9] - 1, table[32], -table[34]).intern(), 0);

        SharedPreferences.Editor editor;

        byte[] key;

        String b64Key = prefs.getString(decode(-table[10], seed & 0x1f, table[9]).intern(), null);
        if (b64Key != null) {
            key = Base64.decode(b64Key, Base64.DEFAULT);
        } else {
            key = CryptoUtil.randomBytes();

            editor = prefs.edit();
            editor.putString(decode(-table[10], seed & 0x1f, table[9]).intern(), new String(Base64.encode(key, Base64.DEFAULT)));
            editor.commit();
        }

        return new SecretKeySpec(key, decode(table[4] + 1, table[9] - 1, table[22]).intern());
    }

    // Decodes a string stored in the encoded table.
    private static String decode(int _shift, int _len, int indexOffset) {
        byte _buffer[] = SecureStorage.table;
        // Produces 16 - _shift chars from 82 + _len; the index is pre-incremented, so each next
        // char subtracts table[indexOffset + 5 + k] and then 5.
        byte[] out = new byte[16 - _shift];
        int currentValue = 82 + _len;
        int counter = 0;
        indexOffset += 4;
        do {
            out[counter] = (byte) currentValue;
            if (++counter == out.length)
                break;
            currentValue = currentValue - _buffer[++indexOffset] - 5;
        } while (true);
        return new String(out, 0);
    }
}
