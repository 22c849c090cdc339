/*
 * Maps the vendor's VCF type labels onto a fixed set of event kinds, each carrying the htsjdk
 * structural variant types that kind is expected to correspond to. The label table is built once
 * when the enum loads and is queried through lookupVcfLabel, which returns UNDEFINED rather than
 * null for unknown labels. Two static predicates sort the kinds into dosage-changing and
 * gene-disrupting groups; INVERTED_DUPLICATION is the only kind in both and UNDEFINED is in
 * neither.
 */
package bd.nexus.io.bionano;

import htsjdk.variant.variantcontext.StructuralVariantType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum BngType {

    /**
     * UNDEFINED holds a null expected-type list, so callers of getExpectedHtsType must handle null
     * for it.
     */
    UNDEFINED(null),

    // structural call types
    INTRACHR_FUSION(Collections.singletonList(StructuralVariantType.BND)),
    INTERCHR_TRANSLOCATION(Collections.singletonList(StructuralVariantType.BND)),
    /**
     * An inverted duplication is expected to match either a BND record or a DUP record.
     */
    INVERTED_DUPLICATION(Arrays.asList(StructuralVariantType.BND, StructuralVariantType.DUP)),  // inverted duplication
    PAIRED_INVERSION(Arrays.asList(StructuralVariantType.BND, StructuralVariantType.INV)),  // paired inversion call
    UNPAIRED_INVERSION(Collections.singletonList(StructuralVariantType.BND)),  // single inversion breakend
    DELETION(Collections.singletonList(StructuralVariantType.DEL)),
    INSERTION(Collections.singletonList(StructuralVariantType.INS)),
    TANDEM_DUPLICATION(Collections.singletonList(StructuralVariantType.DUP)),  // duplication and duplication_split

    // cnv call types
    GAIN(Collections.singletonList(StructuralVariantType.DUP)),
    LOSS(Collections.singletonList(StructuralVariantType.DEL));

    /**
     * Keys are exact lowercase strings and matching is case-sensitive, so "Deletion" maps to
     * UNDEFINED.
     */
    private static final Map<String, BngType> vcfLabelLookup;

    static {
        // Enum constants are created before this static block runs, so the table can safely
        // reference them.
        vcfLabelLookup = makeVcfLabelLut();
    }

    /***
     * Returns a map from the VCF type labels to their event types.
     */
    private static Map<String, BngType> makeVcfLabelLut() {
        Map<String, BngType> result = new HashMap<>();
        // Eight labels, covering the common, overlap and segdupe subtypes, all collapse onto
        // INTRACHR_FUSION.
        result.put("intrachr_fusion", INTRACHR_FUSION);
        result.put("translocation_intrachr", INTRACHR_FUSION);
        result.put("intrachr_fusion_common", INTRACHR_FUSION);
        result.put("trans_intrachr_common", INTRACHR_FUSION);
        result.put("intrachr_fusion_overlap", INTRACHR_FUSION);
        result.put("trans_intrachr_overlap", INTRACHR_FUSION);
        result.put("intrachr_fusion_segdupe", INTRACHR_FUSION);
        result.put("trans_intrachr_segdupe", INTRACHR_FUSION);

        result.put("translocation_interchr", INTERCHR_TRANSLOCATION);
        result.put("trans_interchr_common", INTERCHR_TRANSLOCATION);
        result.put("trans_interchr_overlap", INTERCHR_TRANSLOCATION);
        result.put("trans_interchr_segdupe", INTERCHR_TRANSLOCATION);
        result.put("duplication_inverted", INVERTED_DUPLICATION);
        result.put("inversion_paired", PAIRED_INVERSION);
        // Plain "inversion" and its partial, nbase and repeat forms are single breakends; only
        // "inversion_paired" yields PAIRED_INVERSION.
        result.put("inversion", UNPAIRED_INVERSION);
        result.put("inversion_partial", UNPAIRED_INVERSION);
        result.put("inversion_nbase", UNPAIRED_INVERSION);
        result.put("inversion_repeat", UNPAIRED_INVERSION);

        result.put("deletion", DELETION);
        result.put("deletion_nbase", DELETION);
        result.put("deletion_tiny", DELETION);


        result.put("insertion", INSERTION);
        result.put("insertion_nbase", INSERTION);
        result.put("insertion_tiny", INSERTION);

        result.put("duplication", TANDEM_DUPLICATION);
        result.put("duplication_split", TANDEM_DUPLICATION);

        // The CNV labels gain and loss are the only ones BnCnVcfParser turns into copy-number
        // segments.
        result.put("gain", GAIN);
        result.put("loss", LOSS);
        return result;

    }

    public static BngType lookupVcfLabel(String bngTypeString) {
        // For example, "deletion_tiny" gives DELETION, while an unknown label or null gives
        // UNDEFINED, so the result is never null.
        return vcfLabelLookup.getOrDefault(bngTypeString, UNDEFINED);
    }

    /**
     * @param type the event type
     * @return true if an event of the given type is associated with a reduction or (homozygous) increase in dosage of the segment
     */
    public static boolean isDosageEffectEventType(BngType type) {
        // Covers kinds that add or remove sequence; rearrangements without copy change, such as
        // translocations, return false.
        return type == INSERTION ||
                type == DELETION ||
                type == INVERTED_DUPLICATION ||
                type == TANDEM_DUPLICATION ||
                type == GAIN || type == LOSS;
    }

    /**
     * Covers breakend-style rearrangements; plain deletions, insertions and CNV calls return
     * false.
     */
    public static boolean isGeneDisruptionEventType(BngType type) {
        return type == UNPAIRED_INVERSION ||
                type == PAIRED_INVERSION ||
                type == INVERTED_DUPLICATION ||
                type == INTERCHR_TRANSLOCATION ||
                type == INTRACHR_FUSION;
    }

    private final List<StructuralVariantType> expectedHtsType;

    /**
     * Returns the stored list itself; the singleton lists cannot be modified and the Arrays.asList
     * lists cannot change size.
     */
    public List<StructuralVariantType> getExpectedHtsType() { return this.expectedHtsType;}

    BngType(List<StructuralVariantType> expectedHtsType) {
        this.expectedHtsType = expectedHtsType;
    }
}
