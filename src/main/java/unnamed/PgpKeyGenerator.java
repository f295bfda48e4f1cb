package unnamed;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Date;

import org.spongycastle.bcpg.RSASecretBCPGKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openpgp.PGPEncryptedData;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPKeyPair;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.operator.PGPDigestCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;

public final class PgpKeyGenerator {

  static {
    // Insert the BouncyCastle provider.
    // It's fine to re-add the provider (it has no effect if it's already present)
    final Provider spongyCastle = new BouncyCastleProvider();
    // Position 1 puts this provider first for lookups that name no provider. If a provider with
    // the same name is already installed, it keeps its current position.
    Security.insertProviderAt(spongyCastle, 1);
  }

  /**
   * Returns the encoded secret key first and the encoded public key second. Every failure surfaces
   * as an unchecked PgpException with the cause attached.
   */
  public static PgpKeyPair createPgpKey(final String userName, final char[] password) {
    try {
      final KeyPair keyPair = generateKeyPair();
      final PGPSecretKey secretKey = buildSecretKey(userName, password, keyPair);
      final PgpKeyPair keyPairBytes = new PgpKeyPair(secretKey.getEncoded(), secretKey.getPublicKey().getEncoded());

      return keyPairBytes;
    }
    catch (final IOException e) {
      throw new PgpException(decode(25 , -ENCODED[49] , ENCODED[18]).intern(), e);
    }
  }

  private static KeyPair generateKeyPair() {
    final KeyPairGenerator kpg;
    try {
      // The algorithm must produce RSAPrivateCrtKey instances, because buildSecretKey casts the
      // private key to that type. This provider name is the same decode call used for the secret
      // key encryptor, so the two must stay in step.
      kpg = KeyPairGenerator.getInstance(decode(ENCODED[11] , ENCODED[11] , key & 125).intern(), decode(ENCODED[18] , ENCODED[18] , ENCODED[7]).intern());
    }
    catch (final NoSuchAlgorithmException e) {
      throw new PgpException(decode(25 , -ENCODED[49] , ENCODED[18]).intern(), e);
    }
    catch (final NoSuchProviderException e) {
      throw new PgpException(decode(25 , -ENCODED[49] , ENCODED[18]).intern(), e);
    }
    kpg.initialize(2048);
    return kpg.generateKeyPair();
  }

  private static PGPSecretKey buildSecretKey(final String userName, final char[] password, final KeyPair keyPair) {
    // Convert the public key to a PGP public key.
    final PGPPublicKey pubKey = toPublicKey(keyPair);

    // Convert the private key to a PGP secret key packet.
    RSAPrivateCrtKey rsk = (RSAPrivateCrtKey) keyPair.getPrivate();
    // Only d, p and q are passed, and the packet derives the remaining CRT values from them.
    RSASecretBCPGKey sk = new RSASecretBCPGKey(rsk.getPrivateExponent(), rsk.getPrimeP(), rsk.getPrimeQ());

    // Create a keyPair from it.
    PGPKeyPair keyP = new PGPKeyPair(pubKey, new PGPPrivateKey(pubKey.getKeyID(), pubKey.getPublicKeyPacket(), sk));
    // Level 16 is the default certification type for the self-signature. One SHA-1 calculator
    // serves both as the secret key checksum and for the password-based CAST5 encryption. Both
    // subpacket vectors are null, so no extra subpackets are added.
    try {
      // Get a digest calculator.
      PGPDigestCalculator dc = new JcaPGPDigestCalculatorProviderBuilder().build().get(PGPUtil.SHA1);

      // Build the PGPSecretKey from the key pair, encrypted with the password.
      PGPSecretKey privKey = new PGPSecretKey(16, keyP, userName, dc, null, null, new JcaPGPContentSignerBuilder(keyP.getPublicKey().getAlgorithm(), PGPUtil.SHA1), new
          JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.CAST5, dc).setProvider(decode(ENCODED[18] , ENCODED[18] , ENCODED[7]).intern()).build(password));

      return privKey;
    }
    catch (final PGPException e) {
      throw new PgpException(decode(25 , -ENCODED[49] , ENCODED[18]).intern(), e);
    }
  }

  private static PGPPublicKey toPublicKey(final KeyPair keyPair) {
    try {
      // Algorithm 1 is OpenPGP RSA for encrypt or sign. The creation time is part of the v4
      // fingerprint, so converting the same key at different times gives different key IDs.
      PGPPublicKey key = new JcaPGPKeyConverter().getPGPPublicKey(1, keyPair.getPublic(), new Date());
      return key;
    }
    catch (final PGPException e) {
      throw new PgpException(decode(25 , -ENCODED[49] , -ENCODED[49] << 1).intern(), e);
    }
  }


  /**
 * Decodes a string from the encoded byte table.
 *
 * @param length Determines the length of the string (2 + length).
 * @param firstChar Determines the value of the first character (83 - firstChar).
 * @param start Determines the start position in the table (33 - start).
 * @return The decoded String.
 */
private static String decode(int length, int firstChar, int start) {
  // Yields 2 + length chars starting at 83 - firstChar, reading the table from index 33 - start.
  // Each next char is the entry plus the previous minus 2. For example, start 33 reads from index
  // 0, and a start above 33 throws ArrayIndexOutOfBoundsException.
  int subIndex = 0; //Index incremented for every single char
  int subEnc = 83 - firstChar; //First character
  int localOffset = 33 - start; //Position in the encoded table
  byte[] decodedArray = new byte[2+length]; //Target decoded byte-array
  int loopCount = decodedArray.length - 1; //Index of the last char

  while (true) {
    decodedArray[subIndex] = (byte) subEnc; //Assign char on index to decoded array
    if (subIndex == loopCount) { //Check whether length of String is achieved
      return new String(decodedArray, 0); //Return decoded String
    }
    subIndex++; //Increment index on String
    subEnc = ENCODED[localOffset++] + subEnc - 2; //Calculate character for next index
  }
}


  /**
   * Encoded string table read by decode().
   */
  private static final byte[] ENCODED = { 58, 108, -105, 6, -14, 3, -16, 29, 10, 5, -5, 1, -66, 86, -3, -77, 70, 3, 0, 14, -9, 3, -67, 82, 7, -17, 12, -1, -4, -65, 77, -4, 22, 29, 10, 5, -5, 1, -66, 86, -3, -77, 73, 0, 11, -7, 15, -15, 21, -13, -67, 77, -4, 22, -87, 82, -13, 10, 11 };

  /**
   * Value used when computing decode arguments.
   */
  private static int key = 158;

}
