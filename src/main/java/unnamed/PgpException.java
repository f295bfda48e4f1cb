package unnamed;

/**
 * A failure of the OpenPGP key or message work, with its cause.
 */
public final class PgpException extends RuntimeException {

    public PgpException(String message, Throwable cause) {
        super(message, cause);
    }
}
