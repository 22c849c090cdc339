/*
 * Gson model of one entry of a position's variants list; each field is named after its JSON member
 * and is read and written by Gson directly. The dbsnp, cosmic and regulatoryRegions getters turn
 * an absent list into an empty one, while transcripts and customAnnotations stay null until set.
 * The three population frequency objects start out created, and customAnnotations is built on the
 * first addCustomAnnotation.
 */
package bd.dbentities.io.iae.gson;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * One alternate allele of a position with its annotations.
 */
public class IAEVariant {
    /**
     * Boxed, so begin and end stay null when the JSON lacks them.
     */
    private Integer begin;
    private Integer end;
    private String refAllele;
    private String altAllele;
    private String variantType;
    private Double gmaf;
    private String gmafAllele;
    /**
     * These start as empty objects because Gson uses the default constructor, so when a member is
     * missing getOneKg and the other two getters still return an object whose frequencies are all
     * null.
     */
    private PopulationFrequencies oneKg = new PopulationFrequencies();
    private PopulationFrequencies exac = new PopulationFrequencies();
    private PopulationFrequencies gnomad = new PopulationFrequencies();
    /**
     * Stays null when absent; getDbsnp never returns that null, but wraps an empty list instead.
     */
    private List<String> dbsnp;
    private List<IAECosmic> cosmic;
    private List<IAERegulatoryRegion> regulatoryRegions;
    private IAETranscripts transcripts;
    /**
     * Null until the first addCustomAnnotation, and getCustomAnnotations returns that null.
     */
    private Map<String, Object> customAnnotations;

    public Integer getBegin() { return begin; }
    public void setBegin(Integer begin) { this.begin = begin; }

    public Integer getEnd() { return end; }
    public void setEnd(Integer end) { this.end = end; }

    public String getRefAllele() { return refAllele; }
    public void setRefAllele(String refAllele) { this.refAllele = refAllele; }

    public String getAltAllele() { return altAllele; }
    public void setAltAllele(String altAllele) { this.altAllele = altAllele; }

    public String getVariantType() { return variantType; }
    public void setVariantType(String variantType) { this.variantType = variantType; }

    public void setGmaf(Double gmaf) { this.gmaf = gmaf; }
    public void setGmafAllele(String gmafAllele) { this.gmafAllele = gmafAllele; }

    public PopulationFrequencies getOneKg() { return oneKg; }
    public PopulationFrequencies getExac() { return exac; }
    public PopulationFrequencies getGnomad() { return gnomad; }

    /** Always present: an empty, unmodifiable list when no id is set. */
    public Optional<List<String>> getDbsnp() { return Optional.of(dbsnp == null ? Collections.emptyList() : dbsnp); }
    public void setDbsnp(List<String> dbsnp) { this.dbsnp = dbsnp; }

    /** An empty, unmodifiable list when none is set. */
    public List<IAECosmic> getCosmic() { return cosmic == null ? Collections.emptyList() : cosmic; }
    /**
     * Setting null brings back the empty default returned by getCosmic.
     */
    public void setCosmic(List<IAECosmic> cosmic) { this.cosmic = cosmic; }

    /** An empty, unmodifiable list when none is set. */
    public List<IAERegulatoryRegion> getRegulatoryRegions() { return regulatoryRegions == null ? Collections.emptyList() : regulatoryRegions; }
    public void setRegulatoryRegions(List<IAERegulatoryRegion> regulatoryRegions) { this.regulatoryRegions = regulatoryRegions; }

    public boolean hasTranscripts() { return transcripts != null; }
    public IAETranscripts getTranscripts() { return transcripts; }
    public void setTranscripts(IAETranscripts transcripts) { this.transcripts = transcripts; }

    public Map<String, Object> getCustomAnnotations() { return customAnnotations; }
    public void addCustomAnnotation(String id, Object value) {
        // Created only when needed, so a variant without custom annotations keeps null and Gson
        // writes no customAnnotations member.
        if (customAnnotations == null) customAnnotations = new LinkedHashMap<>();
        // A LinkedHashMap keeps first insertion order: adding a, then b, then a again leaves the
        // order a, b, with a holding the newer value.
        customAnnotations.put(id, value);
    }

    /**
     * Allele frequencies of one population database; each population is null when unknown.
     */
    public static class PopulationFrequencies {
        /**
         * Each field is named after its JSON member and is boxed, so a population the JSON lacks
         * stays null and Gson leaves it out when writing.
         */
        private Double allAf, afrAf, amrAf, asjAf, easAf, eurAf, finAf, nfeAf, othAf, sasAf;

        public void setAllAf(Double v) { allAf = v; }
        public void setAfrAf(Double v) { afrAf = v; }
        public void setAmrAf(Double v) { amrAf = v; }
        public void setAsjAf(Double v) { asjAf = v; }
        public void setEasAf(Double v) { easAf = v; }
        public void setEurAf(Double v) { eurAf = v; }
        public void setFinAf(Double v) { finAf = v; }
        public void setNfeAf(Double v) { nfeAf = v; }
        public void setOthAf(Double v) { othAf = v; }
        public void setSasAf(Double v) { sasAf = v; }
    }
}
