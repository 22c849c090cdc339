package legacy.bd.ui;

/**
 * Thrown when a task stops because its user cancelled it.
 */
public class CancelledException extends RuntimeException {
}
