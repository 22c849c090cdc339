/*
 * Reads one sample's VCF stream, turning GAIN and LOSS records into copy-number segments and
 * called events while also feeding every record to an AohAccumulator; both kinds of result go into
 * one SampleDataBuilder. For each CN record the chromosome is resolved through ChromLookup, and
 * the copy-number fraction is stored as a segment and thresholded by OgmSegmentCaller using the
 * sample's gender. Non-zero calls also carry start and end confidence regions and filter tags.
 * Results are nested Tuples of the form ((start, end), value).
 */
package bd.nexus.io.bionano.cn;

import bd.collections.tbl.Tuple;
import bd.collections.tbl.Tuple$;
import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.util.BnVcfParseUtil;
import bd.nexus.io.bionano.util.ConfidenceInterval;
import bd.nexus.process.ogm.OgmSegmentCaller;

import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFIterator;
import htsjdk.variant.vcf.VCFIteratorBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

import lombok.Value;

public class BnCnVcfParser {

    private final OgmSegmentCaller caller;
    private final OrganismInfo organism;
    private final Gender sampleGender;
    private final ChromLookup chromLookup;

    public BnCnVcfParser(OgmSegmentCaller caller, OrganismInfo organism, Gender gender) {
        this.caller = caller;
        this.organism = organism;
        this.sampleGender = gender;
        // Created once per parser, so counts of unrecognized chromosomes build up over every
        // parseSample call on this instance.
        this.chromLookup = new ChromLookup(organism);
    }


    public ParsedBnCnSample parseSample(InputStream vcfStream) {
        SampleDataBuilder sampleDataBuilder = new SampleDataBuilder();
        var aohAccumulator = new AohAccumulator(sampleDataBuilder, chromLookup, organism);
        // The iterator is closed by try-with-resources, and any IOException is rethrown as an
        // unchecked CompletionException.
        try (VCFIterator vcfIterator = new VCFIteratorBuilder().open(vcfStream)) {
            while (vcfIterator.hasNext()) {
                VariantContext vcfContext = vcfIterator.next();
                // Both consumers see each record in file order, which AohAccumulator relies on to
                // detect runs.
                vcfToCn(vcfContext).ifPresent(sampleDataBuilder::addCn);
                aohAccumulator.visit(vcfContext);
            }
            // Must follow the loop so that the last pending AOH run is committed.
            aohAccumulator.finish();
        } catch (IOException ex) {
            throw new CompletionException("Unable to read VCF file.");
        }
        chromLookup.logUnrecognizedChroms();
        return sampleDataBuilder.extract();
    }

    private Optional<ParsedVcfLine> vcfToCn(VariantContext vcfContext) {
        BngType eventType = BnVcfParseUtil.guardedGetBngType(vcfContext);
        // Every other type, UNDEFINED included, contributes only through the AOH accumulator.
        if(eventType == BngType.GAIN || eventType == BngType.LOSS) {
            return parseVcfLine(vcfContext);
        }
        return Optional.empty();
    }

    private double parseCnfValue(VariantContext vcfContext) {
        return BnVcfParseUtil.guardedGetCnFraction(vcfContext);
    }

    private Optional<ParsedVcfLine> parseVcfLine(VariantContext vcfContext) {
        String rawChr = vcfContext.getContig();
        return chromLookup.findChromosome(rawChr).map(chr -> parseVcfLine(vcfContext, chr));
    }

    private ParsedVcfLine parseVcfLine(VariantContext vcfContext, ChromosomeInfo chromosome) {
        // The start is POS + 1, while the end is the END attribute as given; for example, POS 1000
        // and END 5000 give the region (1001, 5000).
        int start = vcfContext.getStart() + 1;
        int end = BnVcfParseUtil.guardedGetIntVal(vcfContext, "END");
        ConfidenceInterval ciStart = BnVcfParseUtil.parseConfidence(vcfContext, "CIPOS");
        ConfidenceInterval ciEnd = BnVcfParseUtil.parseConfidence(vcfContext, "CIEND");
        // Throws if either breakend lies outside the chromosome bounds, which aborts the whole
        // parse.
        Tuple ciStartTup = createConfidenceRegion(chromosome, start, ciStart);
        Tuple ciEndTup = createConfidenceRegion(chromosome, end, ciEnd);
        Tuple eventReg = packRegionTuple(start, end);
        // numeric value C_N
        double segmentVal = parseCnfValue(vcfContext);
        Tuple segmentTuple = packToTuple(eventReg, segmentVal);
        // Zero means no call, so only the raw segment is kept and eventOrNull stays null.
        int thresholdedEvent = threshold(segmentVal, chromosome.name, start, end);
        if(thresholdedEvent != 0) {
            Tuple eventTuple = packToTuple(eventReg, thresholdedEvent);
            Set<String> tagSet = BnVcfParseUtil.getFilterTags(vcfContext);
            // Tags are joined with ";" in the set's iteration order; for example, {a, b} becomes
            // "a;b".
            Tuple filterTuple = packToTuple(eventReg, String.join(";", tagSet));
            ParsedEvent pEvent = new ParsedEvent(eventTuple, ciStartTup, ciEndTup, filterTuple);
            return new ParsedVcfLine(chromosome.name, segmentTuple, pEvent);
        }
        return new ParsedVcfLine(chromosome.name, segmentTuple, null);
    }

    private int threshold(double segment, String chr, int start, int end) {
        // The region is built from the canonical chromosome name returned by ChromLookup, not from
        // the raw contig.
        ChromosomeRegion reg = new ChromosomeRegion(organism, organism.getChromosomeIndex(chr), start, end);
        return caller.call(segment, reg, sampleGender, organism);
    }

    /**
     * For example, pos 1000 with a minus value of -20 and a plus value of 30 gives (980, 1030),
     * clamped to the chromosome's minStart and maxEnd.
     */
    private Tuple createConfidenceRegion(ChromosomeInfo chromosome, int pos, ConfidenceInterval ci) {
        if (pos >= chromosome.minStart && pos <= chromosome.maxEnd) {
            int start = Math.max(pos + ci.getMinus(), chromosome.minStart);
            int end = Math.min(pos + ci.getPlus(), chromosome.maxEnd);
            return packRegionTuple(start, end);
        } else {
            String msg = "Breakend position (" + pos + ") not within theoretical chromosome bounds for " + chromosome.name;
            throw new CompletionException(msg);
        }
    }


    @Value
    static class ParsedVcfLine {

        String chr;
        Tuple segment;
        ParsedEvent eventOrNull;
    }

    @Value
    static class ParsedEvent {
        Tuple event;
        Tuple startConfidence;
        Tuple endConfidence;
        Tuple filterValue;
    }

    /**
     * Builds the nested shape (start, end) from two singletons, which packToTuple then pairs with
     * a value.
     */
    static Tuple packRegionTuple(int start, int end) {
        Tuple startTuple = Tuple$.MODULE$.singleton(start);
        Tuple endTuple = Tuple$.MODULE$.singleton(end);
        return Tuple$.MODULE$.compound(startTuple, endTuple);
    }

    static <T> Tuple packToTuple(Tuple regionTuple, T value) {
        Tuple valueTuple = Tuple$.MODULE$.singleton(value);
        return Tuple$.MODULE$.compound(regionTuple, valueTuple);
    }
}
