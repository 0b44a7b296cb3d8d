package se.pelrabex.extensions.store;

/**
 * A failure to read or write a repository.
 */
public class MTAccessException extends Exception {

    public MTAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
