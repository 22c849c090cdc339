package bd.nexus;

/**
 * Basic information about a bin.
 */
public interface BamBinGroup {
    /**
     * Start and end positions of the bin.
     */
    int getStart();
    int getEnd();

    /**
     * The setter may be called whether or not a corrected value is already present, so check this
     * before reading the getter.
     */
    boolean hasCorrectedLogRatio();
    double getCorrectedLogRatio();
    void setCorrectedLogRatio(double value);
}
