package bd.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs the time taken by each step of a task.
 */
public class Timing {
    private final Logger logger;
    private long last = System.currentTimeMillis();

    /**
     * @param owner the class whose logger reports the times; null for this class's logger
     */
    public Timing(Class<?> owner) {
        logger = Logger.getLogger((owner == null ? Timing.class : owner).getName());
    }

    /**
     * Logs the time since the last step (or since creation) for the named step.
     */
    public void show(String step) {
        long now = System.currentTimeMillis();
        logger.log(Level.INFO, step + ": " + (now - last) + " ms");
        last = now;
    }
}
