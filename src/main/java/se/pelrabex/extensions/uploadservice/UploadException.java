/*
 * Checked exception for a failed upload, carrying a message and its cause.
 */
package se.pelrabex.extensions.uploadservice;

/**
 * An upload that failed.
 */
public class UploadException extends Exception {

    public UploadException(String message, Throwable cause) {
        super(message, cause);
    }
}
