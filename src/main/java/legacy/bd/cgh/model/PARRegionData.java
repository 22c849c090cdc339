package legacy.bd.cgh.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * The pseudoautosomal regions (PAR) of an organism, 1-based and inclusive.
 */
public class PARRegionData {
    private final OrganismInfo organism;
    private final ChromosomeRegion[] parRegions;

    public PARRegionData(OrganismInfo organism, ChromosomeRegion[] parRegions) {
        this.organism = organism;
        this.parRegions = parRegions.clone();
        Arrays.sort(this.parRegions);
    }

    public boolean hasPARRegions() {
        return parRegions.length > 0;
    }

    /** True when start..end lies wholly inside one PAR of the chromosome. */
    public boolean isPARRegion(String chrom, double start, double end) {
        for (ChromosomeRegion par : parRegions) {
            if (par.chromName().equals(chrom) && par.start() <= start && end <= par.end()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cuts start..end at the PAR bounds of the chromosome, so each piece is wholly PAR or wholly
     * non-PAR; the pieces are in order and cover start..end.
     */
    public ChromosomeRegion[] splitRangeIntoPARAndNonPARRegions(String chrom, double start, double end) {
        int chromIndex = organism.getChromosomeIndex(chrom);
        List<ChromosomeRegion> pieces = new ArrayList<>();
        double pos = start;
        for (ChromosomeRegion par : parRegions) {
            if (par.chromName().equals(chrom) && par.start() <= end && pos <= par.end()) {
                if (pos < par.start()) {
                    pieces.add(new ChromosomeRegion(organism, chromIndex, pos, par.start() - 1));
                }
                double parEnd = Math.min(end, par.end());
                pieces.add(new ChromosomeRegion(organism, chromIndex, Math.max(pos, par.start()), parEnd));
                pos = parEnd + 1;
            }
        }
        if (pos <= end) {
            pieces.add(new ChromosomeRegion(organism, chromIndex, pos, end));
        }
        return pieces.toArray(new ChromosomeRegion[0]);
    }
}
