/*
 * Smooths a list of HRD calls by chaining calls of the same canonical type into one event. Calls
 * chain when they are close together, or separated only by a probe-free gap across the centromere.
 * Events are then kept only if they are long enough and of an allowed type. calculateSmoothed
 * walks the list once, holding the event being built in the current* fields, while
 * nextMatchingRegionIfAvailable looks ahead from that event's end. Calls of another type inside a
 * merged stretch are dropped. A call starting at or before the current event's end aborts
 * smoothing with CompletionException.
 */
package bd.nexus.operations.hrd;

import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.cgh.segment.CNSnpValue;
import legacy.bd.util.CompletionException;

public class HrdEventsSmoother {
    private final ValuedRegionList<Integer> calls;
    private final ValuedGenome<CNSnpValue> probes;
    /**
     * Raw call values are mapped to a canonical type before comparison, and values without an
     * entry stand for themselves. allowedEventTypes is checked against, and the output carries,
     * the canonical values.
     */
    private final Map<Integer, Integer> eventTypeToCanonical;
    private final Set<Integer> allowedEventTypes;
    private final double minEventSize;
    private final double maxGapSize;
    private final OrganismInfo organism;


    // current event context for smoothing
    private int currentChr;
    /**
     * Together with currentChr these describe the event being built. Extensions and
     * setCurrentMergeContext overwrite them, and every run resets them from the first call.
     */
    private double currentStart;
    private double currentEnd;
    private int currentVal;

    HrdEventsSmoother(
            ValuedRegionList<Integer> calls,
            ValuedGenome<CNSnpValue> probes,
            Map<Integer, Integer> eventTypeToCanonical,
            Set<Integer> allowedEventTypes,
            double minEventSize,
            double maxGapSize,
            OrganismInfo organism
    ) {
        this.calls = calls;
        this.probes = probes;
        this.eventTypeToCanonical = eventTypeToCanonical;
        this.allowedEventTypes = allowedEventTypes;
        this.minEventSize = minEventSize;
        this.maxGapSize = maxGapSize;
        this.organism = organism;
    }

    private void setCurrentMergeContext(int callInd) {
        ValuedRegion<Integer> call = calls.get(callInd);
        currentChr = call.chromosome();
        currentStart = call.start();
        currentEnd = call.end();
        currentVal = getCanonicalVal(call.getValue());
    }

    public ValuedRegionList<Integer> calculateSmoothed() {
        DefaultValuedRegionListBuilder builder = new DefaultValuedRegionListBuilder(organism, calls.size());
        // The early return is needed because setCurrentMergeContext(0) would otherwise read a call
        // from an empty list.
        if (calls.isEmpty()) {
            return builder.extract();
        }
        setCurrentMergeContext(0);

        int nextInd = 1;
        while (nextInd < calls.size()) {
            // Example with maxGapSize 200: current is 1..100 type X, followed by 150..200 type Y
            // and 220..300 type X. Y is skipped (gap 49) and X matches (gap 119), so the event
            // becomes 1..300 and Y is lost.
            int nextMatchingIndex = nextMatchingRegionIfAvailable(nextInd);
            if (nextMatchingIndex != HrdCnSnpMerger.MATCHING_REGION_UNAVAILABLE) {
                // a different HRD call between the two matching regions is ignored
                ValuedRegion<Integer> nextMatchingRegion = calls.get(nextMatchingIndex);
                currentEnd = nextMatchingRegion.end();
                nextInd = nextMatchingIndex + 1;
            } else {
                // current event cannot be extended anymore; keep it only if large enough and allowed

                if (ValuedRegionLists.lengthInclusive(currentStart, currentEnd) >= minEventSize &&
                        allowedEventTypes.contains(currentVal)) {
                    builder.add(ValuedRegions.create(organism, currentChr, currentStart, currentEnd, currentVal));
                }

                // start from the next event
                setCurrentMergeContext(nextInd);
                // The context was just reset to nextInd, the call right after the last merged one,
                // not to a call the failed scan reached further on.
                nextInd++;
            }
        }
        // The last event never meets a failed lookup inside the loop, so it is checked and emitted
        // here.
        if (ValuedRegionLists.lengthInclusive(currentStart, currentEnd) >= minEventSize &&
                allowedEventTypes.contains(currentVal)) {
            builder.add(ValuedRegions.create(organism, currentChr, currentStart, currentEnd, currentVal));
        }

        return builder.extract();
    }

    /**
     * Returns MATCHING_REGION_UNAVAILABLE at the first call that is too far away or on another
     * chromosome; calls within reach but of another type are skipped.
     */
    private int nextMatchingRegionIfAvailable(int nextInd) {
        // The gap is measured from currentEnd each time, so skipped calls of another type do not
        // shorten the reach.
        for (; nextInd < calls.size(); nextInd++) {
            boolean sameChromosome = currentChr == calls.get(nextInd).chromosome();
            boolean shouldMerge = sameChromosome && shouldMergeRegions(calls.get(nextInd).start());
            if (shouldMerge) {
                Integer nextVal = getCanonicalVal(calls.get(nextInd).getValue());
                boolean shouldMergeEventTypes = shouldMergeEventTypes(nextVal);
                if (shouldMergeEventTypes) {
                    return nextInd;
                }
            } else {
                return HrdCnSnpMerger.MATCHING_REGION_UNAVAILABLE;
            }
        }
        return HrdCnSnpMerger.MATCHING_REGION_UNAVAILABLE;
    }

    private boolean shouldMergeRegions(double nextStart) {
        // Example: currentEnd 100 with nextStart 101 gives a gap of 0, which merges whenever
        // maxGapSize is at least 0. With nextStart 100 the gap is -1 and the method throws.
        double gapSize = nextStart - currentEnd - 1;
        if (gapSize < 0) {
            throw new CompletionException("Found overlapping events during HRD smoothing.");
        }
        boolean eventsNearby = gapSize <= maxGapSize;
        // The centromere test runs only when the plain gap is too large.
        boolean eventSpansCentromere = !eventsNearby && eventSpansCentromere(nextStart);

        return eventsNearby || eventSpansCentromere;
    }

    private boolean eventSpansCentromere(double nextStart) {
        // check if events end and start either side of centromere
        double centr = organism.chromosomes()[currentChr].centromereLocation();
        boolean eventsOnDifferentArms = currentEnd < centr && nextStart > centr;
        boolean eventSpansCentromere = false;
        if (eventsOnDifferentArms) {
            // check if there are no probes between the events
            ChromosomeRegion gapInterval = new ChromosomeRegion(organism, currentChr, currentEnd + 1, nextStart - 1);
            boolean hasProbesBetween = ValuedRegionLists.hasInside(probes.get(currentChr), gapInterval);
            eventSpansCentromere = !hasProbesBetween;
        }
        return eventSpansCentromere;
    }

    private int getCanonicalVal(Integer val) {
        return eventTypeToCanonical.getOrDefault(val, val);
    }

    private boolean shouldMergeEventTypes(Integer nextVal) {
        // currentVal is an int, so == unboxes nextVal and compares values.
        return currentVal == nextVal;
    }
}
