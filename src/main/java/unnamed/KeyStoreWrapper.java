/*
 * Keeps a Java KeyStore serialized as Base64 in a Preferences store under basicKey, guarded by a
 * password made from the bytes of a SecretKeySpec. Each public method first calls ensureLoaded,
 * which, when nothing is saved under basicKey, writes an empty store and then loads the saved
 * bytes; once a load succeeds the loaded flag skips this for the wrapper's lifetime. setKey and
 * deleteKey change the in-memory store and then save serializes the whole store back under
 * basicKey. Failures are logged under a decoded tag instead of thrown, and the same password must
 * be passed on every call since it guards both the store and each entry.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class KeyStoreWrapper {

    /**
     * Source bytes for decode; stored as unsigned literals cast to byte, so values above 127 read
     * back as negative.
     */
    private static final byte[] table = new byte[]{78, 14, (byte) 181, 124, 1, 9, (byte) 254, (byte) 254, (byte) 251, 5, 22, (byte) 238, 2, (byte) 241, 13, (byte) 241, 33, (byte) 223, 5, (byte) 253, 13, (byte) 247, (byte) 248, (byte) 238, 2, (byte) 241, 13, (byte) 241, 33, (byte) 223, 5, (byte) 253, 13};
    /**
     * Becomes true only after a successful load; from then on calls with any basicKey use the
     * store loaded for the first one.
     */
    private boolean loaded = false;
    private KeyStore keyStore;
    private final Preferences prefs;
    public KeyStoreWrapper (Context context) {
        this.prefs = new Preferences(context, decode(table[4] - 1, -table[13], table[4] - 1).intern());
        try {
            // A failure is only logged, leaving keyStore null until ensureLoaded assigns a new
            // instance.
            this.keyStore = KeyStore.getInstance(decode(45, table[4] - 1, table[4] - 1 | 17).intern());
        } catch (KeyStoreException ex) {
            Log.w(decode(28, -table[22], 19).intern(), ex.getMessage());
        }

    }
    private boolean initKeyStore() {
        try {
            // load(null, null) sets up an empty store; a KeyStore must be loaded before store,
            // setEntry or getEntry.
            this.keyStore.load(null, null);
            return true;
        } catch (NoSuchAlgorithmException ex) {
            Log.w(decode(28, -table[22], 19).intern(), ex.getMessage());
        } catch (CertificateException ex) {
            Log.w(decode(28, -table[22], 19).intern(), ex.getMessage());
        } catch (IOException ex) {
            Log.w(decode(28, -table[22], 19).intern(), ex.getMessage());
        }

        return false;
    }

    private boolean save(String basicKey, SecretKeySpec password) {
        try {
            ByteArrayOutputStream keyStoreBuffer = new ByteArrayOutputStream();
            // The password's key bytes become chars through the platform default charset;
            // ensureLoaded and the entry methods build the same char array, so all of them must
            // see the same key bytes.
            keyStore.store(keyStoreBuffer, new String(password.getEncoded()).toCharArray());
            keyStoreBuffer.close();
            // The whole store, not one entry, is written under basicKey.
            this.prefs.putString(basicKey, Base64.encodeToString(keyStoreBuffer.toByteArray(), Base64.DEFAULT));

            return true;
        } catch (NoSuchAlgorithmException ex) {
            Log.w(decode(28, -table[22], 19).intern(), ex.getMessage());
        } catch (CertificateException ex) {
            Log.w(decode(28, -table[22], 19).intern(), ex.getMessage());
        } catch (IOException ex) {
            Log.w(decode(28, -table[22], 19).intern(), ex.getMessage());
        } catch (KeyStoreException ex) {
            Log.w(decode(28, -table[22], 19).intern(), ex.getMessage());
        }

        return false;
    }

    public SecretKey getKey(String basicKey, SecretKeySpec password){
        ensureLoaded(basicKey, password);
        try {
            // An entry that is not a secret-key entry makes the cast throw ClassCastException,
            // which the catch below turns into null.
            KeyStore.SecretKeyEntry keyStoreEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(
                    basicKey, new KeyStore.PasswordProtection(new String(password.getEncoded()).toCharArray()));

            // null therefore means either no entry or a failed read, such as a wrong password.
            if (keyStoreEntry == null) {
                return null;
            }

            return keyStoreEntry.getSecretKey();
        } catch (Exception ex) {
            Log.w(decode(28, -table[22], 19).intern(), ex.getMessage());
            return null;
        }
    }

    public void setKey(String basicKey, SecretKeySpec secretKey,
                       SecretKeySpec password ) {
        ensureLoaded(basicKey, password);
        KeyStore.SecretKeyEntry keyStoreEntry = new KeyStore.SecretKeyEntry(secretKey);
        try {
            // The entry is protected with the same password as the store itself.
            keyStore.setEntry(basicKey, keyStoreEntry,
                    new KeyStore.PasswordProtection(new String(password.getEncoded()).toCharArray()));

            // save's boolean result is not checked, so if it fails the change exists only in
            // memory.
            save(basicKey,password);
        } catch (KeyStoreException ex) {
            Log.w(decode(28, -table[22], 19).intern(), ex.getMessage());
        }
    }

    public void deleteKey(String basicKey, SecretKeySpec password) {
        ensureLoaded(basicKey, password);
        try {
            // Removes the alias in memory, then the whole store is written back under basicKey.
            keyStore.deleteEntry(basicKey);

            save(basicKey, password);
        } catch (KeyStoreException ex) {
            Log.w(decode(28, -table[22], 19).intern(), ex.getMessage());
        }
    }

    private boolean ensureLoaded(String basicKey, SecretKeySpec password) {
        if (this.loaded) {
            return true;
        }

        // store an empty key store first if none has been saved yet:
        if (!prefs.contains(basicKey)) {
            // initKeyStore must run before save, since storing a KeyStore that was never loaded
            // throws KeyStoreException.
            initKeyStore();
            save(basicKey, password);
        }

        try {
            String keyStoreDataB64 = prefs.getString(basicKey, "");
            byte[] keyStoreData = Base64.decode(keyStoreDataB64, Base64.DEFAULT);

            InputStream dataStream = new ByteArrayInputStream(keyStoreData);

            // A fresh instance replaces any earlier one, so only the data read from preferences is
            // held afterwards.
            this.keyStore = KeyStore.getInstance(decode(45, table[4] - 1, table[4] - 1 | 17).intern());
            this.keyStore.load(dataStream, new String(password.getEncoded()).toCharArray());
            dataStream.close();
            // Set only after load succeeds, so a failure makes the next public call try loading
            // again.
            this.loaded = true;

            return true;
        } catch (KeyStoreException ex) {
            Log.w(decode(28, -table[22], 19).intern(), ex.getMessage());
        } catch (CertificateException ex) {
            Log.w(decode(28, -table[22], 19).intern(), ex.getMessage());
        } catch (IOException ex) {
            Log.w(decode(28, -table[22], 19).intern(), ex.getMessage());
        } catch (NoSuchAlgorithmException ex) {
            Log.w(decode(28, -table[22], 19).intern(), ex.getMessage());
        }

        return false;
    }

    // Decodes a string stored in the encoded table.
    private static String decode(int _shift, int _len, int indexOffset) {
        byte _buffer[] = KeyStoreWrapper.table;
        // Produces _len + 3 chars from 111 - _shift, each next one subtracting table[indexOffset +
        // 4 + k]; the result is not interned here, so callers call intern.
        byte[] out = new byte[3 + _len];
        int currentValue = 111 - _shift;
        int counter = 0;
        indexOffset = indexOffset + 4;
        do {
            out[counter] = (byte) currentValue;
            if (counter++ == out.length - 1)
                break;
            currentValue = currentValue - _buffer[indexOffset++];
        } while (true);
        return new String(out, 0);
    }
}
