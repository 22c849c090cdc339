/*
 * Turns a tandem duplication VCF record into one SvFusion whose first break end faces left and
 * whose second faces right, the opposite orientation to the deletion parser. CIPOS sets the
 * confidence interval of the first break end and CIEND that of the second.
 */
package bd.nexus.io.bionano.sv;

import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.util.BnVcfParseUtil;
import bd.nexus.io.bionano.util.ConfidenceInterval;
import bd.nexus.io.sv.SvBreakEnd;
import bd.nexus.io.sv.SvFusion;

import htsjdk.variant.variantcontext.VariantContext;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.model.ChromosomeInfo;

class BnDupParser extends BnSvStandardVcfContextParser {

    BnDupParser() {
        super(BngType.TANDEM_DUPLICATION);
    }

    @Override
    List<SvFusion> getSvFusionList(VariantContext vcfContext, ChromosomeInfo chromosome) {
        // The start position is shifted by one and clamped; END is used unshifted and clamped.
        int firstPos = PairedBreakEnds.clampToChromEnds(vcfContext.getStart() + 1, chromosome);
        int secondPos = PairedBreakEnds.clampToChromEnds(BnVcfParseUtil.guardedGetIntVal(vcfContext, "END"), chromosome);
        ConfidenceInterval startCi = BnVcfParseUtil.parseConfidence(vcfContext, "CIPOS");
        ConfidenceInterval endCi = BnVcfParseUtil.parseConfidence(vcfContext, "CIEND");

        // For example, start 1000 and END 5000 become break ends at 1001 facing left and 5000
        // facing right, as long as both lie inside the chromosome so that clamping changes
        // nothing.
        SvBreakEnd firstBnd = createConfidenceRegion(chromosome, firstPos, startCi, SvBreakEnd.Direction.LEFT);
        SvBreakEnd secondBnd = createConfidenceRegion(chromosome, secondPos, endCi, SvBreakEnd.Direction.RIGHT);

        List<SvFusion> svFusionList = new ArrayList<>(1);
        svFusionList.add(new SvFusion(firstBnd, secondBnd));

        return svFusionList;
    }
}
