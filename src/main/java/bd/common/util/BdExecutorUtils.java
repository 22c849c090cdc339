package bd.common.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A shared pool for background work.
 */
public class BdExecutorUtils {
    /**
     * Daemon threads, so pending work does not keep the program running.
     */
    public static final ExecutorService threadPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    public static Future<?> submit(Runnable task) {
        return threadPool.submit(task);
    }

    /**
     * Waits for the result; a failure of the task is thrown unchecked.
     */
    public static <T> T get(Future<T> future) {
        try {
            return future.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException)
                throw (RuntimeException) e.getCause();
            throw new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }
}
