package legacy.bd.io;

/**
 * Thrown when a file's content is not in the expected format.
 */
public class FileFormatException extends Exception {
    public FileFormatException(String message) {
        super(message);
    }
}
