package legacy.bd.framework;

/**
 * A {@link ProgressDone} that ignores every report and is never cancelled.
 */
public class AbsorbingProgressDone implements ProgressDone {
    @Override
    public void setText(String text) {
    }

    @Override
    public void setProgress(double progress) {
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public void setDone(boolean done) {
    }
}
