/*
 * Derives the CRAM reference file name from a SAM header. All sequence dictionary entries must
 * carry the same URI tag, and the name is the text after that URI's last slash. Each rule that is
 * broken throws CompletionException.
 */
package bd.nexus.operations.cram;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMSequenceRecord;

import java.util.List;

import legacy.bd.util.CompletionException;

public class CramRefUtil {

    public static String cramRefFilenameFromHeader(SAMFileHeader header) {
        List<SAMSequenceRecord> refSeqs = refSeqsFromHeader(header);
        String uriTag = uriTagFromRefSeqs(refSeqs);
        return filenameFromUriTag(uriTag);
    }

    private static List<SAMSequenceRecord> refSeqsFromHeader(SAMFileHeader header) {
        List<SAMSequenceRecord> refSeqs = header.getSequenceDictionary().getSequences();
        if (refSeqs.isEmpty()) {
            String msg = "CRAM file does not have any reference sequences";
            throw new CompletionException(msg);
        }
        return refSeqs;
    }

    /**
     * The first record's URI is the reference value. A later record with no URI fails the equals
     * check, and the message then shows its URI as null.
     */
    private static String uriTagFromRefSeqs(List<SAMSequenceRecord> refSeqs) {
        String uriTag = refSeqs.get(0).getAttribute(SAMSequenceRecord.URI_TAG);
        if (uriTag == null) {
            throw new CompletionException("CRAM reference sequence (" + refSeqs.get(0).getSequenceName() + ") has no URI");
        }
        for (int refSeqIndex = 1; refSeqIndex < refSeqs.size(); ++refSeqIndex) {
            SAMSequenceRecord refSeq = refSeqs.get(refSeqIndex);
            String uriTagToCheck = refSeq.getAttribute(SAMSequenceRecord.URI_TAG);
            if (!uriTag.equals(uriTagToCheck)) {
                String msg = "All CRAM reference sequences must have same URI (" + uriTag + " != " + uriTagToCheck + ")";
                throw new CompletionException(msg);
            }
        }
        return uriTag;
    }

    /**
     * E.g. refs/hg38.fa gives hg38.fa. Both hg38.fa, which has no slash, and refs/, which ends in
     * a slash, are returned whole.
     */
    private static String filenameFromUriTag(String uriTag) {
        String filename;
        int slashIndex = uriTag.lastIndexOf('/');
        if (slashIndex == -1 || slashIndex == uriTag.length() - 1) {
            filename = uriTag;
        } else {
            filename = uriTag.substring(slashIndex + 1);
        }
        return filename;
    }

}
