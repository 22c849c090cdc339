/*
 * Picks and builds parsers that copy annotation data from a VCF's INFO field into position
 * records, and supplies shared helpers that match an ALT allele to a stored variant and find or
 * add a transcript on it. The Type enum tests a file header against each supported annotation
 * format in a fixed order and returns the first that accepts it, or NONE; its newParser then
 * creates the matching concrete parser. Subclasses implement the three abstract operations:
 * reporting reserved INFO IDs, reading the header, and parsing one record into an IAEPosition. The
 * package-private static helpers getVariant and getOrCreateTranscript are available to subclasses
 * in this package; getOrCreateTranscript changes the variant it is given.
 */
package bd.nexus.io.vcf;

import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAETranscript;
import bd.dbentities.io.iae.gson.IAETranscripts;
import bd.dbentities.io.iae.gson.IAEVariant;

import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFFileReader;
import htsjdk.variant.vcf.VCFHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import legacy.bd.util.CompletionException;

public abstract class VcfInfoParser {

    /**
     * Transcript IDs that start with this prefix are stored in the Ensembl list; every other ID
     * goes into the RefSeq list.
     */
    private static final String ENSEMBL_TRANSCRIPT_PREFIX = "ENS";

    /**
     * Each constant pairs a header test with a factory for its parser, and its description doubles
     * as the toString text.
     */
    public static enum Type {
        
        /**
         * NONE accepts any header but its newParser returns null, so code using bestParserFor's
         * result must handle a null parser.
         */
        NONE("No supplementary parsing") {
            @Override
            boolean canParse(final VCFHeader header) { return true; }
            @Override
            public VcfInfoParser newParser() { return null; }
        },
        VEP86("Ensembl Variant Effect Predictor (VEP) v86") {
            @Override
            boolean canParse(final VCFHeader header) { return VcfInfoParserEnsemblVep86.canParse(header); }
            @Override
            public VcfInfoParser newParser() { return new VcfInfoParserEnsemblVep86(); }
        },
        VEP87("Ensembl Variant Effect Predictor (VEP) v87") {
            @Override
            boolean canParse(final VCFHeader header) { return VcfInfoParserEnsemblVep87.canParse(header); }
            @Override
            public VcfInfoParser newParser() { return new VcfInfoParserEnsemblVep87(); }
        },
        VEP90("Ensembl Variant Effect Predictor (VEP) v90") {
            @Override
            boolean canParse(final VCFHeader header) { return VcfInfoParserEnsemblVep90.canParse(header); }
            @Override
            public VcfInfoParser newParser() { return new VcfInfoParserEnsemblVep90(); }
        },
        SNPEFF_ANN("snpEff newer \'ANN\' format") {
            @Override
            boolean canParse(final VCFHeader header) { return VcfInfoParserSnpEffAnn.canParse(header); }
            @Override
            public VcfInfoParser newParser() { return new VcfInfoParserSnpEffAnn(); }
        },
        SNPEFF_EFF("snpEff older \'EFF\' format") {
            @Override
            boolean canParse(final VCFHeader header) { return VcfInfoParserSnpEffEff.canParse(header); }
            @Override
            public VcfInfoParser newParser() { return new VcfInfoParserSnpEffEff(); }
        };
        
        private final String description;
        
        private Type(final String description) {
            this.description = description;
        }
        
        abstract boolean canParse(final VCFHeader header);
        
        public abstract VcfInfoParser newParser();
        
        /**
         * Opens the file without requiring an index (the false argument), reads only its header,
         * and closes the reader through try-with-resources even if the header check throws.
         */
        public static Type bestParserFor(final File vcfFile) {
            try (final VCFFileReader reader = new VCFFileReader(vcfFile, false)) {
                final VCFHeader header = reader.getFileHeader();
                return bestParserFor(header);
            }
        }
        
