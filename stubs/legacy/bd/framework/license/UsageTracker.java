/*
 * Stand-in for the usage/licence tracker client. The real one reports usage to a usage and licence
 * server that is not part of this build. This one sends nothing: it keeps what it was given and
 * answers as a server that refuses (every call returns false).
 */
package legacy.bd.framework.license;

import java.util.ArrayList;
import java.util.List;

public class UsageTracker {
    private static String serial;
    private static String buildVersion;
    private static String productCode;
    private static String userName;
    private static final List<String> updates = new ArrayList<>();

    public static synchronized boolean initialize(String serial, String buildVersion, String productCode,
            String userName, boolean flag) {
        UsageTracker.serial = serial;
        UsageTracker.buildVersion = buildVersion;
        UsageTracker.productCode = productCode;
        UsageTracker.userName = userName;
        return false;
    }

    public static synchronized boolean update(String usage) {
        updates.add(usage);
        return false;
    }

    /** The usage reports received so far, oldest first. */
    public static synchronized List<String> getUpdates() {
        return new ArrayList<>(updates);
    }

    public static synchronized void stop() {
    }
}
