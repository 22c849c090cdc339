/*
 * Immutable record of one structural-variant call: type, length, quality, filters, genotype
 * counts, allele fraction, its fusions and vendor-specific info.
 */
package bd.nexus.io.sv;

import htsjdk.variant.variantcontext.GenotypeType;
import htsjdk.variant.variantcontext.StructuralVariantType;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.Value;

@Value
public class SvEvent {
    /**
     * Sentinel meaning no quality was given; hasQuality compares against it exactly.
     */
    private static final double UNDEFINED_QUALITY = -10.0;

    private final StructuralVariantType svType;
    private final int svLen;
    private final double quality;
    private final Set<String> filters;
    private final GenotypeType genotypeType;
    private final SvGenotypeInfo svGenotypeInfo;
    private final double vaf;


    private final List<SvFusion> svFusions;
    private final VendorSvInfo vendorSvInfo;
    private final UUID uid;

    public SvEvent(StructuralVariantType svType, int svLen, double quality, Set<String> filters,
            SvGenotypeInfo genotypeInfo, double vaf, List<SvFusion> svFusions, VendorSvInfo vendorSvInfo) {
        this.svType = svType;
        this.svLen = svLen;
        this.quality = quality;
        this.filters = filters;
        this.genotypeType = null;
        this.svGenotypeInfo = genotypeInfo;
        this.vaf = vaf;
        this.svFusions = svFusions;
        this.vendorSvInfo = vendorSvInfo;
        // A fresh random id for each construction. Lombok's equals and hashCode include every
        // field, so two separately built events are never equal.
        this.uid = UUID.randomUUID();
    }

    public boolean hasQuality() {
        return quality != UNDEFINED_QUALITY;
    }
}
