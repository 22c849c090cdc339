/*
 * Gson model of one entry of a position's samples list. Only the genotype has a getter; Gson reads
 * and writes every field by its member name.
 */
package bd.dbentities.io.iae.gson;

import java.util.List;

/**
 * Genotype and depths of one sample at a position.
 */
public class IAESample {
    private String genotype;
    /**
     * Boxed, so a value absent from the JSON stays null, and Gson, which skips nulls by default,
     * leaves it out when writing.
     */
    private Integer totalDepth;
    private List<Integer> alleleDepths;
    private Double variantFreq;

    public String getGenotype() { return genotype; }
    public void setGenotype(String genotype) { this.genotype = genotype; }

    public void setTotalDepth(int totalDepth) { this.totalDepth = totalDepth; }

    public void setAlleleDepths(List<Integer> alleleDepths) { this.alleleDepths = alleleDepths; }

    public void setVariantFreq(double variantFreq) { this.variantFreq = variantFreq; }
}
