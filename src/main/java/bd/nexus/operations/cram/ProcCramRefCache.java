/*
 * Process-wide single cache whose persistence folder is a fixed path under the user's home
 * directory. Its update method gives the base cache a transfer function that creates a fresh
 * progress absorber for each transfer, so no caller progress object is involved.
 */
package bd.nexus.operations.cram;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BiFunction;

class ProcCramRefCache extends CramRefCache {

    private static final ProcCramRefCache SINGLETON_INSTANCE = new ProcCramRefCache();

    static ProcCramRefCache getSingletonInstance() {
        return SINGLETON_INSTANCE;
    }

    @Override
    protected Path getPersistenceFolder() {
        return Paths.get(System.getProperty("user.home"), ".bionano", "via");
    }

    CramRefState updateCramRefState(CramRefResource cramRefResource, String filenameFromHeader) {
        BiFunction<CramRefFile, Path, CramRefState> cramRefTransferor = (cramRefFile, cramRefCacheDir) -> {
            CramRefProgress cramRefProgress = new CramRefProgressAbsorber();
            return cramRefResource.transferToLocalCache(cramRefFile, cramRefCacheDir, cramRefProgress);
        };
        return updateCramRefState(cramRefResource, filenameFromHeader, cramRefTransferor);
    }

}
