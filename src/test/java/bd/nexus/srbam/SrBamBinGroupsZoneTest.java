/*
 * Checks that resolving leftover bins keeps each region's bins inside that region. The zone holds
 * a wide-target region and then, across a gap, a narrower-target region. The expected output is
 * one group per region, each with a single bin that covers the region exactly.
 */
package bd.nexus.srbam;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

public class SrBamBinGroupsZoneTest {

    @Test
    public void binsCarriedIntoNarrowerTargetStayInsideTheirRegions() {
        // A male chrX zone: non-PAR region (target 2000) followed, across a gap, by a PAR region (target 1000).
        SrBamBinGroupsZone zone = new SrBamBinGroupsZone(new SrBamConfig("cfg", "lbl", true, 1000), null, true);
        // 1–1900 is shorter than its 2000 target. Its bin must not be stretched or moved across
        // the gap at 1901–2000.
        zone.addRegion(2000, 1, 1900);
        zone.addRegion(1000, 2001, 3000);
        zone.resolveRemainingBins(1000);
        ArrayList<SrBamBinGroup> groups = new ArrayList<>();
        zone.dumpBinGroupsTo(groups);

        StringBuilder bins = new StringBuilder();
        for (SrBamBinGroup group : groups) {
            for (SrBamBinGroupBin bin : group.getBins()) {
                bins.append(bin.getStart()).append('-').append(bin.getEnd()).append(' ');
            }
            bins.append("| ");
        }
        // Each group's bins end with "| ", so this expects two groups holding the bins 1-1900 and
        // 2001-3000.
        assertEquals("1-1900 | 2001-3000 | ", bins.toString());
    }
}
