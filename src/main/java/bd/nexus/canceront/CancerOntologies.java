/*
 * Loads and caches two tumor-type trees from the current user's resource store for "Human": an
 * OncoTree-format tree of TumorType nodes and a WHO tree of TumorTypeCore nodes. The first call to
 * each getter triggers its load, and later calls return the cached tree.
 */
package bd.nexus.canceront;

import bd.common.util.BdExecutorUtils;
import bd.domainentities.core.NexusUser;

import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class CancerOntologies {

    private static TumorTypeTree<TumorTypeCore> whoTree = null;
    private static TumorTypeTree<TumorType> oncoTree = null;

    public static TumorTypeTree<TumorType> getOncoTree() {
        // Once set, the tree is kept for the rest of the process; nothing here resets it to null.
        if (oncoTree == null) oncoTree = loadOncoTree();
        return oncoTree;
    }

    public static TumorTypeTree<TumorTypeCore> getWHOTree() {
        if (whoTree == null) whoTree = loadWHOTree();
        return whoTree;
    }

    private static TumorTypeTree<TumorType> loadOncoTree() {
        // The resource lookup runs as a task on the shared thread pool, and its stream is read
        // back through BdExecutorUtils.get before being parsed.
        Future<InputStream> loadStream = BdExecutorUtils.threadPool.submit(new Callable<InputStream>() {
            @Override
            public InputStream call() throws Exception {
                return CancerOntologyResources.retrieveOncoTreeResource(NexusUser.user().resourceStore(), "Human");
            }
        });
        // The loaded stream goes straight to the parser, which closes it when done.
        return TumorTypeTree.OncoTree.load(BdExecutorUtils.get(loadStream));
    }

    private static TumorTypeTree<TumorTypeCore> loadWHOTree() {
        Future<InputStream> loadStream = BdExecutorUtils.threadPool.submit(new Callable<InputStream>() {
            @Override
            public InputStream call() throws Exception {
                return CancerOntologyResources.retrieveWHOTreeResource(NexusUser.user().resourceStore(), "Human");
            }
        });
        return TumorTypeTree.WHOTree.load(BdExecutorUtils.get(loadStream));
    }
}
