/*
 * Decodes a BED line, already split into tokens, into an htsjdk FullBEDFeature, with a per-field
 * importance deciding how parse failures are handled. decode returns null below two tokens and
 * otherwise builds the chromosome, start and end core first. It then fills name, score, strand,
 * color and blocks in that order, each only when its importance is not IGNORE and the line has
 * enough columns. A failure in a HIGH field is rethrown as BedCodecException naming the field,
 * while a failure in a LOW field leaves that property unset. Priorities sit in a mutable map per
 * codec instance.
 */
package bd.nexus.io;

import htsjdk.tribble.annotation.Strand;
import htsjdk.tribble.bed.BEDCodec;
import htsjdk.tribble.bed.BEDFeature;
import htsjdk.tribble.bed.FullBEDFeature;
import htsjdk.tribble.util.ParsingUtils;

import java.util.HashMap;
import java.util.Map;

public class BdBEDCodec extends BEDCodec {

    public enum Importance {
        HIGH, LOW, IGNORE
    }

    public enum Field {
        REQUIRED_FIELDS, NAME, SCORE, STRAND, THICKNESS, COLOR, BLOCKS
    }


    /**
     * Holds an entry for every Field from construction on; setFieldPriority can replace entries
     * but never change REQUIRED_FIELDS.
     */
    private Map<Field, Importance> fieldPriorities;

    /**
     * When true the chromosome token is kept verbatim instead of being normalised by
     * formatChrToken.
     */
    private boolean lenient;

    public BdBEDCodec() {
        this(false);
    }

    public BdBEDCodec(boolean lenient) {
        this.lenient = lenient;
        fieldPriorities = new HashMap<>();
        fieldPriorities.put(Field.REQUIRED_FIELDS, Importance.HIGH);
        fieldPriorities.put(Field.NAME, Importance.LOW);
        fieldPriorities.put(Field.SCORE, Importance.LOW);
        fieldPriorities.put(Field.STRAND, Importance.LOW);
        fieldPriorities.put(Field.THICKNESS, Importance.IGNORE);
        fieldPriorities.put(Field.COLOR, Importance.LOW);
        fieldPriorities.put(Field.BLOCKS, Importance.LOW);
    }

    public void setFieldPriority(Field field, Importance prio) {
        if (field == Field.REQUIRED_FIELDS) throw new UnsupportedOperationException("Required fields are always high priority");
        fieldPriorities.put(field, prio);
    }

    public BEDFeature decode(String[] tokens) {


        int tokenCount = tokens.length;

        FullBEDFeature feature = null;
        int start = 0;
        try {
            if (tokenCount < 2) return null;
            String chr = lenient? tokens[0] : formatChrToken( tokens[0] );
            // The start is shifted by getStartOffset, but the end is not. Example: tokens "1 100
            // 200" non-lenient give chr1, start 100 plus the offset, and end 200. With only two
            // tokens the end equals the start.
            start = Integer.parseInt(tokens[1]) + getStartOffset();
            int end = start;
            if (tokenCount > 2) end = Integer.parseInt(tokens[2]);
            feature = new FullBEDFeature(chr, start, end);
        } catch (NumberFormatException e) {
            // A bad chromosome name throws BedCodecException from formatChrToken, which this catch
            // does not handle, so it propagates regardless of priority.
            handleException(Field.REQUIRED_FIELDS, e);
        }
        if (feature == null) return null;

        // Each optional column is read only when the line reaches its index: name 3, score 4,
        // strand 5, color 8, blocks 9 to 11.
        if (shouldTryParse(Field.NAME) && tokenCount > 3) {
            try {
                parseName(tokens, feature);
            } catch (Exception e) {
                handleException(Field.NAME, e);
            }
        }

        // Only NumberFormatException is caught here; any other exception from score parsing is not
        // routed through handleException.
        if (shouldTryParse(Field.SCORE) && tokenCount > 4) {
            try {
                parseScore(tokens, feature);
            } catch (NumberFormatException numberFormatException) {
                handleException(Field.SCORE, numberFormatException);
            }
        }

        // Strand is parsed before blocks because exon numbering reads the feature's strand.
        if (shouldTryParse(Field.STRAND) && tokenCount > 5) {
            try {
                parseStrand(tokens, feature);
            } catch (Exception e) {
                handleException(Field.STRAND, e);
            }

        }

        if (shouldTryParse(Field.COLOR) && tokenCount > 8) {
            try {
                parseColor(tokens, feature);
            } catch (Exception e) {
                handleException(Field.COLOR, e);
            }
        }

        // Blocks also read thick start and end from columns 6 and 7, even though THICKNESS is
        // IGNORE by default.
        if (shouldTryParse(Field.BLOCKS) && tokenCount > 11) {
            try {
                createExons(start, tokens, feature, feature.getStrand());
            } catch (NumberFormatException e) {
                handleException(Field.BLOCKS, e);
            }

        }


        return feature;

    }

