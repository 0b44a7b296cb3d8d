package se.pelrabex.extender.update;

/**
 * A failed extension install, check or update; displayable when it has a message for the user.
 */
public class ExtensionManagerException extends Exception {

    private final String displayableError;

    /**
     * @param displayableError the message for the user, or null when there is none
     */
    public ExtensionManagerException(String displayableError, Throwable cause) {
        super(displayableError != null ? displayableError : cause.getMessage(), cause);
        this.displayableError = displayableError;
    }

    public boolean isDisplayable() {
        return displayableError != null;
    }

    public String getDisplayableError() {
        return displayableError;
    }
}
