/*
 * Turns an inverted duplication VCF record into two SvFusions built from PairedBreakEnds placed at
 * the start and at END. Break end positions come from the left or right member of those pairs.
 * CIPOS applies to break ends derived from the start and CIEND to those derived from END.
 */
package bd.nexus.io.bionano.sv;

import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.util.BnVcfParseUtil;
import bd.nexus.io.bionano.util.ConfidenceInterval;
import bd.nexus.io.sv.SvBreakEnd;
import bd.nexus.io.sv.SvFusion;

import htsjdk.variant.variantcontext.VariantContext;

import java.util.Arrays;
import java.util.List;

import legacy.bd.cgh.model.ChromosomeInfo;

class BnInvertedDupParser extends BnSvStandardVcfContextParser {

    BnInvertedDupParser() {
        super(BngType.INVERTED_DUPLICATION);
    }

    @Override
    List<SvFusion> getSvFusionList(VariantContext vcfContext, ChromosomeInfo chromosome) {
        // Each pair is clamped to the chromosome ends before its members are read below.
        PairedBreakEnds startBndPair = PairedBreakEnds.fromLeftBndPos(vcfContext.getStart())
                .clampToChromEnds(chromosome);
        PairedBreakEnds endBndPair = PairedBreakEnds.fromLeftBndPos(BnVcfParseUtil.guardedGetIntVal(vcfContext, "END"))
                .clampToChromEnds(chromosome);
        ConfidenceInterval startCi = BnVcfParseUtil.parseConfidence(vcfContext, "CIPOS");
        ConfidenceInterval endCi = BnVcfParseUtil.parseConfidence(vcfContext, "CIEND");

        SvBreakEnd firstFusionFirstBnd = createConfidenceRegion(chromosome, endBndPair.getLeftBndPos(), endCi, SvBreakEnd.Direction.RIGHT);
        SvBreakEnd firstFusionSecondBnd = createConfidenceRegion(chromosome, endBndPair.getLeftBndPos(), endCi, SvBreakEnd.Direction.RIGHT);
        // The second fusion links the right member of the start pair to the right member of the
        // END pair, with both break ends facing left.
        SvBreakEnd secondFusionFirstBnd = createConfidenceRegion(chromosome, startBndPair.getRightBndPos(), startCi, SvBreakEnd.Direction.LEFT);
        SvBreakEnd secondFusionSecondBnd = createConfidenceRegion(chromosome, endBndPair.getRightBndPos(), endCi, SvBreakEnd.Direction.LEFT);

        return Arrays.asList(
                new SvFusion(firstFusionFirstBnd, firstFusionSecondBnd),
                new SvFusion(secondFusionFirstBnd, secondFusionSecondBnd));
    }
}
