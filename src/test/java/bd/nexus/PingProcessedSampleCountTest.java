/*
 * Stores three sample DNA statuses, two of them processed, in a data store under a temporary
 * folder. It then starts a processed-sample-count ping for a user built on that store and waits
 * until the usage tracker records a new update. Last, it checks that update reports two processed
 * samples.
 */
package bd.nexus;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.LPath;
import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.SystemStore;
import legacy.bd.framework.license.UsageTracker;

public class PingProcessedSampleCountTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportsTheProcessedSampleCounts() throws Exception {
        DataStore store = new DataStore(tmp.getRoot());
        store.update(LPath.toLPath("samples:a:dna:status"), "processed");
        store.update(LPath.toLPath("samples:b:dna:status"), "unprocessed");
        store.update(LPath.toLPath("samples:c:dna:status"), "processed");
        NexusUser user = new NexusUser("me", new ResourceStore(tmp.getRoot()), new SystemStore(store));
        // Count taken before the start so the loop below can tell when the ping has reported.
        int before = UsageTracker.getUpdates().size();
        PingProcessedSampleCount ping = new PingProcessedSampleCount();
        ping.start(user, "P", "S", "1");
        // Polls every 100 ms for at most 100 rounds, about 10 s, and stops as soon as the update
        // list grows.
        for (int i = 0; i < 100 && UsageTracker.getUpdates().size() == before; i++)
            Thread.sleep(100);
        // The ping is stopped before the updates are read, so the list is taken after reporting
        // has ended.
        ping.stop();
        List<String> updates = UsageTracker.getUpdates();
        assertEquals("Processed dna=2", updates.get(updates.size() - 1));
    }
}
