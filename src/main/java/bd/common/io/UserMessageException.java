package bd.common.io;

/**
 * An error whose message is meant for the user.
 */
public class UserMessageException extends RuntimeException {
    public UserMessageException(String message) {
        super(message);
    }
}
