package bd.nexus.operations.cram;

/**
 * No-op progress that never reports cancellation and ignores data lengths, increments and close.
 */
public class CramRefProgressAbsorber implements CramRefProgress {
    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public void setDataLength(final long dataLength) {}

    @Override
    public void incrementDataProgress(final int increment) {}

    @Override
    public void close() {}
}
