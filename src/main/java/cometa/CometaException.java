package cometa;

/**
 * 
 * A class to represent Cometa exceptions.
 * 
 */
public class CometaException extends Exception {

    /**
     * Constructs a new exception with the given message.
     * @param message the detail message
     */
    public CometaException(String message) {
        super(message);
    }
}
