/*
 * Turns a deletion VCF record into one SvFusion. It joins a right-facing break end at the record
 * start to a left-facing break end just past END, and widens each by its CIPOS or CIEND confidence
 * interval.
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

class BnDeletionParser extends BnSvStandardVcfContextParser {

    BnDeletionParser() {
        super(BngType.DELETION);
    }

    @Override
    List<SvFusion> getSvFusionList(VariantContext vcfContext, ChromosomeInfo chromosome) {
        int startPos = vcfContext.getStart();
        int rawEndPos = BnVcfParseUtil.guardedGetIntVal(vcfContext, "END");
        // The second break end sits on the first base after END, e.g. END 5000 gives 5001, clamped
        // to the chromosome ends. The start position is used as read, without clamping.
        int endPos = PairedBreakEnds.clampToChromEnds(rawEndPos + 1, chromosome);
        ConfidenceInterval startCi = BnVcfParseUtil.parseConfidence(vcfContext, "CIPOS");
        ConfidenceInterval endCi = BnVcfParseUtil.parseConfidence(vcfContext, "CIEND");

        SvBreakEnd firstBnd = createConfidenceRegion(chromosome, startPos, startCi, SvBreakEnd.Direction.RIGHT);
        SvBreakEnd secondBnd = createConfidenceRegion(chromosome, endPos, endCi, SvBreakEnd.Direction.LEFT);

        List<SvFusion> svFusionList = new ArrayList<>(1);
        svFusionList.add(new SvFusion(firstBnd, secondBnd));

        return svFusionList;
    }
}
