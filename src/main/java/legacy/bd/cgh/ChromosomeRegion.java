/*
 * Describes a chromosome span and the comparisons built on it: overlap, containment and ordering
 * all require the same chromosome index and treat both ends as included. Names come from the
 * organism when one is set, otherwise from a fixed 25-entry table, so index and name lookups
 * without an organism cover only chr1 to chrM.
 */
package legacy.bd.cgh;

import java.util.Arrays;
import java.util.List;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionLists;

/**
 * A span of one chromosome with 1-based inclusive start and end; the chromosome is an index into
 * the organism's chromosomes. Ordered by chromosome, then start, then end.
 */
public class ChromosomeRegion implements Comparable<ChromosomeRegion> {

    /** The fixed chromosome table used when no organism is at hand. */
    private static final List<String> CHROM_NAMES = Arrays.asList(
            "chr1", "chr2", "chr3", "chr4", "chr5", "chr6", "chr7", "chr8", "chr9", "chr10", "chr11", "chr12",
            "chr13", "chr14", "chr15", "chr16", "chr17", "chr18", "chr19", "chr20", "chr21", "chr22",
            "chrX", "chrY", "chrM");

    private final OrganismInfo organism;
    private final int chromosome;
    private final double start;
    private final double end;

    public ChromosomeRegion(OrganismInfo organism, int chromosome, double start, double end) {
        this.organism = organism;
        this.chromosome = chromosome;
        this.start = start;
        this.end = end;
    }

    /** Index in the fixed table, or -1 for an unknown name. */
    public static int chrToIndex(String chromName) {
        return CHROM_NAMES.indexOf(chromName);
    }

    public static String chromName(int chromIndex) {
        // An index outside 0 to 24 makes List.get throw IndexOutOfBoundsException.
        return CHROM_NAMES.get(chromIndex);
    }

    public static int chromCount() {
        return CHROM_NAMES.size();
    }

    public static int compareIntervals(ValuedRegion<?> a, ValuedRegion<?> b) {
        return a.getRegion().compareTo(b.getRegion());
    }

    public OrganismInfo getOrganism() {
        return organism;
    }

    public int chromosome() {
        return chromosome;
    }

    public double start() {
        return start;
    }

    public double end() {
        return end;
    }

    public String chromName() {
        return organism == null ? chromName(chromosome) : organism.getChromosomeByNumber(chromosome);
    }

    public double midpoint() {
        return (start + end) / 2;
    }

    public long inclusiveLength() {
        return ValuedRegionLists.lengthInclusive(start, end);
    }

    /** Bases shared with the other region; 0 when they do not overlap. */
    public long overlapLength(ChromosomeRegion other) {
        // Both ends count, so regions 10-20 and 15-30 share 20 - 15 + 1 = 6 bases.
        return overlaps(other) ? (long) (Math.min(end, other.end) - Math.max(start, other.start)) + 1 : 0;
    }

    public boolean overlaps(ChromosomeRegion other) {
        // Regions that touch at one position, such as 10-20 and 20-30, overlap.
        return chromosome == other.chromosome && start <= other.end && other.start <= end;
    }

    public boolean contains(ChromosomeRegion other) {
        return chromosome == other.chromosome && start <= other.start && other.end <= end;
    }

    public String getUnMaskedDisplayString() {
        // The casts drop any fraction, so a start of 10.5 prints as 10.
        return chromName() + ":" + (long) start + "-" + (long) end;
    }

    @Override
    public int compareTo(ChromosomeRegion other) {
        int c = Integer.compare(chromosome, other.chromosome);
        // Double.compare puts NaN after every number and -0.0 before 0.0, so the ordering stays
        // total.
        if (c == 0) c = Double.compare(start, other.start);
        if (c == 0) c = Double.compare(end, other.end);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        // The organism is ignored, so regions with the same chromosome index, start and end are
        // equal whatever organism they carry.
        return o instanceof ChromosomeRegion && compareTo((ChromosomeRegion) o) == 0;
    }

    @Override
    public int hashCode() {
        // Double.hashCode uses the same bits that Double.compare checks for equality, so equal
        // regions get equal hashes.
        return 31 * (31 * chromosome + Double.hashCode(start)) + Double.hashCode(end);
    }

    @Override
    public String toString() {
        return getUnMaskedDisplayString();
    }
}
