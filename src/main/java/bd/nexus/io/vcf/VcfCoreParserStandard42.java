/*
 * Turns a VCF input stream, read through htsjdk, into IAEPosition objects one record at a time,
 * each holding its chromosome, start, alt alleles, quality, filters, one sample and one variant
 * per alternate allele. beginPositions opens the stream and builds a PositionsIterator that
 * filters records with the given filter-label operation, converts each accepted record through
 * newPosition, newSample and newVariant, and then hands the position to every registered info
 * parser. Info parsers should be added before beginPositions, because their establishHeader runs
 * only when the iterator is constructed. Records must carry exactly one sample and at least one
 * alternate allele, or a CompletionException is thrown. endPositions may only be called once the
 * iterator is drained, and close releases the stream.
 */
package bd.nexus.io.vcf;

import bd.common.util.StringUtil;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAESample;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.nexus.operations.snv.VcfFilterLabelOperation;

import com.google.gson.ExclusionStrategy;

import htsjdk.samtools.util.CloseableIterator;
import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.variantcontext.VariantContextBuilder;
import htsjdk.variant.vcf.VCFHeader;
import htsjdk.variant.vcf.VCFIterator;
import htsjdk.variant.vcf.VCFIteratorBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import legacy.bd.util.CompletionException;
import legacy.bd.util.FilterIterator;

public class VcfCoreParserStandard42 extends VcfCoreParser
{
    /**
     * The whole base string must be one or more uppercase letters, so "ACGT" and "N" match while
     * "*", lowercase bases or an empty string do not.
     */
    private static final Pattern ALLELE_BASES = Pattern.compile("[A-Z]+");
    /**
     * Splits the comma-separated per-allele values of the genotype EC attribute.
     */
    private static final Pattern COMMA = Pattern.compile(",");

    /**
     * Null until beginPositions runs, which is why close and endPositions check for null before
     * using it.
     */
    private VCFIterator vcfIterator = null;
    private Iterator<IAEPosition> positionsIterator = null;

    /**
     * Passed by reference to the PositionsIterator, and the parsers run in the order they were
     * added.
     */
    private final ArrayList<VcfInfoParser> infoParsers = new ArrayList<>();

    @Override
    public void addInfoParser(VcfInfoParser infoParser)
    {
        this.infoParsers.add(infoParser);
    }

    @Override
    public Iterable<IAEPosition> beginPositions(InputStream inputStream, VcfFilterLabelOperation vcfFilterTagFilter, ExclusionStrategy exclusionStrategy) throws IOException
    {
        // The header is read here, since the PositionsIterator constructor asks this iterator for
        // it on the next line.
        this.vcfIterator = new VCFIteratorBuilder().open(inputStream);
        this.positionsIterator = new PositionsIterator(this.vcfIterator, vcfFilterTagFilter, this.infoParsers);
        return new PositionsIterable();
    }

    /**
     * Throws if any accepted position is still pending, so callers must consume every position
     * before calling this; if beginPositions never ran, it does nothing.
     */
    @Override
    public void endPositions()
    {
        // ensure the semantics are enforced
        if(this.positionsIterator != null && this.positionsIterator.hasNext())
            throw new IllegalStateException("endPositions(): iterator has next position");
    }

    /**
     * Closing the htsjdk iterator also closes the underlying input stream, and nothing happens if
     * beginPositions was never called.
     */
    @Override
    public void close()
    {
        // closes the input stream
        if(this.vcfIterator != null)
            this.vcfIterator.close();
    }

    @Override
    public Iterator<IAEPosition> getIterator()
    {
        // Returns null before beginPositions, and otherwise the same iterator that backs the
        // Iterable from beginPositions.
        return this.positionsIterator;
    }

    @Override
    public void preProcess(int index, IAEPosition position)
    {
        // no pre-processing at this time
    }

