/*
 * Merges a copy-number call track and a SNP call track into one track whose values are
 * HrdCallConstants codes. The genome-wide method splits both tracks by chromosome, merges each
 * chromosome in the organism's chromosome order and concatenates the results. The per-chromosome
 * merge sweeps both start-sorted lists and cuts wherever either track's call starts or ends. It
 * combines whichever calls cover each piece and leaves out pieces that come out NORMAL.
 */
package bd.nexus.operations.hrd;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;

public class HrdCnSnpMerger {
    /**
     * HrdEventsSmoother returns this index sentinel when no call can be merged; -1 can never be a
     * list index.
     */
    static final int MATCHING_REGION_UNAVAILABLE = -1;

    private final OrganismInfo org;

    public HrdCnSnpMerger(OrganismInfo org) {
        this.org = org;
    }

    public ValuedRegionList<Integer> mergeCnAndSnpTracks(
            ValuedRegionList<Integer> cnCalls,
            ValuedRegionList<Integer> snpCalls
    ) {
        ValuedRegionListBuilder<Integer> result = ValuedRegionLists.create(org, cnCalls.size() + snpCalls.size());
        ValuedGenome<Integer> cnGenome = new ValuedGenome<>(cnCalls);
        ValuedGenome<Integer> snpGenome = new ValuedGenome<>(snpCalls);

        for (ChromosomeInfo chrInfo : org.chromosomes()) {
            ValuedRegionList<Integer> cnChrCalls = cnGenome.get(chrInfo.name);
            ValuedRegionList<Integer> snpChrCalls = snpGenome.get(chrInfo.name);
            result.addAll(mergeChrCnAndSnpTracks(cnChrCalls, snpChrCalls));
        }

        return result.extract();
    }

    private ValuedRegionList<Integer> mergeChrCnAndSnpTracks(
            ValuedRegionList<Integer> cnCalls,
            ValuedRegionList<Integer> snpCalls
    ) {
        ValuedRegionListBuilder<Integer> result = ValuedRegionLists.create(org, cnCalls.size() + snpCalls.size());
        int cnIndex = 0;
        int snpIndex = 0;
        // An empty list starts at positive infinity, so the other list's first start is taken.
        // With both lists empty the method returns an empty list.
        double cnStart = cnCalls.isEmpty() ? Double.POSITIVE_INFINITY : cnCalls.get(0).start();
        double snpStart = snpCalls.isEmpty() ? Double.POSITIVE_INFINITY : snpCalls.get(0).start();
        double currentStart = Math.min(cnStart, snpStart);
        double nextStart;

        // Example: CN 10..50 value 1 and SNP 30..70 value 1 give 10..29 as SINGLE_GAIN, then
        // 30..50 as SINGLE_GAIN_AND_AOH. CN is then exhausted, and the tail loop emits 51..70 as
        // AOH.
        while (cnIndex < cnCalls.size() && snpIndex < snpCalls.size()) {
            ValuedRegion<Integer> cnCall = cnCalls.get(cnIndex);
            ValuedRegion<Integer> snpCall = snpCalls.get(snpIndex);
            // This jumps forward over stretches where neither track has a call, but never moves
            // back over ground already emitted.
            currentStart = Math.max(currentStart, Math.min(cnCall.start(), snpCall.start()));
            boolean insideCnCall = cnCall.start() <= currentStart;
            boolean insideSnpCall = snpCall.start() <= currentStart;

            int hrdCallVal;
            if (insideCnCall && insideSnpCall) {
                // CN and SNP are called both in currentStart
                nextStart = Math.min(cnCall.end() + 1, snpCall.end() + 1);
                hrdCallVal = HrdCallConstants.callConstantFromCnSnpVals(
                        cnCall.getValue(), snpCall.getValue()
                );
            } else if (insideCnCall) {
                // SNP not called yet
                nextStart = Math.min(cnCall.end() + 1, snpCall.start());
                // SNP value 2 is neither 1 nor 3, so it stands for no SNP event; likewise CN value
                // 0 below stands for no CN change.
                hrdCallVal = HrdCallConstants.callConstantFromCnSnpVals(cnCall.getValue(), 2);
            } else if (insideSnpCall) {
                // CN not called yet
                nextStart = Math.min(snpCall.end() + 1, cnCall.start());
                hrdCallVal = HrdCallConstants.callConstantFromCnSnpVals(0, snpCall.getValue());
            } else {
                String msg = "currentStart is always at or downstream of at least one of the call starts";
                throw new IllegalStateException(msg);
            }

            // NORMAL pieces are dropped, so the output can have gaps where neither track differs
            // from normal.
            if (hrdCallVal != HrdCallConstants.NORMAL) {
                result.add(ValuedRegions.create(new ChromosomeRegion(
                        org, cnCall.chromosome(), currentStart, nextStart - 1
                ), hrdCallVal));
            }

            // Either index, or both, advances once its call ends before the next cut. A call that
            // extends past the cut is revisited from nextStart.
            if (cnCall.end() < nextStart) {
                cnIndex += 1;
            }
            if (snpCall.end() < nextStart) {
                snpIndex += 1;
            }
            currentStart = nextStart;
        }

        // At most one of the two tail loops runs, since the sweep stops as soon as either list is
        // exhausted.
        for (; cnIndex < cnCalls.size(); cnIndex++) {
            ValuedRegion<Integer> vr = cnCalls.get(cnIndex);
            int hrdCallVal = HrdCallConstants.callConstantFromCnSnpVals(vr.getValue(), 2);
            if (hrdCallVal != HrdCallConstants.NORMAL) {
                // Clipping to currentStart keeps a call already partly emitted by the sweep from
                // being written again from its own start.
                double start = Math.max(currentStart, vr.start());
                result.add(ValuedRegions.create(new ChromosomeRegion(
                        org, vr.chromosome(), start, vr.end()
                ), hrdCallVal));
            }
        }
        for (; snpIndex < snpCalls.size(); snpIndex++) {
            ValuedRegion<Integer> vr = snpCalls.get(snpIndex);
            int hrdCallVal = HrdCallConstants.callConstantFromCnSnpVals(0, vr.getValue());
            if (hrdCallVal != HrdCallConstants.NORMAL) {
                double start = Math.max(currentStart, vr.start());
                result.add(ValuedRegions.create(new ChromosomeRegion(
                        org, vr.chromosome(), start, vr.end()
                ), hrdCallVal));
            }
        }

        return result.extract();
    }
}
