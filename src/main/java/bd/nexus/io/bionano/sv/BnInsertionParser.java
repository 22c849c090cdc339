/*
 * Turns an insertion VCF record into two single-ended SvFusions, each with no partner. One is a
 * right-facing break end at the start and the other a left-facing break end just past END.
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

class BnInsertionParser extends BnSvStandardVcfContextParser {

    BnInsertionParser() {
        super(BngType.INSERTION);
    }

    @Override
    List<SvFusion> getSvFusionList(VariantContext vcfContext, ChromosomeInfo chromosome) {
        int startPos = vcfContext.getStart();
        int rawEndPos = BnVcfParseUtil.guardedGetIntVal(vcfContext, "END");
        int endPos = PairedBreakEnds.clampToChromEnds(rawEndPos + 1, chromosome);
        ConfidenceInterval startCi = BnVcfParseUtil.parseConfidence(vcfContext, "CIPOS");
        // The record's CIEND is never read. The end break end gets a new interval built from the
        // minus and plus values of CIPOS.
        ConfidenceInterval endCi = new ConfidenceInterval(startCi.getMinus(), startCi.getPlus());

        SvBreakEnd firstBnd = createConfidenceRegion(chromosome, startPos, startCi, SvBreakEnd.Direction.RIGHT);
        SvBreakEnd secondBnd = createConfidenceRegion(chromosome, endPos, endCi, SvBreakEnd.Direction.LEFT);

        // Each break end becomes its own fusion with a null second end, rather than the two being
        // joined into one fusion.
        List<SvFusion> svFusionList = new ArrayList<>(2);
        svFusionList.add(new SvFusion(firstBnd, null));
        svFusionList.add(new SvFusion(secondBnd, null));

        return svFusionList;
    }
}