        public static Type bestParserFor(final VCFHeader header) {
            
            Type bestParser = NONE;
            
            // The first format whose canParse accepts the header wins, so if a header passes more
            // than one test, the earlier entry is chosen. NONE is not in the array; it is only the
            // fallback when no test passes.
            for (final Type parser : new Type[] { VEP86, VEP87, VEP90, SNPEFF_ANN, SNPEFF_EFF }) {
                if (parser.canParse(header)) {
                    bestParser = parser;
                    break;
                }
            }
            
            return bestParser;
        }
        
        @Override
        public String toString() {
            return description;
        }
        
    }
    
    public abstract Collection<String> getReservedIDs();
    
    public abstract void establishHeader(VCFHeader header);
    
    public abstract void parse(VariantContext context, IAEPosition position);
    
    
    
    /**
     * Produces text of the form "prefix: chrom:pos:allele=>untrimmed (isQueryTrimmed=...):
     * available=[type:ref:alt:begin-end ...]"; the "=>untrimmed" part appears only when
     * untrimmedAllele is non-null, and each variant at the position is listed so a failed match
     * can be diagnosed.
     */
    private static String makeErrorMessageForGetVariant(final String messagePrefix, final IAEPosition position, final String allele, final String untrimmedAllele, final boolean isQueryTrimmed) {
        final StringBuilder sb = new StringBuilder();
        sb.append(messagePrefix);
        sb.append(": ");
        sb.append(position.getChromosome());
        sb.append(':');
        sb.append(position.getPosition());
        sb.append(':');
        sb.append(allele);
        if (untrimmedAllele != null) {
            sb.append("=>");
            sb.append(untrimmedAllele);
        }
        sb.append(" (isQueryTrimmed=");
        sb.append(isQueryTrimmed);
        sb.append("): available=[");
        for (final IAEVariant var : position.getVariants()) {
            sb.append(var.getVariantType());
            sb.append(':');
            sb.append(var.getRefAllele());
            sb.append(':');
            sb.append(var.getAltAllele());
            sb.append(':');
            sb.append(var.getBegin());
            sb.append('-');
            sb.append(var.getEnd());
            sb.append(' ');
        }
        sb.append("]");
        return sb.toString();
    }
    
    /**
     * Returns the one variant at the position whose ALT matches queryAllele. It throws
     * CompletionException when no variant or more than one variant matches, and
     * IllegalStateException when the stored variants are inconsistent with single-base padding.
     */
    static IAEVariant getVariant(final IAEPosition position, final String queryAllele, final boolean isQueryTrimmed) {
        
        IAEVariant variant = null;
        
        if (isQueryTrimmed) {
            
            // With a trimmed query, the ALT strings are compared as stored, and a second match is
            // reported as a duplicate.
            for (final IAEVariant v : position.getVariants()) {
                if (queryAllele.equals(v.getAltAllele())) {
                    if (variant != null) {
                        final String msg = makeErrorMessageForGetVariant("INFO parser: duplicate ALT allele", position, queryAllele, null, true);
                        throw new CompletionException(msg);
                    }
                    variant = v;
                }
            }
            
        } else {
        
            final int nominalPosition = position.getPosition();
        
            // Shared leading REF base of the untrimmed variants at the nominal position
            String allelePrefix = null;
            
            // A variant whose begin equals the nominal position was stored untrimmed, so the first
            // base of its REF is the padding base the VCF line used; all such variants must agree
            // on that base.
            for (final IAEVariant v : position.getVariants()) {
                if (v.getBegin().intValue() == nominalPosition) {
                    if (allelePrefix == null) {
                        allelePrefix = v.getRefAllele().substring(0, 1);
                    } else {
                        if (!allelePrefix.equals(v.getRefAllele().substring(0, 1))) {
                            final String msg = makeErrorMessageForGetVariant("INFO parser: REF prefix mismatch", position, queryAllele, null, false);
                            throw new IllegalStateException(msg);
                        }
                    }
                }
            }
                    
            // If every variant was trimmed, the padding base is taken from the query itself, e.g.
            // a query of "AG" gives "A".
            if (allelePrefix == null) allelePrefix = queryAllele.substring(0, 1);
                    
            String untrimmedAllele;
            
            for (final IAEVariant v : position.getVariants()) {
                        
                // The shift of a variant's begin from the nominal position is the number of
                // leading bases removed; only 0 or 1 is accepted, anything else is rejected below.
                final int nBasesTrimmed = v.getBegin().intValue()  - nominalPosition;
                        
                // Rebuild the ALT allele as it appears in the VCF before trimming
                if (nBasesTrimmed == 0) {
                    untrimmedAllele = v.getAltAllele();
                } else if (nBasesTrimmed == 1) {
                    final String trimmedAllele = v.getAltAllele();
                    // A trimmed ALT of "-" is treated as empty, so only the padding base is left.
                    // Example: nominal position 100, padding "A", a variant beginning at 101 with
                    // ALT "-" rebuilds to "A", and one with ALT "G" rebuilds to "AG".
                    if (trimmedAllele.equals("-")) {
                        untrimmedAllele = allelePrefix;
                    } else {
                        untrimmedAllele = allelePrefix + trimmedAllele;
                    }
                } else {
                    final String msg = makeErrorMessageForGetVariant("INFO parser: nBasesTrimmed=" + nBasesTrimmed, position, queryAllele, null, false);
                    throw new IllegalStateException(msg);
                }
                        
                // Each variant is checked, not just the first match, so that a second variant
                // rebuilding to the same ALT is caught as a duplicate.
                if (queryAllele.equals(untrimmedAllele)) {
                    if (variant != null) {
                        final String msg = makeErrorMessageForGetVariant("INFO parser: duplicate ALT allele", position, queryAllele, untrimmedAllele, false);
                        throw new CompletionException(msg);
                    }
                    variant = v;
                }
            }
        }
        
        // Reached in both modes when nothing matched; isQueryTrimmed is passed on so the message
        // shows which comparison was used.
        if (variant == null) {
            final String msg = makeErrorMessageForGetVariant("INFO parser: ALT allele not found", position, queryAllele, null, isQueryTrimmed);
            throw new CompletionException(msg);
        }
        
        return variant;
    }
    
