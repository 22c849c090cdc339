/*
 * Immutable settings for OGM label BAF: a minimum label coverage, the minimum mapping quality
 * BafFromOgmLabelCalcs uses to reject records, and a cluster file path.
 */
package bd.nexus.operations.bam.baf;

public class OgmBafCalcParams {
    private final int minLabelCoverage;
    private final int minMapQ;
    private final String clusterFile;

    public OgmBafCalcParams(int minLabelCoverage, int minMapQ, String clusterFile) {
        this.minLabelCoverage = minLabelCoverage;
        this.minMapQ = minMapQ;
        this.clusterFile = clusterFile;
    }

    public int getMinLabelCoverage() {
        return minLabelCoverage;
    }

    public int getMinMapQ() {
        return minMapQ;
    }

    public String getClusterFile() {
        return clusterFile;
    }
}
