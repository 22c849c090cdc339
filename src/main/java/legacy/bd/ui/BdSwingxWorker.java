package legacy.bd.ui;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import legacy.bd.framework.ProgressDone;
import legacy.bd.util.CompletionException;

/**
 * A SwingWorker that computes its result with a {@link ProgressDone} and then, on the event
 * thread, calls {@link #finishUp} or, when the computation threw, {@link #failed}.
 */
public abstract class BdSwingxWorker<T, V> extends SwingWorker<T, V> {
    protected abstract T compute(ProgressDone progress);

    /**
     * Called on the event thread after compute returned or the worker was cancelled.
     */
    protected void finishUp(boolean cancelled) {
    }

    /**
     * Called on the event thread after compute threw.
     */
    protected void failed() {
    }

    /**
     * @param wait whether to block until the result is ready
     */
    public void start(boolean wait) {
        execute();
        if (wait)
            bdGet();
    }

    /**
     * @return the result; a failure of compute is thrown as CompletionException
     */
    public T bdGet() {
        try {
            return get();
        } catch (InterruptedException | ExecutionException e) {
            throw new CompletionException(e);
        }
    }

    @Override
    protected T doInBackground() {
        return compute(new ProgressDone() {
            @Override
            public void setText(String text) {
            }

            @Override
            public void setProgress(double progress) {
                BdSwingxWorker.this.setProgress((int) Math.max(0, Math.min(100, progress * 100)));
            }

            @Override
            public boolean isCancelled() {
                return BdSwingxWorker.this.isCancelled();
            }

            @Override
            public void setDone(boolean done) {
            }
        });
    }

    @Override
    protected void done() {
        if (!isCancelled()) {
            try {
                get();
            } catch (InterruptedException | ExecutionException e) {
                failed();
                return;
            }
        }
        finishUp(isCancelled());
    }
}
