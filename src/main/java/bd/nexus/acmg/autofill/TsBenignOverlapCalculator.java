/*
 * Classifies how a gain event relates to the ClinGen triplosensitivity benign genes and regions on
 * its chromosome. It first gathers every benign section that overlaps the event. If none overlap,
 * the result is NONE. If the event lies inside every section, it checks whether the RefSeq gene
 * content is the same. If every section lies inside the event, it looks for coding genes, then any
 * RefSeq genes, in the event beyond a section. Anything else is OTHER. The containment tests run
 * in that order, so the event-inside case wins when both would hold.
 */
package bd.nexus.acmg.autofill;

import java.util.ArrayList;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ValuedRegionList;

public class TsBenignOverlapCalculator {

    private final ChromosomeRegion eventRegion;

    public TsBenignOverlapCalculator(ChromosomeRegion eventRegion) {
        super();

        this.eventRegion = eventRegion;
    }

    public TsBenignOverlap calculate(
            ValuedRegionList<?> tsBenignGenesChrVrl,
            ValuedRegionList<?> tsBenignRegionsChrVrl,
            ValuedRegionList<?> refSeqGenesChrVrl,
            ValuedRegionList<?> codingGenesChrVrl
    ) {
        // Benign genes and benign regions go into one list; a span present in both tracks is added
        // twice, which does not change the every-section checks.
        TsBenignOverlap overlap;
        // All benign genes and regions that overlap with the event
        ArrayList<ChromosomeRegion> allBenignSections = new ArrayList<>();

        // Gather benign genes' ranges that overlaps with the event
        var benignGenesOverlapping = tsBenignGenesChrVrl.getOverlapping(eventRegion.start(), eventRegion.end());

        for (var benignGene : benignGenesOverlapping) {
            allBenignSections.add(benignGene.getRegion());
        }

        // Gather benign regions' ranges that overlaps with the event
        var benignRegionsOverlapping = tsBenignRegionsChrVrl.getOverlapping(eventRegion.start(), eventRegion.end());

        for (var benignRegion : benignRegionsOverlapping) {
            allBenignSections.add(benignRegion.getRegion());
        }

        // This check must come first, because both containment helpers return true for an empty
        // list.
        if (allBenignSections.isEmpty()) {
            overlap = TsBenignOverlap.NONE;

        } else if (isEventEnclosedByEveryBenign(allBenignSections)) {
            // ENCLOSES, POTENTIAL GAIN
            // It needs to be the same contents

            if (isSameRefSeqGeneContent(allBenignSections, refSeqGenesChrVrl)) {
                // SAME CONTENT
                overlap = TsBenignOverlap.SAME_CONTENT;
            } else {
                // ENCLOSES, POTENTIAL GAIN
                overlap = TsBenignOverlap.ENCLOSES_GAIN;
            }
        } else if (isEveryBenignEnclosedByEvent(allBenignSections)) {
            // EXTRA CODING GENES
            // It either has to have coding genes off the section
            // or everything else but non-coding genes

            if (hasExtraGenes(allBenignSections, codingGenesChrVrl)) {
                // Coding genes are checked first, so an event with both coding and non-coding
                // extras is classified EXTRA_CODING.
                overlap = TsBenignOverlap.EXTRA_CODING;
            } else if (hasExtraGenes(allBenignSections, refSeqGenesChrVrl)) {

                // Reached only when extra genes exist in the RefSeq Genes track but none in the
                // coding track.
                overlap = TsBenignOverlap.EXTRA_NON_CODING;
            } else {
                overlap = TsBenignOverlap.NO_EXTRA_GENES;
            }
        } else {
            // For example, one section hangs over the event's start, or one section encloses the
            // event while another lies inside it.
            overlap = TsBenignOverlap.OTHER;
        }
        return overlap;
    }