    /**
     * Keeps names already starting with "chr". Numbers are reparsed, so "01" becomes "chr1". X or
     * Y in either case gets the prefix, so "x" becomes "chrx". Any other name throws
     * BedCodecException for REQUIRED_FIELDS with a null cause.
     */
    private String formatChrToken(String chrName) {
        if (! chrName.startsWith("chr")) {
            try {
                int chrNumber  = Integer.parseInt(chrName);
                chrName = "chr"+ chrNumber;
            } catch (NumberFormatException e) {
                if (!chrName.equalsIgnoreCase("X") && !chrName.equalsIgnoreCase("Y"))
                    throw new BedCodecException(Field.REQUIRED_FIELDS, null);
                else
                    chrName = "chr" + chrName;
            }

        }
        return chrName;
    }

    private boolean shouldTryParse(Field f) {
        // IGNORE, or a priority set to null through setFieldPriority, skips the column entirely.
        return fieldPriorities.get(f) == Importance.HIGH || fieldPriorities.get(f) == Importance.LOW ;
    }

    // only high priority fields fail the decoding, others are silently skipped
    private void handleException(Field f, Throwable t) {
        Importance level = fieldPriorities.get(f);
        if (level == Importance.HIGH ) {
            throw new BedCodecException(f, t);
        }
    }

    private void parseName(String[] tokens, FullBEDFeature feature) {
        // Double quotes are stripped anywhere in the name, not only at its ends.
        String name = tokens[3].replaceAll("\"", "");
        feature.setName(name);
    }

    private void parseScore(String[] tokens, FullBEDFeature feature) {
        float score = Float.parseFloat(tokens[4]);
        feature.setScore(score);
    }

    private void parseColor(String[] tokens, FullBEDFeature feature) {
        String colorString = tokens[8];
        feature.setColor(ParsingUtils.parseColor(colorString));
    }

    private void parseStrand(String[] tokens, FullBEDFeature feature) {
        // Look for a strand column
        String strandString = tokens[5].trim();
        // A blank strand column becomes ' ', which falls through to Strand.NONE, as does any
        // character other than '+' or '-'.
        char strand = strandString.length() == 0 ? ' ' : strandString.charAt(0);

        if (strand == '-') {
            feature.setStrand(Strand.NEGATIVE);
        } else if (strand == '+') {
            feature.setStrand(Strand.POSITIVE);
        } else {
            feature.setStrand(Strand.NONE);
        }
    }

    /**
     * The block arrays are sized by the exon count in column 9, and split fills them from the
     * comma lists in columns 10 and 11. Exon starts are relative to the feature start, and ends
     * are inclusive. Example: start 101 with starts "0,50" and sizes "10,20" gives exons 101-110
     * and 151-170.
     */
    private void createExons(int start, String[] tokens, FullBEDFeature gene, Strand strand) throws NumberFormatException {
        int cdStart = Integer.parseInt(tokens[6]) + getStartOffset();
        int cdEnd = Integer.parseInt(tokens[7]);
        int exonCount = Integer.parseInt(tokens[9]);
        String[] exonSizes = new String[exonCount];
        String[] startsBuffer = new String[exonCount];
        ParsingUtils.split(tokens[10], exonSizes, ',');
        ParsingUtils.split(tokens[11], startsBuffer, ',');
        // Exons are numbered in transcript order: on the negative strand the first block gets
        // exonCount and numbers count down to 1.
        int exonNumber = (strand == Strand.NEGATIVE ? exonCount : 1);
        if (startsBuffer.length == exonSizes.length) {
            for (int i = 0; i < startsBuffer.length; i++) {
                int exonStart = start + Integer.parseInt(startsBuffer[i]);
                int exonEnd = exonStart + Integer.parseInt(exonSizes[i]) - 1;
                gene.addExon(exonStart, exonEnd, cdStart, cdEnd, exonNumber);
                if(strand == Strand.NEGATIVE) {
                    exonNumber--;
                } else {
                    exonNumber++;
                }
            }
        }
    }

    /**
     * getCauseField tells callers which column failed; the cause is the original exception, or
     * null for an unrecognised chromosome name.
     */
    public static class BedCodecException extends RuntimeException {

        public BedCodecException(Field field, Throwable cause) {
            super(cause);
            this.causeField = field;
        }

        private Field causeField;

        public Field getCauseField() {
            return causeField;
        }
    }

}