    /**
     * Pulls records from the filtered htsjdk iterator and converts each into a position, while
     * keeping a running count for error messages.
     */
    private static class PositionsIterator implements Iterator<IAEPosition>
    {
        final CloseableIterator<VariantContext> vcIterator;
        final ArrayList<VcfInfoParser> infoParsers;
        /**
         * The number of lines in the header's string form, added to the record count to give the
         * line number reported in coordinate errors.
         */
        final int nHeaderLines;

        /**
         * Counts only records returned by next, so records dropped by the prefilter do not advance
         * it.
         */
        private int variantIndex = 0;
        FilterIterator<VariantContext> filteredIterator;

        PositionsIterator(VCFIterator vcIterator, VcfFilterLabelOperation prefilter, ArrayList<VcfInfoParser> supplementaryParsers)
        {
            this.vcIterator = vcIterator;
            this.infoParsers = supplementaryParsers;
            // The filter wraps the raw iterator before the info parsers see the header, and its
            // matches test is the prefilter's acceptFilterLabel result for each record.
            this.filteredIterator = getFilteredIterator(vcIterator, prefilter);

            // establish the headers for the info parsers
            final VCFHeader header = vcIterator.getHeader();
            // Every info parser gets the header before any record is parsed.
            for(VcfInfoParser infoParser : this.infoParsers)
                infoParser.establishHeader(header);

            // determine the number of header lines
            this.nHeaderLines = header.toString().split("\n").length;
        }

        @Override
        public boolean hasNext()
        {
            return filteredIterator.hasNext();
        }

        @Override
        public IAEPosition next()
        {
            // Incremented before use, so the first returned record is numbered 1; with a header
            // string that splits into 30 lines, its reported line is 31.
            this.variantIndex++;
            final VariantContext vc = this.filteredIterator.next();
            final IAEPosition position = newPosition(vc, this.variantIndex + this.nHeaderLines);

            // Info parsers run after the core fields, samples and variants are filled in, so they
            // work on a complete position.
            for(VcfInfoParser infoParser : this.infoParsers)
                infoParser.parse(vc, position);

            return position;
        }

        private FilterIterator<VariantContext> getFilteredIterator(Iterator<VariantContext> base, VcfFilterLabelOperation predicate)
        {
            return new FilterIterator<VariantContext>(base)
            {
                @Override
                protected boolean matches(VariantContext object)
                {
                    return predicate.acceptFilterLabel(object);
                }
            };
        }

        /**
         * Removal of a variant from a VCF file is not supported.
         */
        @Override
        public void remove()
        {
            // The iterator is read-only over a stream, so removal always fails.
            throw new UnsupportedOperationException("Modifying VCF file that is being read is not supported.");
        }
    }

