package bd.dbentities.io;

/**
 * Thrown when a store holds nothing under the asked key.
 */
public class NotFoundException extends RuntimeException {
    public NotFoundException() {
        super();
    }
}
