package bd.nexus.operations.cram;

/**
 * Progress and cancellation hooks for a reference transfer; close declares no checked exception,
 * so try-with-resources needs no catch.
 */
public interface CramRefProgress extends AutoCloseable {
    boolean isCancelled();

    void setDataLength(long dataLength);

    void incrementDataProgress(int increment);

    @Override
    void close();
}
