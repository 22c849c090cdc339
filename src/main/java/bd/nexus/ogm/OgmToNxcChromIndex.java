/*
 * Converts an OGM chromosome name, which must be a decimal integer from 1 to 24, to a 0-based
 * index by subtracting one, so "1" maps to 0 and "24" to 23. Names that are not numeric or fall
 * outside that range throw CompletionException.
 */
package bd.nexus.ogm;

import legacy.bd.util.CompletionException;

class OgmToNxcChromIndex {

    private static final int OGM_CHROM_INDEX_MIN = 1;
    private static final int OGM_CHROM_INDEX_MAX = 24;

    int getNxcChromIndex(String ogmChromName) {
        int ogmChromNum;
        try {
            ogmChromNum = Integer.parseInt(ogmChromName);
        } catch (NumberFormatException e) {
            String msg = "Expected OGM label position chromosome to be integer (" +
                    ogmChromName + ")";
            throw new CompletionException(msg);
        }
        if (ogmChromNum < OGM_CHROM_INDEX_MIN || OGM_CHROM_INDEX_MAX < ogmChromNum) {
            String msg = "OGM label position chromosome outside expected range (" +
                    ogmChromNum + ")";
            throw new CompletionException(msg);
        }
        return ogmChromNum - 1;
    }
}
