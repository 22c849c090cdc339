package bd.nexus.acmg.autofill;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ValuedRegionList;

public class SimpleOverlapCalculator {

    private final ChromosomeRegion eventRegion;

    public SimpleOverlapCalculator(ChromosomeRegion eventRegion) {
        this.eventRegion = eventRegion;
    }

    public SimpleOverlap calculate(ValuedRegionList<?> columnChrVrl) {
        SimpleOverlap overlap;
        // Only regions intersecting the event span are considered; COMPLETE takes priority over
        // PARTIAL once any contained region is found.
        ValuedRegionList<?> columnRegions = columnChrVrl.getOverlapping(eventRegion.start(), eventRegion.end());

        if (!columnRegions.isEmpty()) {  // There might be an overlap
            overlap = SimpleOverlap.PARTIAL;

            // Check if one of the genes is completely overlapped by the CNV
            for (var columnRegion : columnRegions) {
                if (eventRegion.contains(columnRegion.getRegion())) {
                    // The event completely overlaps one of the HI or TS genes;
                    // no need to check the others down the line,
                    // as it won't change anything
                    overlap = SimpleOverlap.COMPLETE;
                    break;
                }
            }
        } else {  // There definitely is no overlap
            overlap = SimpleOverlap.NONE;
        }

        return overlap;
    }
}
