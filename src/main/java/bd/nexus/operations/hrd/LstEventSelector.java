/*
 * Turns each LST call into zero, one or two breakpoint positions, as single-position tuples. For
 * each side, it sizes the neighbouring stretch. That stretch is the gap to a distant neighbour,
 * the neighbour's own length when it lies within maxEventGap, or the distance to the chromosome
 * edge when there is no neighbour. A boundary is reported only when the call and that stretch both
 * reach minBreakpointSpacing and no telomere or centromere flag is set. An end is also dropped
 * when the next event is hit, or when it is close and large enough.
 */
package bd.nexus.operations.hrd;

import bd.collections.genome.GenomeDataBuilder;
import bd.collections.tbl.Header;
import bd.collections.tbl.Tuple;
import bd.collections.tbl.Tuple$;

import java.util.ArrayList;
import java.util.Collection;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;

public class LstEventSelector extends HrdEventSelector {

    private final double maxEventGap;
    private final double minBreakpointSpacing;

    public LstEventSelector(double maxEventGap, double minBreakpointSpacing) {
        this.maxEventGap = maxEventGap;
        this.minBreakpointSpacing = minBreakpointSpacing;
    }

    @Override
    Header createTblHeader() {
        return GenomeDataBuilder.singlePositionHeader();
    }

    /**
     * Example with maxEventGap 3e6 and minBreakpointSpacing 10e6: a call 20e6 long starting 5e6
     * after the previous event ends gets leftRegionSize 4,999,999, below the spacing, so its start
     * is not reported. If the previous event instead ended 2e6 earlier and spans 12e6, the left
     * size becomes 12e6 and the start is reported, if the flags allow it.
     */
    @Override
    Iterable<Tuple> extractRegionsForCall(
            ValuedRegion<Integer> call,
            HrdEventSelector.HrdEventAttributes attributes,
            ChromosomeInfo chromosome
    ) {
        ValuedRegion<Integer> previousEvent = attributes.previousEvent;
        ValuedRegion<Integer> nextEvent = attributes.nextEvent;

        double leftRegionSize, rightRegionSize;
        boolean nextStartConsidered;

        //determine lengths of possible regions between breakpoints
        if (previousEvent == null) {
            // With no previous event, the size is measured from the chromosome's first start, with
            // no one-base adjustment.
            leftRegionSize = call.start() - chromosome.minStart;
        } else if (call.start() - previousEvent.end() > maxEventGap) {
            // The -1.0 counts only the bases strictly between the two events.
            leftRegionSize = call.start() - previousEvent.end() - 1.0;
        } else {
            leftRegionSize = previousEvent.getRegion().inclusiveLength();
        }

        if (nextEvent == null) {
            rightRegionSize = chromosome.maxEnd - call.end();
            nextStartConsidered = false;
        } else if (nextEvent.start() - call.end() > maxEventGap) {
            rightRegionSize = nextEvent.start() - call.end() - 1.0;
            nextStartConsidered = false;
        } else {
            // A close next event uses its own length as the right-side size, and
            // nextStartConsidered records this so the end can be suppressed below.
            rightRegionSize = nextEvent.getRegion().inclusiveLength();
            nextStartConsidered = true;
        }

        //consider all possible LST breakpoints
        boolean largeRegionToLeft = leftRegionSize >= minBreakpointSpacing;
        boolean largeRegionToRight = rightRegionSize >= minBreakpointSpacing;
        boolean currentEventLargeEnough = call.getRegion().inclusiveLength() >= minBreakpointSpacing;
        boolean startBetweenLargeRegions = currentEventLargeEnough && largeRegionToLeft;
        boolean endBetweenLargeRegions = currentEventLargeEnough && largeRegionToRight;
        boolean nextStartIncluded = nextStartConsidered && largeRegionToRight;

        //exclude endpoints if next start position and/or centromeres, telomeres affect them
        boolean conflictsWithNextEvent = attributes.hitsNextEvent || nextStartIncluded;
        boolean includeStart = !attributes.hitsLeftTelomere && !attributes.startHitsCent && startBetweenLargeRegions;
        // The end is dropped when hitsNextEvent is set, or when the next event lies within
        // maxEventGap and is at least minBreakpointSpacing long.
        boolean includeEnd = !attributes.hitsRightTelomere && !attributes.endHitsCent &&
                !conflictsWithNextEvent && endBetweenLargeRegions;

        // The start is added before the end, so the two positions come out in ascending order.
        Collection<Tuple> regions = new ArrayList<>();

        if (includeStart) {
            double position = call.start();
            regions.add(Tuple$.MODULE$.singleton(position));
        }
        if (includeEnd) {
            double position = call.end();
            regions.add(Tuple$.MODULE$.singleton(position));
        }

        return regions;
    }
}
