package unnamed;

/**
 * An encoded OpenPGP key pair: the secret key (protected by its passphrase) and the public key.
 */
public final class PgpKeyPair {

    private final byte[] secretKey;
    private final byte[] publicKey;

    public PgpKeyPair(byte[] secretKey, byte[] publicKey) {
        this.secretKey = secretKey;
        this.publicKey = publicKey;
    }

    public byte[] getSecretKey() {
        return secretKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }
}
