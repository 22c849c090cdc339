/*
 * Turns two VCF breakend records that name each other as mates into one SvEvent with a single
 * fusion. parseVcfContext keeps the first record of a pair in contextsById, keyed by its own ID.
 * When a record arrives whose mate is already waiting, it removes that record and passes both to
 * parsePairedVcfContext. That method checks that IDs, VAF, quality, percent BNG, molecule count
 * and ALT coordinates agree across the two, then builds the breakends. All pairing state lives in
 * this instance, so both records of a pair must reach the same parser. validate must run after the
 * last record; it fails if any record is still waiting for its mate.
 */
package bd.nexus.io.bionano.sv;

import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.util.BnVcfParseUtil;
import bd.nexus.io.bionano.util.ConfidenceInterval;
import bd.nexus.io.sv.SvBreakEnd;
import bd.nexus.io.sv.SvEvent;
import bd.nexus.io.sv.SvFusion;
import bd.nexus.io.sv.SvGenotypeInfo;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.VariantContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.util.CompletionException;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

class BnPairedBreakendParser extends BnSvVcfContextParser {
    /**
     * An optional "bnd_" prefix, then "SMAP" and digits, then an optional "_1" or "_2" suffix;
     * group 1 is the digits, so "bnd_SMAP12_2" yields "12". BnUndefinedFallbackParser reuses this
     * pattern.
     */
    static final Pattern BASE_ID_PATTERN = Pattern.compile("(?:bnd_)?SMAP(\\d+)(?:_[12])?");

    @Getter
    @AllArgsConstructor
    @ToString
    @EqualsAndHashCode
    private static final class ChromVariant {
        /**
         * Keeps the chromosome resolved when the first record was read, so the pair can be built
         * without looking it up again.
         */
        private final VariantContext vcfContext;
        private final ChromosomeInfo chromosome;
    }

    private final BngType bngType;
    /**
     * Holds only records still waiting for their mate, keyed by their own ID; an entry is removed
     * as soon as its mate arrives.
     */
    private final Map<String, ChromVariant> contextsById;

    BnPairedBreakendParser(BngType bngType) {
        this.contextsById = new HashMap<>();
        this.bngType = bngType;
    }

    @Override
    Optional<SvEvent> parseVcfContext(VariantContext vcfContext, ChromosomeInfo chromosome) {
        String id = vcfContext.getID();
        String mateId = BnVcfParseUtil.guardedGetMateId(vcfContext);


        // The first breakend of a pair is held until its mate is read
        if (!contextsById.containsKey(mateId)) {
            // put returns the earlier entry, so a non-null result means a second unpaired record
            // with the same ID.
            if (contextsById.put(id, new ChromVariant(vcfContext, chromosome)) != null) {
                throw new CompletionException("Duplicate ID in VCF line (" + id + ")");
            }

            return Optional.empty();
        }

        // Removing the entry leaves the map holding only unmatched records, which is what validate
        // reports.
        ChromVariant paired = contextsById.remove(mateId);
        // The current (second) record goes first; the buffered one becomes the "paired" side.
        return parsePairedVcfContext(vcfContext, chromosome, paired.getVcfContext(), paired.getChromosome());
    }

