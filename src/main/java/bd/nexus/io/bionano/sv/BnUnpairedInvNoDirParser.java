/*
 * Builds one fusion for an unpaired inversion record from its start position and END attribute,
 * widening each end by its own confidence interval, and rejects any record whose inherited SV
 * length is not zero.
 */
package bd.nexus.io.bionano.sv;

import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.util.BnVcfParseUtil;
import bd.nexus.io.bionano.util.ConfidenceInterval;
import bd.nexus.io.sv.SvBreakEnd;
import bd.nexus.io.sv.SvFusion;

import htsjdk.variant.variantcontext.VariantContext;

import java.util.Collections;
import java.util.List;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.util.CompletionException;

/**
 * Handles the non-standard form of INV where the unpaired inversion break end is specified in the POS column and the 
 * END attribute.
 */
class BnUnpairedInvNoDirParser extends BnSvStandardVcfContextParser {
    
    BnUnpairedInvNoDirParser() {
        super(BngType.UNPAIRED_INVERSION);
    }

    @Override
    List<SvFusion> getSvFusionList(VariantContext vcfContext, ChromosomeInfo chromosome) {
        final int firstBreakEndPos = vcfContext.getStart();
        // The second break end comes from the END attribute, not from an alt allele, so a record
        // without END never reaches this parser through the dispatcher.
        final int secondBreakEndPos = BnVcfParseUtil.guardedGetIntVal(vcfContext, "END");
        final ConfidenceInterval firstBreakEndCi = BnVcfParseUtil.parseConfidence(vcfContext, "CIPOS");
        final ConfidenceInterval secondBreakEndCi = BnVcfParseUtil.parseConfidence(vcfContext, "CIEND");
        
        // The null direction reflects that this form of record carries no bracket notation; POS
        // pairs with CIPOS and END pairs with CIEND.
        final SvBreakEnd firstFusionFirstBnd = createConfidenceRegion(chromosome, firstBreakEndPos, 
            firstBreakEndCi, null);
        final SvBreakEnd firstFusionSecondBnd = createConfidenceRegion(chromosome, secondBreakEndPos, 
            secondBreakEndCi, null);
        
        return Collections.singletonList(new SvFusion(firstFusionFirstBnd, firstFusionSecondBnd));
    }

    @Override
    int getSvLen(VariantContext vcfContext) {
        final int svLen = super.getSvLen(vcfContext);
        // An unpaired inversion names two points rather than a span, so any non-zero length from
        // the base class is treated as a malformed record and throws.
        if (svLen != 0) throw new CompletionException("Expected sv len of 0 for unpaired inversion.");
        return svLen;
    }
}
