/*
 * Encrypts and decrypts OpenPGP messages with one shared provider. encrypt reads a public key
 * ring, which may be armored, and puts the data in a binary literal packet. It then encrypts that
 * with AES-256 and an integrity packet to the ring's master key. decrypt unlocks the secret ring's
 * master key, then finds the entry for that key's ID. It removes one optional compression layer
 * and reads the literal data, and only then checks integrity.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Date;

import org.spongycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openpgp.PGPCompressedData;
import org.spongycastle.openpgp.PGPEncryptedDataGenerator;
import org.spongycastle.openpgp.PGPEncryptedDataList;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPLiteralData;
import org.spongycastle.openpgp.PGPLiteralDataGenerator;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKeyEncryptedData;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSecretKeyRing;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.spongycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

/**
 * OpenPGP messages: encrypts to an encoded public key, and decrypts with an encoded secret key
 * and its passphrase. Every failure throws PgpException with the cause.
 */
public final class PgpCrypto {

    /**
     * The provider object is passed to every builder directly, so it is never looked up by name.
     */
    private static final Provider provider = new BouncyCastleProvider();

    /**
     * AES-256 with an integrity packet, to the first key of the encoded public key ring.
     */
    public static byte[] encrypt(byte[] data, byte[] publicKey) {
        try {
            PGPPublicKeyRing keyRing = new PGPPublicKeyRing(PGPUtil.getDecoderStream(new ByteArrayInputStream(publicKey)),
                    new JcaKeyFingerprintCalculator());
            PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(
                    new JcePGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true)
                            .setSecureRandom(new SecureRandom()).setProvider(provider));
            // getPublicKey gives the ring's master key, and it is the message's only recipient.
            generator.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(keyRing.getPublicKey()).setProvider(provider));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // With a buffer, the generator writes partial-length packets, so the total size need
            // not be known in advance.
            OutputStream encryptedOut = generator.open(out, new byte[4096]);
            OutputStream literalOut = new PGPLiteralDataGenerator().open(encryptedOut, PGPLiteralData.BINARY,
                    PGPLiteralData.CONSOLE, data.length, new Date());
            literalOut.write(data);
            // The inner stream must close first, so the literal packet is complete before the
            // encrypted packet and its integrity trailer are finished.
            literalOut.close();
            encryptedOut.close();
            return out.toByteArray();
        } catch (IOException | PGPException | RuntimeException e) {
            throw new PgpException("OpenPGP encryption failed", e);
        }
    }

    /**
     * A wrong passphrase, a message for another key or a broken integrity check throws PgpException.
     */
    public static byte[] decrypt(byte[] message, byte[] secretKey, char[] passphrase) {
        try {
            // The master key's ID is what the message's recipient list is matched against below.
            PGPSecretKey key = new PGPSecretKeyRing(secretKey, new JcaKeyFingerprintCalculator()).getSecretKey();
            // A wrong passphrase fails here, before the message is parsed.
            PGPPrivateKey privateKey = key.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder(
                    new JcaPGPDigestCalculatorProviderBuilder().setProvider(provider).build()).setProvider(provider)
                    .build(passphrase));

            JcaPGPObjectFactory factory = new JcaPGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(message)));
            Object object = factory.nextObject();
            // A marker packet may come before the encrypted data.
            PGPEncryptedDataList dataList = (PGPEncryptedDataList) (object instanceof PGPEncryptedDataList ? object
                    : factory.nextObject());
            PGPPublicKeyEncryptedData data = null;
            // The last entry with a matching key ID wins. The cast expects public-key entries, so
            // any other kind throws ClassCastException, which becomes PgpException.
            for (Object encrypted : dataList) {
                if (((PGPPublicKeyEncryptedData) encrypted).getKeyID() == key.getKeyID()) {
                    data = (PGPPublicKeyEncryptedData) encrypted;
                }
            }
            if (data == null) {
                throw new PGPException("message is not encrypted to this key");
            }

            InputStream clear = data.getDataStream(new JcePublicKeyDataDecryptorFactoryBuilder().setProvider(provider)
                    .build(privateKey));
            // The decrypted stream holds a literal packet or a compressed packet that wraps one.
            // Anything else fails the cast below.
            Object content = new JcaPGPObjectFactory(clear).nextObject();
            if (content instanceof PGPCompressedData) {
                content = new JcaPGPObjectFactory(((PGPCompressedData) content).getDataStream()).nextObject();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream literal = ((PGPLiteralData) content).getInputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = literal.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // verify works only after the whole stream has been read, because the integrity
            // trailer follows the data. A message without an integrity packet is not checked.
            if (data.isIntegrityProtected() && !data.verify()) {
                throw new PGPException("integrity check failed");
            }
            return out.toByteArray();
        } catch (IOException | PGPException | RuntimeException e) {
            throw new PgpException("OpenPGP decryption failed", e);
        }
    }
}
