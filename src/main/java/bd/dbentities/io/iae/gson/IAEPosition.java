/*
 * Gson model of one position, as IAEParser reads it and IAEWriter writes it. Gson reads and writes
 * the fields directly, matching each field name to a JSON member name. A member absent from the
 * JSON leaves its field null, or 0 for position.
 */
package bd.dbentities.io.iae.gson;

import java.util.List;

/**
 * One position of the IAE (Nirvana) JSON: a VCF record with its alleles, samples and variants.
 */
public class IAEPosition {
    private String chromosome;
    private int position;
    private String refAllele;
    private List<String> altAlleles;
    /**
     * Boxed, so a record without a quality keeps null and getQuality returns null.
     */
    private Double quality;
    private List<String> filters;
    /**
     * samples and variants stay null when the JSON omits them, because these getters, unlike those
     * of IAEVariant, do not substitute an empty list.
     */
    private List<IAESample> samples;
    private List<IAEVariant> variants;

    public String getChromosome() { return chromosome; }
    public void setChromosome(String chromosome) { this.chromosome = chromosome; }

    public int getPosition() { return position; }
    public void setPosition(int position) { this.position = position; }

    public void setRefAllele(String refAllele) { this.refAllele = refAllele; }

    public void setAltAlleles(List<String> altAlleles) { this.altAlleles = altAlleles; }

    public Double getQuality() { return quality; }
    /**
     * The setter takes a primitive, so it can set a quality but never put back null.
     */
    public void setQuality(double quality) { this.quality = quality; }

    /** Null when the record has no filters. */
    public List<String> getFilters() { return filters; }
    public void setFilters(List<String> filters) { this.filters = filters; }

    public List<IAESample> getSamples() { return samples; }
    public void setSamples(List<IAESample> samples) { this.samples = samples; }

    public List<IAEVariant> getVariants() { return variants; }
    public void setVariants(List<IAEVariant> variants) { this.variants = variants; }
}
