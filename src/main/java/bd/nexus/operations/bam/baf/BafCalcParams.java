/*
 * Holds the BAF thresholds and the SNP file name; Lombok generates the constructor and getters.
 */
package bd.nexus.operations.bam.baf;

import lombok.Data;

@Data
final class BafCalcParams {
    private final int minReadDepth;
    private final int minMapQ;
    private final int minBaseQ;
    private final String snpBedBinFile;
}
