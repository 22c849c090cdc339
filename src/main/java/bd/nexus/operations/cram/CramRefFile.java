/*
 * Names a reference content file and its index files. allFileNames is built once in the
 * constructor from both, so later changes to the passed index list are not reflected in it.
 */
package bd.nexus.operations.cram;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CramRefFile {
    private final String contentFilename;
    private final List<String> indexFilenames;
    private final Set<String> allFileNames;

    public CramRefFile(final String contentFilename, final List<String> indexFilenames) {
        this.contentFilename = contentFilename;
        this.indexFilenames = indexFilenames;
        // Capacity hint for the content file plus indexes; duplicate names collapse into one
        // entry.
        allFileNames = new HashSet<>(1 + indexFilenames.size());
        allFileNames.add(contentFilename);
        allFileNames.addAll(indexFilenames);
    }

    public String getContentFilename() {
        return contentFilename;
    }

    public List<String> getIndexFilenames() {
        return indexFilenames;
    }

    public Set<String> getAllFileNames() {
        return allFileNames;
    }
}
