/*
 * Fallback parser that builds an event from one record without knowing its type. POS always gives
 * one breakend, and END, when present, gives a second. Each becomes its own fusion with only the
 * first side set and no direction. A missing CIPOS or CIEND is treated as ConfidenceInterval.ZERO
 * rather than failing. The event ID is reduced to the shared "SMAP" plus number form when the
 * record ID matches the paired breakend pattern.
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
import java.util.regex.Matcher;

import legacy.bd.cgh.model.ChromosomeInfo;

class BnUndefinedFallbackParser extends BnSvStandardVcfContextParser {
    BnUndefinedFallbackParser() {
        super(BngType.UNDEFINED);
    }

    @Override
    List<SvFusion> getSvFusionList(VariantContext vcfContext, ChromosomeInfo chromosome) {
        List<SvFusion> svFusionList = new ArrayList<>();

        int startPos = vcfContext.getStart();
        ConfidenceInterval startCi = vcfContext.hasAttribute("CIPOS")
                ? BnVcfParseUtil.parseConfidence(vcfContext, "CIPOS") : ConfidenceInterval.ZERO;
        // The direction is null and the fusion's second side is null, because nothing here says
        // which side is joined.
        SvBreakEnd firstBnd = createConfidenceRegion(chromosome, startPos, startCi, null);
        svFusionList.add(new SvFusion(firstBnd, null));

        if (vcfContext.hasAttribute("END")) {
            int rawEndPos = BnVcfParseUtil.guardedGetIntVal(vcfContext, "END");
            // The end breakend is placed one past END and then clamped to the chromosome: END 5000
            // gives 5001 unless that exceeds the bounds.
            int endPos = PairedBreakEnds.clampToChromEnds(rawEndPos + 1, chromosome);
            ConfidenceInterval endCi = vcfContext.hasAttribute("CIEND")
                    ? BnVcfParseUtil.parseConfidence(vcfContext, "CIEND") : ConfidenceInterval.ZERO;
            SvBreakEnd secondBnd = createConfidenceRegion(chromosome, endPos, endCi, null);
            svFusionList.add(new SvFusion(secondBnd, null));
        }

        return svFusionList;
    }

    @Override
    String getSvID(VariantContext vcfContext) {
        Matcher idMatcher = BnPairedBreakendParser.BASE_ID_PATTERN.matcher(vcfContext.getID());

        // "bnd_SMAP12_1" becomes "SMAP12"; an ID that does not match is kept unchanged.
        if (idMatcher.matches()) {
            return "SMAP" + idMatcher.group(1);
        } else {
            return vcfContext.getID();
        }
    }
}
