package unnamed;

/**
 * A failure of the OpenPGP key or message work, with its cause.
 */
public final class u2cb extends RuntimeException {

    public u2cb(String message, Throwable cause) {
        super(message, cause);
    }
}
