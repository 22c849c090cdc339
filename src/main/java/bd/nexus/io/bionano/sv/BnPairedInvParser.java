/*
 * Builds a paired inversion from one VCF record as two fusions on the same chromosome. It follows
 * the standard parser's path and supplies the breakends and length check. POS and END are each
 * turned into a left and a right position by PairedBreakEnds, clamped to the chromosome. One
 * fusion joins the two left positions facing right, the other joins the two right positions facing
 * left. CIPOS widens the start-side breakends and CIEND the end-side ones.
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
import legacy.bd.util.CompletionException;

class BnPairedInvParser extends BnSvStandardVcfContextParser {
    BnPairedInvParser() {
        super(BngType.PAIRED_INVERSION);
    }

    @Override
    List<SvFusion> getSvFusionList(VariantContext vcfContext, ChromosomeInfo chromosome) {
        PairedBreakEnds startBndPair =
                PairedBreakEnds.fromLeftBndPos(vcfContext.getStart()).clampToChromEnds(chromosome);

        // END is required here; the guarded getter handles a missing value.
        PairedBreakEnds endBndPair = PairedBreakEnds.fromLeftBndPos(BnVcfParseUtil.guardedGetIntVal(vcfContext, "END"))
                .clampToChromEnds(chromosome);

        ConfidenceInterval startCi = BnVcfParseUtil.parseConfidence(vcfContext, "CIPOS");
        ConfidenceInterval endCi = BnVcfParseUtil.parseConfidence(vcfContext, "CIEND");

        SvBreakEnd firstFusionFirstBnd = createConfidenceRegion(chromosome, startBndPair.getLeftBndPos(), startCi,
                SvBreakEnd.Direction.RIGHT);

        SvBreakEnd firstFusionSecondBnd = createConfidenceRegion(chromosome, endBndPair.getLeftBndPos(), endCi,
                SvBreakEnd.Direction.RIGHT);

        SvBreakEnd secondFusionFirstBnd = createConfidenceRegion(chromosome, startBndPair.getRightBndPos(), startCi,
                SvBreakEnd.Direction.LEFT);

        SvBreakEnd secondFusionSecondBnd = createConfidenceRegion(chromosome, endBndPair.getRightBndPos(), endCi,
                SvBreakEnd.Direction.LEFT);

        return Arrays.asList(
                new SvFusion(firstFusionFirstBnd, firstFusionSecondBnd),
                new SvFusion(secondFusionFirstBnd, secondFusionSecondBnd)
        );
    }

    @Override
    int getSvLen(VariantContext vcfContext) {
        int svLen = super.getSvLen(vcfContext);

        // SVLEN must be exactly 0 for this type; any other value aborts parsing instead of
        // producing an event.
        if (svLen != 0) throw new CompletionException("Expected sv len of 0 for paired inversion.");

        return svLen;
    }
}
