package legacy.bd.framework;

/**
 * Receives progress reports from a long task, and tells it whether it has been cancelled.
 */
public interface Progress {
    void setText(String text);

    /**
     * @param progress the fraction done, from 0 to 1
     */
    void setProgress(double progress);

    boolean isCancelled();
}
