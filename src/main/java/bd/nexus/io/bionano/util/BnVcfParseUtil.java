/*
 * Reads typed values out of one htsjdk VariantContext record for the Bionano import path, turning
 * absent or malformed fields into CompletionException messages that cite the record's
 * contig:position or ID. INFO-level values such as the end, the confidence intervals, the type
 * label and the mate id come from the record's attributes. Per-sample values such as the
 * copy-number fraction, VAF and allele-origin key come from the extended attributes of the first
 * genotype. Genotype allele counts and FILTER tags are normalised here before other code uses
 * them. Every method is static and keeps no state between calls.
 */
package bd.nexus.io.bionano.util;

import bd.common.util.StringUtil;
import bd.nexus.VcfFilterTag;
import bd.nexus.io.bionano.BngType;
import bd.nexus.io.sv.SvGenotypeInfo;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.GenotypesContext;
import htsjdk.variant.variantcontext.VariantContext;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import legacy.bd.util.CompletionException;

import org.jetbrains.annotations.Nullable;

public class BnVcfParseUtil {

    private static final String BNGTYPE = "BNGTYPE";

    public static final String SMAP = "SMAP";

    public static final String END = "END";

    public static final String CI_START = "CIPOS";
    public static final String CI_END = "CIEND";

    private static final String CNF = "CNF";

    private static final String MATE_ID = "MATEID";

    private static final String VAF = "VAF"; //can be missing for multisample variants.

    private static final String ABK = "ABK";

    private static final String PCNT_BNG = "PCNTBNG";

    private static final String MOL_COUNT = "SELFMOLCNT";

    /**
     * Sentinel passed as the htsjdk default so a fallback can be detected; a stored value equal to
     * Integer.MIN_VALUE looks the same and is rejected too.
     */
    private static final int UNDEFINED_INT = Integer.MIN_VALUE;

    /**
     * Requires the INFO key to exist; otherwise it throws with the record's contig:position.
     */
    public static Integer guardedGetIntVal(VariantContext vcfContext, String key) {
        String chr = vcfContext.getContig();
        int pos = vcfContext.getStart();

        if (!vcfContext.hasAttribute(key)) {
            throw new CompletionException("Vcf line for " + chr + ":" + pos + "does not have info field " + key + ".");
        }

        // A value that resolves to the default comes back as the sentinel and is reported as
        // unrecognized. A non-numeric string surfaces as the exception htsjdk throws.
        int result = vcfContext.getAttributeAsInt(key, UNDEFINED_INT);

        if (result == UNDEFINED_INT) {
            throw new CompletionException("Unrecognized value at " + chr + ":" + pos
                    + " (" + vcfContext.getAttribute(key) + ")");
        }

        return result;
    }

    /**
     * Reads a two-number interval such as CIPOS or CIEND and returns it ordered low to high, with
     * the low end as minus and the high end as plus. For example, CIPOS=5,-10 gives the list [5,
     * -10]; because 5 > -10 the ends are swapped, which yields ConfidenceInterval(-10, 5).
     */
    public static ConfidenceInterval parseConfidence(VariantContext variantContext, String ciKey) {

        if (!variantContext.hasAttribute(ciKey)) {
            throw new CompletionException("Could not find confidence interval: " + ciKey);
        }

        List<Integer> ciList;
        try {
            // htsjdk throws NumberFormatException for a non-numeric entry, and that exception is
            // rewrapped below with the raw attribute text.
            ciList = variantContext.getAttributeAsIntList(ciKey, Integer.MIN_VALUE);
        } catch (NumberFormatException e) {
            String msg = "Unexpected non-numerical confidence interval at "
                    + variantContext.getContig() + ":" + variantContext.getStart() + " (" + variantContext.getAttributeAsString(ciKey, "\"\")");
            throw new CompletionException(msg);
        }
        // Exactly two entries are required, and neither may have fallen back to the sentinel
        // default.
        if (ciList.size() != 2 || ciList.stream().anyMatch(i -> (i == UNDEFINED_INT))) {
            throw new CompletionException("Unrecognized confidence interval at "
                    + variantContext.getContig() + ":" + variantContext.getStart() + " (" + variantContext.getAttribute(ciKey) + ")");
        }
        int ciLo = ciList.get(0);
        int ciHi = ciList.get(1);
        // Swapping lets the caller depend on minus <= plus whatever order the file used.
        if (ciLo > ciHi) {
            int tmp = ciLo;
            ciLo = ciHi;
            ciHi = tmp;
        }

        return new ConfidenceInterval(ciLo, ciHi);
    }