    private Optional<SvEvent> parsePairedVcfContext(VariantContext vcfContext, ChromosomeInfo chromosome,
                                                    VariantContext pairedVcfContext, ChromosomeInfo pairedChromosome) {
        String id = vcfContext.getID();
        String pairedId = BnVcfParseUtil.guardedGetMateId(vcfContext);

        String pairedMateId = BnVcfParseUtil.guardedGetMateId(pairedVcfContext);

        // The lookup only proved the current record names the buffered one; this checks the
        // reverse, that the buffered record's mate ID is the current ID.
        verifyMatchingMateIds(id, pairedMateId);

        // Both orders give the same ID because the smaller number wins: IDs with numbers 12 and 13
        // give "SMAP12".
        String baseId = parseBaseIdFromPaired(id, pairedId);

        // SVLEN, sample, genotype and filter tags come from the current record only and are not
        // compared with the mate.
        int svLen = BnVcfParseUtil.guardedGetIntVal(vcfContext, SVLEN);

        String sampleName = BnVcfParseUtil.guardedGetSampleName(vcfContext);

        SvGenotypeInfo genotypeInfo = BnVcfParseUtil.getSvGenotypeInfo(vcfContext, sampleName);

        double vaf = BnVcfParseUtil.getVaf(vcfContext);
        verifyMatchingDoubleValue(vaf, BnVcfParseUtil.getVaf(pairedVcfContext), vcfContext.getID(), pairedVcfContext.getID(), "vaf");

        double quality = vcfContext.getPhredScaledQual();
        verifyMatchingDoubleValue(quality, pairedVcfContext.getPhredScaledQual(), vcfContext.getID(), pairedVcfContext.getID(),
                "quality score");

        double pcntBng = BnVcfParseUtil.getPcntBng(vcfContext);
        verifyMatchingDoubleValue(pcntBng, BnVcfParseUtil.getPcntBng(pairedVcfContext), vcfContext.getID(), pairedVcfContext.getID(),
                "percent bng");

        Integer molCount = BnVcfParseUtil.getSelfMoleculeCount(vcfContext);
        verifyMatchingIntegerValue(molCount, BnVcfParseUtil.getSelfMoleculeCount(pairedVcfContext), vcfContext.getID(),
                pairedVcfContext.getID(), "self molecules count");


        Set<String> filterTags = BnVcfParseUtil.getFilterTags(vcfContext);


        int pairedPos = pairedVcfContext.getStart();
        int pos = vcfContext.getStart();

        SvAltAllele pairedAltAllele = SvAltAllele.parse(getSingleAlt(pairedVcfContext).toString());
        SvAltAllele altAllele = SvAltAllele.parse(getSingleAlt(vcfContext).toString());

        ConfidenceInterval pairedCi = BnVcfParseUtil.parseConfidence(pairedVcfContext, "CIPOS");
        ConfidenceInterval ci = BnVcfParseUtil.parseConfidence(vcfContext, "CIPOS");

        // Each ALT must point at the other record: the buffered ALT must name the current
        // chromosome and start, with a paired direction equal to the current ALT's direction. The
        // next call checks the same in reverse.
        verifyMatchingAlleleElems(pairedAltAllele, chromosome.name, pos, altAllele.getDirection());

        verifyMatchingAlleleElems(altAllele, pairedChromosome.name, pairedPos, pairedAltAllele.getDirection());

        // The buffered record's breakend comes first in the fusion. createConfidenceRegion throws
        // if either position is outside the chromosome bounds.
        SvBreakEnd pairedBnd = createConfidenceRegion(pairedChromosome, pairedPos, pairedCi, pairedAltAllele.getDirection());
        SvBreakEnd bnd = createConfidenceRegion(chromosome, pos, ci, altAllele.getDirection());


        List<SvFusion> svFusionList = Collections.singletonList(new SvFusion(pairedBnd, bnd));
        // The info carries the shared base ID rather than either record's own ID, so the pair
        // reports one identifier.
        BnSvInfo rawInfo = new BnSvInfo(baseId, bngType, pcntBng, molCount);

        return Optional.of(
                new SvEvent(vcfContext.getStructuralVariantType(), svLen, quality, filterTags, genotypeInfo, vaf, svFusionList, rawInfo)
        );
    }

    private String parseBaseIdFromPaired(String id, String pairedId) {
        Matcher matcher = BASE_ID_PATTERN.matcher(id);
        Matcher pairedMatcher = BASE_ID_PATTERN.matcher(pairedId);

        if (!matcher.matches()) throw new CompletionException("Unrecognized paired id format: " + id);
        if (!pairedMatcher.matches()) throw new CompletionException("Unrecognized paired id format: " + pairedId);

        // A digit run too large for an int makes parseInt throw NumberFormatException, not
        // CompletionException.
        int idVal = Integer.parseInt(matcher.group(1));
        int pairedIdVal = Integer.parseInt(pairedMatcher.group(1));

        return "SMAP" + Math.min(idVal, pairedIdVal);
    }

    private void verifyMatchingMateIds(String id, String pairedMateId) {
        if (!pairedMateId.equals(id))
            throw new CompletionException("Mismatched mate IDs for paired contexts: " + id + ", " + pairedMateId);
    }

    private void verifyMatchingDoubleValue(double val, double pairedVal, String id, String pairedId, String name) {
        // NaN never equals itself in Java, so two NaNs are accepted explicitly; NaN against a
        // number still counts as a mismatch.
        if ((Double.isNaN(val) && Double.isNaN(pairedVal)) || val == pairedVal) return;
        throw new CompletionException("Mismatched " + name + " for paired contexts: " + id + ", " + pairedId);
    }

    private void verifyMatchingIntegerValue(Integer val, Integer pairedVal, String id, String pairedId, String name) {
        // Objects.equals treats two nulls as a match and null against a value as a mismatch.
        if (!Objects.equals(val, pairedVal))
            throw new CompletionException("Mismatched " + name + " for paired contexts: " + id + ", " + pairedId);
    }

    private Allele getSingleAlt(VariantContext context) {
        List<Allele> alts = context.getAlternateAlleles();

        // Zero or several ALT alleles are rejected, since a breakend needs exactly one partner.
        if (alts.size() != 1) {
            String msg = context.getID() + ": expected exactly one ALT allele (" + alts.size() + ")";
            throw new CompletionException(msg);
        }

        return alts.get(0);
    }

    private void verifyMatchingAlleleElems(SvAltAllele svAltAllele, String chr, int pos, SvBreakEnd.Direction direction) {
        if (!svAltAllele.getPairedChr().equals(chr))
            throw new CompletionException("Chromosome " + chr + " is not consistent with " + svAltAllele.getFullText());

        if (svAltAllele.getPairedPos() != pos)
            throw new CompletionException("Position " + pos + " is not consistent with " + svAltAllele.getFullText());

        if (svAltAllele.getPairedDirection() != direction)
            throw new CompletionException(
                    "Direction " + direction.bracket + " is not consistent with " + svAltAllele.getFullText());
    }

    @Override
    void validate() {
        // Lists every record whose mate never appeared.
        if (!contextsById.isEmpty())
            throw new CompletionException("Missing paired breakends for: " + String.join(",", contextsById.keySet()));
    }
}
