package legacy.bd.util;

/**
 * Thrown when input data fails a check, such as a missing column.
 */
public class DataCheckException extends Exception {
    public DataCheckException(String message) {
        super(message);
    }
}
