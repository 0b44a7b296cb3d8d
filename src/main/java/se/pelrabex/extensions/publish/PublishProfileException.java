package se.pelrabex.extensions.publish;

/**
 * A publish profile that can't be read or found.
 */
public class PublishProfileException extends Exception {

    public PublishProfileException(String message, Throwable cause) {
        super(message, cause);
    }
}
