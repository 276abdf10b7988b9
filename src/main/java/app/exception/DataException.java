package app.exception;

/**
 * Thrown when device or channel data cannot be read.
 */
public class DataException extends Exception {

    public DataException(String message) {
        super(message);
    }
}
