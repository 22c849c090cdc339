/*
 * Decides whether the sample's phenotypes are specific to at least one haploinsufficient gene that
 * the event overlaps. This holds when any such gene has a SAP score strictly below the threshold.
 */
package bd.nexus.acmg.autofill;

import bd.nexus.hpo.sap.SapProvider;

import java.util.Optional;
import java.util.Set;

/**
 * The sample's phenotypes need to be specific for their genes that the event overlaps.
 * <br/>
 * SAP scores lower than 10^−8 are considered specific
 */
public class SapScoreSpecificCalculator {

    /**
     * This is 1e-8, and because the test is a strict less-than, a score of exactly 1e-8 does not
     * count as specific.
     */
    private static final double SAP_THRESHOLD = 0.00000001;

    private final SapProvider samplePhenotypes;

    public SapScoreSpecificCalculator(SapProvider samplePhenotypes) {
        this.samplePhenotypes = samplePhenotypes;
    }

    public boolean calculate(Set<HiGeneOverlap> hiGeneOverlaps) {
        // With no sample phenotypes the answer is false, whatever genes are passed in.
        if (samplePhenotypes.getPhenotypes().isEmpty()) {
            return false;
        }

        boolean isSapScoreSpecific = false;

        for (var hiGeneOverlap : hiGeneOverlaps) {
            String hiGeneName = hiGeneOverlap.getGeneName();
            // A gene with no SAP score is skipped, so an empty set, or one where no gene has a
            // score, gives false.
            Optional<Double> pValueOpt = samplePhenotypes.getSapScore(hiGeneName);

            if (pValueOpt.isPresent()) {
                double sapScore = pValueOpt.get();

                if (sapScore < SAP_THRESHOLD) {
                    isSapScoreSpecific = true;
                    // One gene below the threshold is enough, so the loop stops at the first
                    // match.
                    break;
                }
            }
        }

        return isSapScoreSpecific;
    }
}
