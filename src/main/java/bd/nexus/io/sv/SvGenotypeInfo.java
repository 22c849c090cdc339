/*
 * Immutable genotype allele counts: how many alleles match the reference, carry the variant, or
 * are missing.
 */
package bd.nexus.io.sv;

import lombok.Value;

@Value
public class SvGenotypeInfo {
    private final int refAlleleCount;
    private final int altAlleleCount;
    private final int missingAlleleCount;

    public SvGenotypeInfo(int refAlleleCount, int altAlleleCount, int missingAlleleCount) {
        this.refAlleleCount = refAlleleCount;
        this.altAlleleCount = altAlleleCount;
        this.missingAlleleCount = missingAlleleCount;
    }
}