    /**
     * Checks if refSeq overlap consistently with each benign region
     */
    private boolean isSameRefSeqGeneContent(
            ArrayList<ChromosomeRegion> allBenignSections,
            ValuedRegionList<?> refSeqGenesOnChromosome
    ) {
        boolean isTheSameGeneContent = true;

        // Compare the overlapping ref seq genes' ranges with relevant benign ranges
        for (var refSeqGene : refSeqGenesOnChromosome) {
            // Every RefSeq gene on the chromosome is checked, not only those near the event, so a
            // gene far from both the event and the sections passes because it overlaps neither.
            ChromosomeRegion refSeqGeneRegion = refSeqGene.getRegion();

            // Whether the event overlaps this gene, which every benign section must match.
            boolean isGainOverlap = eventRegion.overlaps(refSeqGeneRegion);

            isTheSameGeneContent = calculateSameRefSeqGeneContentHelper(allBenignSections, refSeqGeneRegion, isGainOverlap);

            if (!isTheSameGeneContent) {
                break;
            }
        }

        // An empty gene list leaves this true.
        return isTheSameGeneContent;
    }

    private boolean calculateSameRefSeqGeneContentHelper(
            ArrayList<ChromosomeRegion> relevantBenignSections,
            ChromosomeRegion geneRegion,
            boolean isGainOverlap
    ) {
        boolean geneContentEquality = true;

        for (var benignSection : relevantBenignSections) {
            boolean isBenignOverlap = benignSection.overlaps(geneRegion);
            // A mismatch in either direction fails, e.g. a gene that overlaps the event but lies
            // outside one benign section.
            if (isGainOverlap != isBenignOverlap) {
                geneContentEquality = false;
                break;
            }
        }

        return geneContentEquality;
    }

    private boolean isEventEnclosedByEveryBenign(ArrayList<ChromosomeRegion> allBenignSections) {
        // Returns true on an empty list; calculate calls this only when the list is non-empty.
        boolean isEventEnclosedByBenign = true;

        for (var benignSection : allBenignSections) {
            if (!benignSection.contains(eventRegion)) {
                isEventEnclosedByBenign = false;
                break;
            }
        }

        return isEventEnclosedByBenign;
    }

    private boolean isEveryBenignEnclosedByEvent(ArrayList<ChromosomeRegion> allBenignSections) {
        boolean isEveryBenignEnclosed = true;

        for (var benignSection : allBenignSections) {
            if (!eventRegion.contains(benignSection)) {
                isEveryBenignEnclosed = false;
                break;
            }
        }

        return isEveryBenignEnclosed;
    }

    /**
     * Checks for every benign section if the event overlaps genes outside the section
     */
    private boolean hasExtraGenes(
            ArrayList<ChromosomeRegion> allBenign,
            ValuedRegionList<?> geneRegions
    ) {
        // Coordinates are kept as doubles and passed straight to the region list's getOverlapping.
        double gainStart = eventRegion.start();
        double gainEnd = eventRegion.end();

        for (var benignSection : allBenign) {
            double tsBenignStart = benignSection.start();
            double tsBenignEnd = benignSection.end();

            boolean eventOverlapsGenesLeftOfBenign = false;

            // The flank stops one before the section's start, so a gene that only touches the
            // section is not counted. For example, with the event at 100–500 and a section at
            // 200–300, the left flank is 100–199.
            if (gainStart < tsBenignStart) {
                eventOverlapsGenesLeftOfBenign = !geneRegions.getOverlapping(gainStart, tsBenignStart - 1).isEmpty();
            }

            boolean eventOverlapsGenesRightOfBenign = false;

            // The right flank starts one after the section's end; in the same example it is
            // 301–500, and it is skipped when the section reaches the event's end.
            if (tsBenignEnd < gainEnd) {
                eventOverlapsGenesRightOfBenign = !geneRegions.getOverlapping(tsBenignEnd + 1, gainEnd).isEmpty();
            }

            // The first section with a flanking gene decides the result, so false means no section
            // has genes beside it inside the event.
            if (eventOverlapsGenesLeftOfBenign || eventOverlapsGenesRightOfBenign) {
                return true;
            }
        }

        return false;
    }
}
