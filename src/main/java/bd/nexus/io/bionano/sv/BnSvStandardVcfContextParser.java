/*
 * Base for parsers that turn each VCF record straight into one SvEvent, with no buffering.
 * parseVcfContext reads SV type, quality, filters, genotype, VAF and percent BNG through the
 * shared helpers. Subclasses supply the breakends through getSvFusionList and may override getSvID
 * and getSvLen. The fallback parser normalises IDs, and the inversion parser checks the length.
 * bngType is fixed by each subclass constructor and stored in every event's info.
 */
package bd.nexus.io.bionano.sv;

import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.util.BnVcfParseUtil;
import bd.nexus.io.sv.SvEvent;
import bd.nexus.io.sv.SvFusion;

import htsjdk.variant.variantcontext.VariantContext;

import java.util.List;
import java.util.Optional;

import legacy.bd.cgh.model.ChromosomeInfo;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
abstract class BnSvStandardVcfContextParser extends BnSvVcfContextParser {
    private final BngType bngType;

    @Override
    Optional<SvEvent> parseVcfContext(VariantContext vcfContext, ChromosomeInfo chromosome) {
        String sampleName = BnVcfParseUtil.guardedGetSampleName(vcfContext);
        SvEvent sv = new SvEvent(vcfContext.getStructuralVariantType(),
                getSvLen(vcfContext),
                vcfContext.getPhredScaledQual(),
                BnVcfParseUtil.getFilterTags(vcfContext),
                BnVcfParseUtil.getSvGenotypeInfo(vcfContext, sampleName),
                BnVcfParseUtil.getVaf(vcfContext),
                getSvFusionList(vcfContext, chromosome),
                new BnSvInfo(getSvID(vcfContext),
                        bngType, BnVcfParseUtil.getPcntBng(vcfContext), BnVcfParseUtil.getSelfMoleculeCount(vcfContext))
        );

        // Always present, because each record stands on its own.
        return Optional.of(sv);
    }

    /**
     * By default the record's raw VCF ID becomes the event ID.
     */
    String getSvID(VariantContext vcfContext) {
        return vcfContext.getID();
    }

    int getSvLen(VariantContext vcfContext) {
        // SVLEN is required by default; subclasses may add checks on top of it.
        return BnVcfParseUtil.guardedGetIntVal(vcfContext, SVLEN);
    }

    abstract List<SvFusion> getSvFusionList(VariantContext vcfContext, ChromosomeInfo chromosome);
}
