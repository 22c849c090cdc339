/*
 * Source of reference files; CramRefCache uses the first entry of the returned list, so its order
 * sets preference.
 */
package bd.nexus.operations.cram;

import java.nio.file.Path;
import java.util.List;

public interface CramRefResource {
    List<CramRefFile> selectAvailableRefFiles(List<CramRefFile> refFiles);

    CramRefState transferToLocalCache(CramRefFile refFile, Path cacheDir, CramRefProgress progress);
}
