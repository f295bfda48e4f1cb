package unnamed;

import java.security.SecureRandom;

/**
 * Makes the state that ties an authorization redirect to its request.
 */
public final class StateGenerator {

    private static final SecureRandom random = new SecureRandom();

    /**
     * 16 random bytes as hex.
     */
    public String generate() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return CryptoUtil.toHex(bytes);
    }
}