    /**
     * Creates the transcripts container and the needed list on first use, then returns the entry
     * with the same ID or appends a new one holding only that ID. Repeated calls with one ID
     * therefore return the same object, and each list keeps at most one entry per ID. The search
     * is a linear scan.
     */
    static IAETranscript getOrCreateTranscript(final IAEVariant variant, final String transcriptID) {
        
        if (!variant.hasTranscripts()) variant.setTranscripts(new IAETranscripts());
        final IAETranscripts transcripts = variant.getTranscripts();
        
        IAETranscript transcript = null;
        
        // Ensembl and RefSeq transcripts are kept in separate lists, so an ID is looked up only in
        // the list its prefix selects.
        if (transcriptID.startsWith(ENSEMBL_TRANSCRIPT_PREFIX)) {
            
            if (!transcripts.hasEnsembl()) transcripts.setEnsembl(new ArrayList<>());
            final List<IAETranscript> ensemblTranscripts = transcripts.getEnsembl();
            
            for (final IAETranscript ensemblTranscript : ensemblTranscripts) {
                if (ensemblTranscript.getTranscript().equals(transcriptID)) {
                    transcript = ensemblTranscript;
                    break;
                }
            }
            
            if (transcript == null) {
                transcript = new IAETranscript();
                transcript.setTranscript(transcriptID);
                ensemblTranscripts.add(transcript);
            }

        } else {
            
            // The RefSeq branch uses the same lazy-create, search, then append steps as the
            // Ensembl branch, on the other list.
            if (!transcripts.hasRefSeq()) transcripts.setRefSeq(new ArrayList<>());
            final List<IAETranscript> refSeqTranscripts = transcripts.getRefSeq();
            
            for (final IAETranscript refSeqTranscript : refSeqTranscripts) {
                if (refSeqTranscript.getTranscript().equals(transcriptID)) {
                    transcript = refSeqTranscript;
                    break;
                }
            }
            
            if (transcript == null) {
                transcript = new IAETranscript();
                transcript.setTranscript(transcriptID);
                refSeqTranscripts.add(transcript);
            }
        }
        
        return transcript;
    }
}
