/*
 * Turns a genome's HRD calls into per-chromosome tables. For every call it works out how the call
 * relates to the chromosome ends, the centromere and its neighbouring calls, and hands those facts
 * to subclass code that builds the rows. selectCalls walks chromosome indices in ascending order,
 * builds an HrdChromProbes from the probes on the same index, and stores each table under the
 * chromosome's name. Subclasses supply the header and, through extractRegionsForCall, any number
 * of rows per call. Calls that reach both chromosome ends are never passed to them.
 */
package bd.nexus.operations.hrd;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Header;
import bd.collections.tbl.Tbl;
import bd.collections.tbl.TblBuilder;
import bd.collections.tbl.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.segment.CNSnpValue;

import org.jetbrains.annotations.Nullable;

public abstract class HrdEventSelector {
    public GenomeData selectCalls(
            OrganismInfo organism,
            ValuedGenome<Integer> calls,
            ValuedGenome<CNSnpValue> probes
    ) {
        Map<String, Tbl> tblMap = new HashMap<>();
        List<Integer> chromosomes = new ArrayList<>(calls.availableChromosomes());
        Collections.sort(chromosomes);

        for (Integer chromIndex : chromosomes) {
            ChromosomeInfo chromInfo = organism.chromosomes()[chromIndex];
            HrdChromProbes hrdChromProbes = HrdChromProbes.create(chromInfo, chromIndex, probes.get(chromIndex));
            Tbl chromCalls = selectChromCalls(chromInfo, calls.get(chromIndex), hrdChromProbes);
            tblMap.put(chromInfo.name, chromCalls);
        }

        return GenomeData.create(createTblHeader(), tblMap);
    }

    private Tbl selectChromCalls(ChromosomeInfo chr, ValuedRegionList<Integer> calls, HrdChromProbes hrdChromProbes) {
        TblBuilder tblBuilder = new TblBuilder(createTblHeader());
        for (int i = 0; i < calls.size(); i++) {
            ValuedRegion<Integer> call = calls.get(i);
            ChromosomeRegion reg = call.getRegion();
            OrganismInfo org = call.getOrganism();

            // On acrocentric chromosomes the left end is tested against the centromere instead of
            // a left telomere.
            boolean overlapsLeftTelomere = chr.isAcrocentric()
                    ? org.overlapsAvailableCentromeres(reg)
                    : org.overlapsAvailableLeftTelomeres(reg);
            boolean overlapsRightTelomere = org.overlapsAvailableRightTelomeres(reg);
            // A call touches an end if it overlaps the organism's region there or reaches the
            // outermost probe on that side.
            boolean hitsChrStart = overlapsLeftTelomere || hrdChromProbes.overlapsFirstProbe(call);
            boolean hitsChrEnd = overlapsRightTelomere  || hrdChromProbes.overlapsLastProbe(call);
            boolean isAneuploid = hitsChrStart && hitsChrEnd;

            if (isAneuploid) {
                // calls reaching both ends of the chromosome are skipped
                continue;
            }
            // First, last, previous and next refer to positions in the unfiltered list, so a
            // skipped neighbour reaching both ends still becomes previousEvent or nextEvent.
            boolean isFirstInChr = i == 0;
            boolean isLastInChr = i == calls.size() - 1;
            boolean hitsLeftTelomere = overlapsLeftTelomere || hrdChromProbes.isOverlappingPTelomere(call);
            boolean hitsRightTelomere = overlapsRightTelomere || hrdChromProbes.isOverlappingQTelomere(call);
            boolean overlapsCentromere = org.overlapsAvailableCentromeres(reg);
            double centromere = chr.centromereLocation();
            // A call is in an arm only when it lies wholly left or wholly right of the centromere
            // position. For a call spanning it, both flags are false, so startHitsCent and
            // endHitsCent are false too.
            boolean inFirstArm = call.end() < centromere;
            boolean inSecondArm = centromere < call.start();
            boolean startHitsCent = inSecondArm && (hrdChromProbes.startsBeforeQCentromere(call) || overlapsCentromere);
            boolean endHitsCent = inFirstArm && (hrdChromProbes.endsAfterPCentromere(call) || overlapsCentromere);
            // Since && binds tighter than ||, this is a centromere overlap, or a call that reaches
            // both the innermost left-arm probe and the innermost right-arm probe.
            boolean overlapsOrTouchesCentromere = overlapsCentromere ||
                    hrdChromProbes.endsAfterPCentromere(call) && hrdChromProbes.startsBeforeQCentromere(call);
            // True when the next call follows with no probe between them, including when it starts
            // right after this one ends.
            boolean hitsNextEvent = !isLastInChr && hrdChromProbes.noProbesBetween(call, calls.get(i+1));
            ValuedRegion<Integer> previousEvent = isFirstInChr ? null : calls.get(i-1);
            ValuedRegion<Integer> nextEvent = isLastInChr ? null : calls.get(i+1);

            HrdEventAttributes attributes = new HrdEventAttributes(
                    hitsLeftTelomere, endHitsCent, startHitsCent,
                    hitsRightTelomere,
                    hitsNextEvent,
                    overlapsOrTouchesCentromere,
                    previousEvent, nextEvent
            );
            extractRegionsForCall(call, attributes, chr)
                    .forEach(tblBuilder::add);
        }
        return tblBuilder.extract();
    }

    /**
     * Called once for every chromosome table and once more for the GenomeData header.
     */
    abstract Header createTblHeader();

    abstract Iterable<Tuple> extractRegionsForCall(
            ValuedRegion<Integer> call,
            HrdEventAttributes attributes,
            ChromosomeInfo chr
    );

    /**
     * Per-call facts passed to extractRegionsForCall. previousEvent is null for the first call of
     * a chromosome, and nextEvent is null for the last.
     */
    static class HrdEventAttributes {
        final boolean hitsLeftTelomere;
        final boolean endHitsCent;
        final boolean startHitsCent;
        final boolean hitsRightTelomere;
        final boolean hitsNextEvent;
        final boolean overlapsOrTouchesCentromere;
        @Nullable
        final ValuedRegion<Integer> previousEvent;
        @Nullable
        final ValuedRegion<Integer> nextEvent;

        public HrdEventAttributes(boolean hitsLeftTelomere,
                                  boolean endHitsCent,
                                  boolean startHitsCent,
                                  boolean hitsRightTelomere,
                                  boolean hitsNextEvent,
                                  boolean overlapsOrTouchesCentromere,
                                  @Nullable ValuedRegion<Integer> previousEvent,
                                  @Nullable ValuedRegion<Integer> nextEvent
        ) {
            this.hitsLeftTelomere = hitsLeftTelomere;
            this.endHitsCent = endHitsCent;
            this.startHitsCent = startHitsCent;
            this.hitsRightTelomere = hitsRightTelomere;
            this.hitsNextEvent = hitsNextEvent;
            this.overlapsOrTouchesCentromere = overlapsOrTouchesCentromere;
            this.previousEvent = previousEvent;
            this.nextEvent = nextEvent;
        }
    }
}
