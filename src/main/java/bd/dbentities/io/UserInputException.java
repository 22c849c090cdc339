package bd.dbentities.io;

/**
 * An error in data the user supplied; its message is shown to the user.
 */
public class UserInputException extends RuntimeException {
    public UserInputException(String message) {
        super(message);
    }
}
