/*
 * Gson model of one transcript entry in a variant's refSeq or ensembl list, with each field named
 * after its JSON member. Gson fills and writes the fields directly, so fields that have only
 * setters still come back out in written JSON.
 */
package bd.dbentities.io.iae.gson;

import java.util.List;

/**
 * The annotation of a variant on one transcript.
 */
public class IAETranscript {
    private String transcript;
    private List<String> consequence;
    private String hgnc;
    private String exons;
    private String hgvsc;
    private String hgvsp;
    /**
     * Positions are strings, kept exactly as the JSON gives them.
     */
    private String cDnaPos;
    private String cdsPos;
    private String proteinPos;
    private String aminoAcids;
    private String codons;
    /**
     * Boolean and Double are boxed, so an absent flag or score stays null and is left out when
     * Gson writes, since Gson skips nulls by default.
     */
    private Boolean isCanonical;
    private String proteinId;
    private String siftPrediction;
    private Double siftScore;
    private String polyPhenPrediction;
    private Double polyPhenScore;

    public String getTranscript() { return transcript; }
    public void setTranscript(String transcript) { this.transcript = transcript; }

    /**
     * hasConsequence and hasExons tell an absent member, where the field is null, from a present
     * one; the matching getters return null when the member is absent.
     */
    public boolean hasConsequence() { return consequence != null; }
    public List<String> getConsequence() { return consequence; }
    public void setConsequence(List<String> consequence) { this.consequence = consequence; }

    public void setHgnc(String hgnc) { this.hgnc = hgnc; }

    public boolean hasExons() { return exons != null; }
    public String getExons() { return exons; }
    public void setExons(String exons) { this.exons = exons; }

    public String getHgvsc() { return hgvsc; }
    public void setHgvsc(String hgvsc) { this.hgvsc = hgvsc; }
    public void setHgvsp(String hgvsp) { this.hgvsp = hgvsp; }
    public void setCDnaPos(String cDnaPos) { this.cDnaPos = cDnaPos; }
    public void setCdsPos(String cdsPos) { this.cdsPos = cdsPos; }
    public void setProteinPos(String proteinPos) { this.proteinPos = proteinPos; }
    public void setAminoAcids(String aminoAcids) { this.aminoAcids = aminoAcids; }
    public void setCodons(String codons) { this.codons = codons; }
    /**
     * Takes a primitive, so it sets true or false but cannot restore null.
     */
    public void setIsCanonical(boolean isCanonical) { this.isCanonical = isCanonical; }
    public void setProteinId(String proteinId) { this.proteinId = proteinId; }
    public void setSiftPrediction(String siftPrediction) { this.siftPrediction = siftPrediction; }
    /**
     * The score setters take Double and accept null, which clears the score so it is no longer
     * written.
     */
    public void setSiftScore(Double siftScore) { this.siftScore = siftScore; }
    public void setPolyPhenPrediction(String polyPhenPrediction) { this.polyPhenPrediction = polyPhenPrediction; }
    public void setPolyPhenScore(Double polyPhenScore) { this.polyPhenScore = polyPhenScore; }
}