    /**
     * Builds one position from a record and fails with a CompletionException on any structural
     * surprise, such as no alt allele, more or fewer than one sample, a missing, duplicate,
     * symbolic or no-call reference, or a bad variant.
     */
    private static IAEPosition newPosition(VariantContext vc, int lineNumber)
    {
        final IAEPosition position = new IAEPosition();

        // The contig name is normalised through SimpleOrganismInfo before it is stored.
        final String chromName = SimpleOrganismInfo.getCanonicalChromName(vc.getContig());
        position.setChromosome(chromName);
        position.setPosition(vc.getStart());

        final List<Allele> altAlleles = vc.getAlternateAlleles();
        // A record with no alt allele is rejected before anything else is built from it, since the
        // same alt list later drives the sample genotype and the variant loop.
        if(altAlleles.isEmpty())
            throw new CompletionException("Expected at least one alternate allele");
        final ArrayList<String> altAlleleNames = new ArrayList<>(altAlleles.size());
        for(final Allele altAllele : altAlleles)
            altAlleleNames.add(altAllele.getDisplayString());
        position.setAltAlleles(altAlleleNames);

        // Quality is set only when the record has a QUAL value; otherwise it stays unset.
        if(vc.hasLog10PError())
            position.setQuality(vc.getPhredScaledQual());

        final Set<String> filters = vc.getFiltersMaybeNull();
        // The filters are left unset both when the record is unfiltered (null) and when it passes
        // (empty set).
        if(filters != null && !filters.isEmpty())
            position.setFilters(new ArrayList<>(filters));

        final int nSamples = vc.getNSamples();
        // Single-sample files only: a record with 0 or 2 samples throws.
        if(nSamples != 1)
            throw new CompletionException("Expected exactly 1 sample in VCF file: " + nSamples);

        final String sampleName = vc.getSampleNamesOrderedByName().get(0);

        // A sample entry is added only when the single sample has a genotype on this record;
        // otherwise the position has no samples.
        if(vc.hasGenotype(sampleName))
        {
            final IAESample sample = newSample(vc, altAlleles, sampleName);
            final ArrayList<IAESample> samples = new ArrayList<>(1);
            samples.add(sample);
            position.setSamples(samples);
        }

        // find and confirm exactly one reference allele exists
        {
            // Scans all alleles, ref included, so that a second reference allele is caught rather
            // than silently overwritten.
            Allele refAllele = null;
            for(final Allele allele : vc.getAlleles())
            {
                if(allele.isReference())
                {
                    if(refAllele != null)
                    {
                        final String msg = "Expected only one reference allele: " + vc.getContig() + ":" + vc.getStart();
                        throw new CompletionException(msg);
                    }
                    refAllele = allele;
                }
            }

            if(refAllele == null)
                throw new CompletionException("Expected each position to have reference allele");

            if(refAllele.isSymbolic())
                throw new CompletionException("Unexpected symbolic reference allele.");

            if(refAllele.isNoCall())
                throw new CompletionException("Unexpected no-call reference allele.");

            // establish the variants
            // create a variant for every alternate allele
            final ArrayList<IAEVariant> variants = new ArrayList<>(altAlleles.size());
            for(final Allele altAllele : altAlleles)
            {
                // The flag is true only for multi-allelic records, which tells newVariant to
                // classify each alt against the ref on its own.
                final IAEVariant variant = newVariant(vc, refAllele, altAllele, altAlleles.size() > 1, lineNumber);
                variants.add(variant);
            }

            position.setVariants(variants);
        }

        return position;
    }

