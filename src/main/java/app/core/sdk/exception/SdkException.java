package app.core.sdk.exception;

/**
 * Thrown when a call into the player SDK fails.
 */
public class SdkException extends Exception {

    public SdkException(String message) {
        super(message);
    }
}
