/*
 * Carries a publish failure's message and cause, with no state of its own.
 */
package se.pelrabex.extensions.publish.custom;

/**
 * A publication that failed.
 */
public class CustomPublishException extends Exception {

    public CustomPublishException(String message, Throwable cause) {
        super(message, cause);
    }
}
