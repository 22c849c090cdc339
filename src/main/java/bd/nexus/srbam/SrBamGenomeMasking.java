package bd.nexus.srbam;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Genome-Masking options
 */
enum SrBamGenomeMasking {
    /**
     * Both paths are relative, so they resolve against whatever base the caller applies; neither
     * is null, so hasBinnableRegionsPath is always true for these constants.
     */
    HARD(Paths.get("HardMasking.bed")),
    SOFT(Paths.get("SoftMasking.bed"));

    /**
     * Binnable-region path - may be null.
     */
    private final Path binnableRegionsPath;

    /**
     * Constructor for genome-masking
     *
     * @param binnableRegionsPath binnable-regions path
     */
    SrBamGenomeMasking(final Path binnableRegionsPath) {
        this.binnableRegionsPath = binnableRegionsPath;
    }

    /**
     * @return whether there is a binnable-regions file and path has been set
     */
    boolean hasBinnableRegionsPath() {
        return binnableRegionsPath != null;
    }

    /**
     * @return binnable-region path
     */
    Path getBinnableRegionsPath() {
        return binnableRegionsPath;
    }
}
