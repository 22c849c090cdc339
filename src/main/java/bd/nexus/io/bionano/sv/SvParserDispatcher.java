/*
 * Chooses a parser for each VCF record from its BNGTYPE. The type is read and checked against the
 * record's structural variant type, then looked up in a fixed table. Unpaired inversions are not
 * in the table and go to one of two parsers, depending on whether the record has END. Any type
 * still unmatched gets the fallback parser. Parser instances are created once per dispatcher and
 * reused for every record.
 */
package bd.nexus.io.bionano.sv;

import static bd.nexus.io.bionano.BngType.*;

import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.util.BnVcfParseUtil;
import bd.nexus.io.sv.SvEvent;

import htsjdk.variant.variantcontext.VariantContext;

import java.util.EnumMap;
import java.util.Optional;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.util.CompletionException;

/**
 * A stateful class that knows how to pair up BNG variant classes with the appropriate parsing routines.
 */
class SvParserDispatcher {

    /**
     * The same instance is also the table's entry for UNDEFINED.
     */
    private final BnUndefinedFallbackParser fallbackParser = new BnUndefinedFallbackParser();
    private final BnPairedBreakendParser unpairedInvParser = 
        new BnPairedBreakendParser(UNPAIRED_INVERSION);
    private final BnUnpairedInvNoDirParser legacyUnpairedInvParser = new BnUnpairedInvNoDirParser();
    
    /**
     * Instance fields initialise in textual order, so fallbackParser is already set when this map
     * is built; moving this line above it would store null for UNDEFINED.
     */
    private final EnumMap<BngType, BnSvVcfContextParser> simpleParsersLut = makeSimpleParserMap();
    
    BnSvVcfContextParser getParser(VariantContext vcfContext) {
        
        final BngType bngType = getBionanoSvTypes(vcfContext);
        BnSvVcfContextParser result = simpleParsersLut.get(bngType);
        
        // A null lookup means the type has no table entry; only UNPAIRED_INVERSION is resolved by
        // the secondary dispatch.
        if (result == null) result = secondaryParserDispatch(bngType, vcfContext);
        if (result == null) result = fallbackParser;
        
        return result;
    }
    
    void validate() {
        
        for (BnSvVcfContextParser parser : simpleParsersLut.values()) {
            parser.validate();
        }
        
        // The unpaired inversion parser is outside the table, so it is validated separately.
        unpairedInvParser.validate();
    }
    
    private EnumMap<BngType, BnSvVcfContextParser> makeSimpleParserMap() {
        
        // GAIN and LOSS share this parser, which returns an empty result instead of an event.
        final BnSvVcfContextParser bypassParser = new PassThruSvParser();
        
        final EnumMap<BngType, BnSvVcfContextParser> result = new EnumMap<>(BngType.class);
        result.put(UNDEFINED, fallbackParser);
        result.put(INTRACHR_FUSION, new BnPairedBreakendParser(INTRACHR_FUSION));
        result.put(INTERCHR_TRANSLOCATION, new BnPairedBreakendParser(INTERCHR_TRANSLOCATION));
        result.put(INVERTED_DUPLICATION, new BnInvertedDupParser());
        result.put(PAIRED_INVERSION, new BnPairedInvParser());
        result.put(DELETION, new BnDeletionParser());
        result.put(INSERTION, new BnInsertionParser());
        result.put(TANDEM_DUPLICATION, new BnDupParser());
        result.put(GAIN, bypassParser);
        result.put(LOSS, bypassParser);
        
        return result;
    }
    
    private BngType getBionanoSvTypes(VariantContext vcfContext) {
        
        final BngType result = BnVcfParseUtil.guardedGetBngType(vcfContext);
        ensureExpectedSvType(result, vcfContext);
        return result;
    }

    private void ensureExpectedSvType(BngType bngType, VariantContext vcfContext) {
        
        // UNDEFINED skips the check, so its records reach the fallback parser whatever their SV
        // type.
        if (bngType == UNDEFINED) return;
        
        // A record whose SVTYPE is not among the expected htsjdk types throws before any parser is
        // chosen.
        if (!bngType.getExpectedHtsType().contains(vcfContext.getStructuralVariantType())) {
            throw new CompletionException("BNGTYPE=" + bngType.name() + " expected " + 
                bngType.getExpectedHtsType() + " but got " + vcfContext.getStructuralVariantType() + ".");
        }
    }

    private BnSvVcfContextParser secondaryParserDispatch(BngType bngType, VariantContext vcfContext) {
        
        // With END present the record is the form without directions; without END, the
        // paired-breakend parser handles it.
        if (UNPAIRED_INVERSION == bngType) return vcfContext.hasAttribute("END") ? 
                legacyUnpairedInvParser : unpairedInvParser;
        
        return null;
    }
    
    private static class PassThruSvParser extends BnSvVcfContextParser {

        /**
         * Returning empty means GAIN and LOSS records produce no event.
         */
        @Override
        Optional<SvEvent> parseVcfContext(VariantContext vcfContext, ChromosomeInfo chromosome) {
            return Optional.empty();
        }
    }
}