    /**
     * Only the first element of the BNGTYPE list is used; it is mapped to a BngType through its
     * VCF label.
     */
    public static BngType guardedGetBngType(VariantContext vcfContext) {

        if (!vcfContext.hasAttribute(BNGTYPE)) {
            throw new CompletionException("BNGTYPE not found in VCF line INFO: "
                    + vcfContext.getID() + " @ " + vcfContext.getContig() + ":" + vcfContext.getStart());
        }
        List<String> bionanoSvTypeString = vcfContext.getAttributeAsStringList(BNGTYPE, "");

        return BngType.lookupVcfLabel(bionanoSvTypeString.get(0));
    }

    public static String guardedGetMateId(VariantContext vcfContext) {
        if (!vcfContext.hasAttribute(MATE_ID)) {
            throw new CompletionException("MATEID not found in VCF line INFO: " + vcfContext.getContig() + ":" + vcfContext.getStart());
        }
        List<String> mateIds = vcfContext.getAttributeAsStringList(MATE_ID, "");
        // Exactly one id must be given.
        if (mateIds.size() != 1) {
            throw new CompletionException("Expected one mate id: " + vcfContext.getContig() + ":" + vcfContext.getStart());
        }
        return mateIds.get(0);
    }

    /**
     * The record must carry exactly one sample. The second check makes sure that the name set
     * agrees with that count before its only element is returned.
     */
    public static String guardedGetSampleName(VariantContext vcfContext) {
        int nSamples = vcfContext.getNSamples();
        if (nSamples != 1) {
            String msg = "Expected exactly 1 sample (" + nSamples + "): " + vcfContext.getID();
            throw new CompletionException(msg);
        }

        Set<String> sampleNames = vcfContext.getSampleNames();
        if (sampleNames.size() != nSamples) {
            String msg = "Expected exactly 1 sample name (" + sampleNames.size() + "): " + vcfContext.getID();
            throw new CompletionException(msg);
        }

        return sampleNames.iterator().next();
    }

    /**
     * An absent PCNTBNG reads as 0 rather than throwing.
     */
    public static double getPcntBng(VariantContext vcfContext) {
        return vcfContext.getAttributeAsDouble(PCNT_BNG, 0);
    }

    public static @Nullable
    Integer getSelfMoleculeCount(VariantContext vcfContext) {

        // -1 marks an absent attribute, so a stored value of -1 also comes back as null.
        int v = vcfContext.getAttributeAsInt(MOL_COUNT, -1);

        if (v != -1) return v;

        // no molecule count
        return null;
    }

    /**
     * CNF is required: a missing genotype, a missing attribute or a NaN result each throw.
     */
    public static double guardedGetCnFraction(VariantContext vcfContext) {
        return guardedGetGenotypeVal(vcfContext, CNF);
    }

    /**
     * VAF is optional and comes back as NaN when there are no genotypes or the attribute is
     * absent.
     */
    public static double getVaf(VariantContext vcfContext) {
        return getGenotypeValOrNaN(vcfContext, VAF);
    }

    /**
     * The ABK key is optional and is empty when the first genotype lacks it. A present but
     * non-integer value throws.
     */
    public static Optional<Integer> getAohId(VariantContext vcfContext) {
        return guardedGetIntGenotypeVal(vcfContext, ABK);
    }

    /**
     * @return Integer value if supported by the BN file, otherwise returns Optional.empty().
     */
    private static Optional<Integer> guardedGetIntGenotypeVal(VariantContext vcfContext,
                                                              String attribute) {
        // Index 0 is the first sample's genotype. A record with no genotypes throws even though
        // the attribute itself is optional.
        GenotypesContext genContext = vcfContext.getGenotypes();
        if (genContext.isEmpty()) {
            throw new CompletionException("Unexpected " + attribute + " value: no genotype context.");
        }

        Genotype genotypeObj = genContext.get(0);
        if (genotypeObj.hasExtendedAttribute(attribute)) {
            // The extended attribute is cast to String, so a value held in any other type fails
            // with ClassCastException.
            String valStr = (String) genotypeObj.getExtendedAttribute(attribute);
            try {
                return Optional.of(Integer.valueOf(valStr));
            } catch (NumberFormatException e) {
                String msg = "Unable to parse Genotype value " + attribute
                        + " as integer: " + e.getMessage();
                throw new CompletionException(msg);
            }
        }
        // not all datasets have Allele Origin Key
        return Optional.empty();
    }


