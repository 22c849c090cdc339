package legacy.bd.util;

/**
 * Unchecked exception thrown when a task cannot be completed.
 */
public class CompletionException extends RuntimeException {
    public CompletionException(String message) {
        super(message);
    }

    public CompletionException(Throwable cause) {
        super(cause);
    }

    public CompletionException(Throwable cause, String message) {
        super(message, cause);
    }
}
