package bd.nexus.process.ogm;

import bd.nexus.operations.CnFractionUtil;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Calls a copy-number event from a segment's copy number and the ploidy the region has for the
 * sample's gender: -2 no copy left, -1 fewer copies, 0 no event, 1 one copy more, 2 two or more
 * copies more.
 */
public class OgmSegmentCaller {

    public int call(double copyNumber, ChromosomeRegion region, Gender gender, OrganismInfo organism) {
        int ploidy = CnFractionUtil.calcPloidy(organism, gender, region.chromosome(), region.start(), region.end());
        long copies = Math.round(copyNumber);
        if (copies == ploidy) {
            return 0;
        }
        if (copies < ploidy) {
            return copies <= 0 ? -2 : -1;
        }
        return copies == ploidy + 1 ? 1 : 2;
    }
}