    private static double guardedGetGenotypeVal(VariantContext vcfContext, String attribute) {
        GenotypesContext genContext = vcfContext.getGenotypes();
        if (genContext.isEmpty()) {
            throw new CompletionException("Unexpected " + attribute + " value: no genotype context.");
        }

        // Looks at the first genotype only, the same one the integer reader uses.
        Genotype genotypeObj = genContext.get(0);
        if (genotypeObj.hasExtendedAttribute(attribute)) {
            double val = StringUtil.toDouble((String) genotypeObj.getExtendedAttribute(attribute));
            if (Double.isNaN(val)) {
                throw new CompletionException(attribute + " value for " + vcfContext.getID()
                        + " is not a number.");
            }
            return val;
        }
        throw new CompletionException("Missing " + attribute + " value for " + vcfContext.getID());
    }

    private static double getGenotypeValOrNaN(VariantContext vcfContext, String attribute) {
        GenotypesContext genContext = vcfContext.getGenotypes();
        if (genContext.isEmpty()) {
            return Double.NaN;
        }

        Genotype genotypeObj = genContext.get(0);
        return StringUtil.toDouble((String) genotypeObj
                .getExtendedAttribute(attribute, String.valueOf(Double.NaN)));
    }

    /**
     * Counts the ref, alt and no-call alleles in the named sample's genotype, against a record
     * that must have exactly one alt allele. Examples: GT 0/1 gives (1, 1, 0); ./. gives (0, 0, 2)
     * and is accepted as a fully missing call; 0/0 and 0/. both throw because there is no alt
     * allele and the call is not fully missing.
     */
    public static SvGenotypeInfo getSvGenotypeInfo(VariantContext vcfContext, String sampleName) {

        if (!vcfContext.hasGenotype(sampleName)) {
            String msg = "Expected VCF line to have genotype (GT): " + vcfContext.getID();
            throw new CompletionException(msg);
        }

        Genotype genotype = vcfContext.getGenotype(sampleName);

        Allele refAllele = vcfContext.getReference();
        List<Allele> altAlleles = vcfContext.getAlternateAlleles();
        if (altAlleles.size() != 1) {
            throw new CompletionException("Expected VCF line to have exactly 1 alt allele: "
                    + vcfContext.getID());
        }
        Allele altAllele = altAlleles.get(0);

        int refAlleleCount = genotype.countAllele(refAllele);
        int altAlleleCount = genotype.countAllele(altAllele);

        int missingAlleleCount = 0;
        for (Allele gtAllele : genotype.getAlleles()) {
            if (gtAllele.isNoCall()) {
                missingAlleleCount++;
            }
        }

        // A genotype counts as "all no-call" only when neither ref nor alt appears and at least
        // one allele is missing.
        boolean allNoCall = altAlleleCount == 0 && refAlleleCount == 0 && missingAlleleCount > 0;

        if (altAlleleCount == 0 && !allNoCall) {
            throw new CompletionException("Expected allele list to contain alt allele for VCF line: "
                    + vcfContext.getID());
        }

        return new SvGenotypeInfo(refAlleleCount, altAlleleCount, missingAlleleCount);
    }

    /**
     * Normalises FILTER into a set that is never null. An empty set from htsjdk means filters were
     * applied and passed, so it is reported as the PASS tag name. The empty and singleton sets
     * returned here cannot be modified.
     */
    public static Set<String> getFilterTags(VariantContext vcfContext) {
        Set<String> filters = vcfContext.getFiltersMaybeNull();
        // null if filters were never applied to the VCF line
        if (filters == null) {
            filters = Collections.emptySet();
        } else if (filters.isEmpty()) {
            filters = Collections.singleton(VcfFilterTag.PASS.name());
        }
        return filters;
    }
}