    /**
     * Builds the sample's genotype string, total depth, allele depths and variant frequency from
     * the single genotype.
     */
    private static IAESample newSample(VariantContext vc, List<Allele> altAlleles, String sampleName)
    {
        final IAESample sample = new IAESample();

        final Genotype genotype = vc.getGenotype(sampleName);

        // establish the genotype string
        {
            // Each called allele becomes its index among the record's alleles, with ref as 0, so a
            // het call on ref A and alt C gives "0/1", and a phased call of the two alts gives
            // "1|2".
            final ArrayList<String> alleleIndexes = new ArrayList<>(altAlleles.size() + 1);
            for(final Allele allele : genotype.getAlleles())
                alleleIndexes.add(Integer.toString(vc.getAlleleIndex(allele)));
            sample.setGenotype(
                StringUtil.separate(
                    alleleIndexes,
                    genotype.isPhased() ? "|" : "/"));
        }

        // establish total-depth

        if(genotype.hasDP())
        {
            // FORMAT/DP takes priority, and the INFO-level DP is used only when the genotype has
            // none.
            final int dp = genotype.getDP();
            sample.setTotalDepth(dp);
        }
        else if(vc.hasAttribute("DP"))
        {
            // some VCF files have only the "DP" field at the variant-info level
            // we thus use "DP" attribute as the alternative to "FORMAT/DP" when it's absent

            final int dp = (int) vc.getAttributeAsDouble("DP", -1.0);
            // The value -1 is the default for a missing or unreadable DP, so it leaves depth
            // unset; the cast truncates any fraction, for example 12.7 becomes 12.
            if(dp != -1)
                sample.setTotalDepth(dp);
        }

        // establish allele-depth

        ArrayList<Integer> alleleDepths = null;
        // FORMAT/AD is preferred, and EC is tried only when AD is absent; if neither yields
        // depths, no depths and no frequency are set.
        if(genotype.hasAD())
        {
            final int[] ad = genotype.getAD();
            alleleDepths = new ArrayList<>(ad.length);
            for(final int alleleDepth : ad)
                alleleDepths.add(alleleDepth);
        }
        else if(genotype.hasExtendedAttribute("EC"))
        {
            // some VCF files have "EC" field rather than "FORMAT/AD" field
            alleleDepths = inferAlleleDepthsFromEc(genotype, altAlleles.size());
        }

        // copy allele-depths to sample and compute variant frequency

        if(alleleDepths != null)
        {
            sample.setAlleleDepths(alleleDepths);

            if(!alleleDepths.isEmpty())
            {
                // compute the variant frequency ourselves

                int alleleCount = 0;
                // Index 0 is the reference depth, so the loop sums only the alt depths; for AD
                // 10,5,3 the alt count is 8 and the total is 18, giving a frequency of about
                // 0.444.
                for(int i = 1; i < alleleDepths.size(); i++)
                    alleleCount += alleleDepths.get(i);

                final int totalAlleleCount = alleleCount + alleleDepths.get(0);

                // Guards against dividing by zero when every depth is 0, in which case the
                // frequency stays unset.
                if(totalAlleleCount > 0)
                {
                    final double variantFreq = (double)alleleCount / (double)totalAlleleCount;
                    sample.setVariantFreq(variantFreq);
                }
            }
        }

        return sample;
    }

    /**
     * Infers allele-depth values from EC for a genotype. The information from the genotype EC is
     * equivalent with FORMAT/AD, except the reference allele may be missing. In that case it is computed
     * from genotype-total-depth (FORMAT/DP) - sum(allelic-depth-values).
     *
     * @param genotype genotype of the sample
     * @param nAltAlleles number of alt alleles
     * @return allele depths if inferred; returns null if unable to infer
     */
    private static ArrayList<Integer> inferAlleleDepthsFromEc(Genotype genotype, int nAltAlleles)
    {
        ArrayList<Integer> alleleDepths = null;

        final Object rawEcValue = genotype.getExtendedAttribute("EC");
        // A missing EC, or one that is not a single String, yields null.
        if(rawEcValue != null && rawEcValue instanceof String)
        {
            final String[] ecStringValues = COMMA.split((String)rawEcValue);
            alleleDepths = new ArrayList<>(ecStringValues.length);
            for(final String ecStringValue : ecStringValues)
            {
                try
                {
                    alleleDepths.add(Integer.valueOf(ecStringValue));
                }
                catch(NumberFormatException nfe)
                {
                    // A non-integer entry aborts the whole record rather than skipping that
                    // allele.
                    throw new CompletionException("Unable to parse EC value as integer for allele-depth (" + ecStringValue + ")");
                }
            }

            // With 2 alts, EC "5,3" and DP 20, the depths become [12, 5, 3]; with EC "5,3" but no
            // DP, the next branch finds a size other than 3 and returns null.
            if(alleleDepths.size() == nAltAlleles && genotype.hasDP())
            {
                // the reference allele depth is omitted;
                // deduce it from total-dp - sum(alt-depth)
                int totalAltAlleleDepth = 0;
                for(int alleleDepth : alleleDepths)
                    totalAltAlleleDepth += alleleDepth;
                alleleDepths.add(0, genotype.getDP() - totalAltAlleleDepth);
            }
            else if(alleleDepths.size() != nAltAlleles + 1)
            {
                // we must count for all the alleles
                alleleDepths = null;
            }
        }

        return alleleDepths;
    }

