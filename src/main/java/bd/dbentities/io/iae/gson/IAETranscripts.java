/*
 * Gson model of a variant's transcripts object, with one list per source member.
 */
package bd.dbentities.io.iae.gson;

import java.util.List;

/**
 * The transcripts of a variant, split by source.
 */
public class IAETranscripts {
    private List<IAETranscript> refSeq;
    private List<IAETranscript> ensembl;

    /**
     * True when that source's member was in the JSON, even if its list is empty.
     */
    public boolean hasRefSeq() { return refSeq != null; }
    public List<IAETranscript> getRefSeq() { return refSeq; }
    public void setRefSeq(List<IAETranscript> refSeq) { this.refSeq = refSeq; }

    public boolean hasEnsembl() { return ensembl != null; }
    public List<IAETranscript> getEnsembl() { return ensembl; }
    public void setEnsembl(List<IAETranscript> ensembl) { this.ensembl = ensembl; }
}
