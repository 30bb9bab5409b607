package net.teltavia.update;

/**
 * Raised when the DFU REST server can't be reached or refuses a request.
 */
public class DFUUpdateException extends Exception {

    public DFUUpdateException(String message) {
        super(message);
    }

    public DFUUpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