    /**
     * Builds one variant for a ref/alt pair, and for non-symbolic alleles trims the shared leading
     * base and adjusts the start accordingly.
     */
    private static IAEVariant newVariant(VariantContext vc, Allele refAllele, Allele altAllele, boolean needAlleleSubContext, int lineNumber)
    {
        // A no-call alt allele throws.
        if(altAllele.isNoCall())
            throw new CompletionException("No-call allele variants are not yet supported");

        String refBases = refAllele.getBaseString();
        String altBases = altAllele.getBaseString();
        int start = vc.getStart();
        int end = vc.getEnd();

        final IAEVariant variant = new IAEVariant();
        if(altAllele.isSymbolic())
        {
            // convert SVType string to our internal format
            final String svType = altAllele.toString().replaceAll("[^a-zA-Z: ]", "").toUpperCase();
            final String variantType;
            switch(svType)
            {
                case "DEL":
                    variantType = SeqVarConstants.DELETION();
                    break;
                case "INS":
                    variantType = SeqVarConstants.INSERTION();
                    break;
                case "DUP":
                    variantType = SeqVarConstants.DUPLICATION();
                    break;
                case "INV":
                    variantType = SeqVarConstants.INVERSION();
                    break;
                case "CNV":
                    variantType = SeqVarConstants.COPY_NUMBER_VARIATION();
                    break;
                case "BND":
                case "TRA":
                    variantType = SeqVarConstants.TRANSLOCATION_BREAKEND();
                    // A breakend is a single point, so its end is forced to equal its start
                    // whatever END the record gave.
                    end = start;
                    break;
                case "DUP:TANDEM":
                    variantType = SeqVarConstants.TANDEM_DUPLICATION();
                    break;
                case "DEL:ME":
                    variantType = SeqVarConstants.MOBILE_ELEMENT_DELETION();
                    break;
                case "INS:ME":
                    variantType = SeqVarConstants.MOBILE_ELEMENT_INSERTION();
                    break;
                default:
                    variantType = SeqVarConstants.UNKNOWN();
                    break;
            }

            // Validate coordinates of SV types.
            if(!isVariantCoordinatesValid(svType.equals("INS"), start, end))
                throw new CompletionException("Invalid start/end at line " + lineNumber);

            variant.setVariantType(variantType);
            variant.setBegin(start);
            variant.setEnd(end);
            variant.setRefAllele(refBases);
            // symbolic alleles are stored with an empty alt allele
            variant.setAltAllele("");
        }
        else
        {
            // the VC for the individual pair of ref/alt
            final VariantContext vcType;

            // For multi-allelic records a context holding just this ref and alt is built, so a
            // record A to C,AT classifies C as SNV and AT as insertion instead of taking the mixed
            // type of the whole record.
            if(needAlleleSubContext)
                vcType = new VariantContextBuilder(vc).alleles(Arrays.asList(refAllele, altAllele)).make();
            else
                vcType = vc;

            final String variantType;
            if(vcType.isSNP())
                variantType = SeqVarConstants.SNV();
            else if(vcType.isMNP())
                variantType = SeqVarConstants.MNV();
            else if(vcType.isSimpleDeletion())
                variantType = SeqVarConstants.DELETION();
            else if(vcType.isSimpleInsertion())
                variantType = SeqVarConstants.INSERTION();
            else
                variantType = SeqVarConstants.INDEL();

            if(!ALLELE_BASES.matcher(refBases).matches())
                throw new CompletionException("Unexpected ref allele bases (" + refBases + ")");

            if(!ALLELE_BASES.matcher(altBases).matches())
                throw new CompletionException("Unexpected alt allele bases (" + altBases + ")");

            final int refLen = refBases.length();
            final int altLen = altBases.length();
            if(refLen == 0)
                throw new CompletionException("empty ref-allele: " + vc.getContig() + ":" + vc.getStart());

            if(altLen == 0)
                throw new CompletionException("empty alt-allele: " + vc.getContig() + ":" + vc.getStart());

            // The reference must span exactly start to end, so start 100 with ref ACG requires an
            // end of 102.
            if(end - start + 1 != refLen)
                throw new CompletionException("Ref start end mismatch (" + refBases + ", " + start + ", " + end + ")");

            if(variantType.equals(SeqVarConstants.SNV()))
            {
                if(refLen != 1 || altLen != 1)
                    throw new IllegalStateException("SNV: unexpected ref-len/alt-len (" + refLen + "/" + altLen + ")");
            }
            else if(variantType.equals(SeqVarConstants.MNV()))
            {
                if(refLen == 1 || refLen != altLen)
                    throw new IllegalStateException("MNV: unexpected ref-len/alt-len (" + refLen + "/" + altLen + ")");

                // A shared first base is dropped, so AC to AT at 100 becomes C to T at 101 while
                // the end stays 101.
                if(refLen > 1 && altLen > 1 && refBases.charAt(0) == altBases.charAt(0))
                {
                    refBases = refBases.substring(1);
                    altBases = altBases.substring(1);
                    start++;
                }
            }
            else if(variantType.equals(SeqVarConstants.INSERTION()))
            {
                // A simple insertion must be one anchor base followed by a longer alt; anything
                // else is treated as an internal inconsistency.
                if(refLen != 1 || altLen <= 1)
                {
                    // it is possible to have unequal length but not an insertion:
                    //   ref chr1:136207512-136207513 ACT A
                    //   var chr1:136207512-136207512 AC
                    throw new IllegalStateException("insertion: unexpected ref-len/alt-len (" + refLen + "/" + altLen + ")");
                }

                if(refBases.charAt(0) != altBases.charAt(0))
                    throw new IllegalStateException("insertion: unexpected first base mismatch (" + refBases + "/" + altBases + ")");

                // The anchor base is removed and the ref is written as "-", so A to ATG at 100
                // becomes "-" to "TG" with begin 101 and end 100, one past the end.
                refBases = "-";
                altBases = altBases.substring(1);
                start++;
            }
            else if(variantType.equals(SeqVarConstants.DELETION()))
            {
                if(altLen != 1 || refLen <= 1)
                    throw new IllegalStateException("deletion: unexpected ref-len/alt-len (" + refLen + "/" + altLen + ")");

                if(refBases.charAt(0) != altBases.charAt(0))
                    throw new IllegalStateException("deletion: unexpected first base mismatch (" + refBases + "/" + altBases + ")");

                // ACG to A at 100 becomes "CG" to "-" with begin 101 and end 102, so the span
                // covers exactly the deleted bases.
                refBases = refBases.substring(1);
                altBases = "-";
                start++;
            }
            else
            {
                if(refLen == altLen)
                {
                    // indel must have different length of ref & alt
                    throw new IllegalStateException("indel: unexpected ref-len/alt-len (" + refLen + "/" + altLen + ")");
                }

                // A complex change such as ACG to AT at 100 becomes CG to T at 101 with the end
                // unchanged at 102.
                if(refLen > 1 && altLen > 1 && refBases.charAt(0) == altBases.charAt(0))
                {
                    refBases = refBases.substring(1);
                    altBases = altBases.substring(1);
                    start++;
                }
            }

            // Validate coordinates of insertion types separately, as the begin of an insertion lies after its end
            if(!isVariantCoordinatesValid(variantType.equals(SeqVarConstants.INSERTION()), start, end))
                throw new CompletionException("Invalid start/end at line " + lineNumber);

            // Begin and end are stored after trimming, so they describe only the changed bases and
            // not the VCF anchor base.
            variant.setVariantType(variantType);
            variant.setBegin(start);
            variant.setEnd(end);
            variant.setRefAllele(refBases);
            variant.setAltAllele(altBases);
        }
        return variant;
    }
}
