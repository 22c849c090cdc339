/*
 * Reduces one chromosome's probe list to four positions on either side of the centromere. With
 * these it answers whether a call reaches the outermost or innermost probe of an arm, and whether
 * any probe lies between two calls. Instances come only from create, which scans the probes once,
 * and the probe list is kept for the gap lookups. Every predicate but noProbesBetween throws
 * IllegalArgumentException for a call on a chromosome index other than the one given at creation.
 */
package bd.nexus.operations.hrd;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.cgh.segment.CNSnpValue;

class HrdChromProbes {
    private final ValuedRegionList<CNSnpValue> chromProbes;
    private final int chromIndex;
    /**
     * pTelomereBoundary is the smallest end of a probe starting left of the centromere, and
     * pCentromereBoundary is the largest start of a probe ending left of it. The q fields mirror
     * this on the right, and each stays infinite when no probe qualifies.
     */
    private final double pTelomereBoundary;
    private final double pCentromereBoundary;
    private final double qCentromereBoundary;
    private final double qTelomereBoundary;

    boolean isOverlappingPTelomere(ValuedRegion<Integer> call) {
        assertChromMatch(call);
        // The finite check keeps a chromosome with no left-of-centromere probes, whose boundary is
        // positive infinity, from matching every call.
        return Double.isFinite(pTelomereBoundary) && call.start() <= pTelomereBoundary;
    }

    boolean endsAfterPCentromere(ValuedRegion<Integer> call) {
        assertChromMatch(call);
        // With no probe ending left of the centromere the boundary stays negative infinity, so
        // every call returns true.
        return call.end() >= pCentromereBoundary;
    }

    boolean startsBeforeQCentromere(ValuedRegion<Integer> call) {
        assertChromMatch(call);
        return call.start() <= qCentromereBoundary;
    }

    boolean isOverlappingQTelomere(ValuedRegion<Integer> call) {
        assertChromMatch(call);
        return Double.isFinite(qTelomereBoundary) && call.end() >= qTelomereBoundary;
    }

    boolean overlapsFirstProbe(ValuedRegion<Integer> call) {
        assertChromMatch(call);
        // Every probe starts either left of the centromere or at or right of it, so this minimum
        // is the smallest end of any probe. With no probes it is positive infinity and every call
        // matches.
        return call.start() <= Math.min(pTelomereBoundary, qCentromereBoundary);
    }

    boolean overlapsLastProbe(ValuedRegion<Integer> call) {
        assertChromMatch(call);
        // This is the largest start among probes not ending exactly at the centromere. With none
        // it is negative infinity and every call matches.
        return call.end() >= Math.max(qTelomereBoundary, pCentromereBoundary);
    }

    boolean noProbesBetween(ValuedRegion<Integer> call, ValuedRegion<Integer> nextCall) {
        // Touching calls, where the next starts at end + 1, have nothing between them, so the
        // probe lookup is skipped.
        boolean eventsTouching = call.end() + 1 == nextCall.start();
        if (eventsTouching) {
            return true;
        } else {
            ChromosomeRegion gapInterval = new ChromosomeRegion(call.getOrganism(), call.chromosome(),
                    call.end() + 1, nextCall.start() - 1);
            boolean hasProbesBetween = ValuedRegionLists.hasInside(chromProbes, gapInterval);
            return !hasProbesBetween;
        }
    }

    private void assertChromMatch(ValuedRegion<Integer> call) {
        if (call.chromosome() != chromIndex) {
            throw new IllegalArgumentException("Chromosome mismatch");
        }
    }

    static HrdChromProbes create(ChromosomeInfo chromosome, int chromIndex, ValuedRegionList<CNSnpValue> chromProbes) {
        double centromere = chromosome.centromereLocation();
        double pTelomereBoundary = Double.POSITIVE_INFINITY;
        double pCentromereBoundary = Double.NEGATIVE_INFINITY;
        double qCentromereBoundary = Double.POSITIVE_INFINITY;
        double qTelomereBoundary = Double.NEGATIVE_INFINITY;

        for (ValuedRegion<CNSnpValue> probe : chromProbes) {
            double probeStart = probe.start();
            double probeEnd = probe.end();

            // Example with centromere 100: a probe 90..110 updates only pTelomereBoundary and
            // qTelomereBoundary, since it neither ends left of the centromere nor starts at or
            // right of it.
            if (probeStart < centromere) {
                pTelomereBoundary = Math.min(pTelomereBoundary, probeEnd);
            }
            if (probeEnd < centromere) {
                pCentromereBoundary = Math.max(pCentromereBoundary, probeStart);
            }
            if (probeStart >= centromere) {
                qCentromereBoundary = Math.min(qCentromereBoundary, probeEnd);
            }
            if (probeEnd > centromere) {
                qTelomereBoundary = Math.max(qTelomereBoundary, probeStart);
            }
        }

        return new HrdChromProbes(chromProbes, chromIndex, pTelomereBoundary, pCentromereBoundary,
                qCentromereBoundary, qTelomereBoundary);
    }

    private HrdChromProbes(ValuedRegionList<CNSnpValue> chromProbes, int chromIndex, double pTelomereBoundary, double pCentromereBoundary, double qCentromereBoundary, double qTelomereBoundary) {
        this.chromProbes = chromProbes;
        this.chromIndex = chromIndex;
        this.pTelomereBoundary = pTelomereBoundary;
        this.pCentromereBoundary = pCentromereBoundary;
        this.qCentromereBoundary = qCentromereBoundary;
        this.qTelomereBoundary = qTelomereBoundary;
    }
}
