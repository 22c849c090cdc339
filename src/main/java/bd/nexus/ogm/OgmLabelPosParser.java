/*
 * Turns tab-separated OGM label lines into OgmLabelPos objects grouped by 0-based chromosome
 * index. The reader passes lines in file order to parseLine. parseLine checks the column count and
 * label channel, resolves the chromosome through OgmToNxcChromIndex, parses and range-checks the
 * position, and adds it to the OgmLabelPosByChromIndex that getLabelPosByChromIndex returns. The
 * current chromosome is cached across calls, so one instance must receive the lines in order. Any
 * malformed line throws CompletionException.
 */
package bd.nexus.ogm;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.util.CompletionException;

/**
 * Parses and collects OGM label locations from OGM label position file
 * lines.
 */
class OgmLabelPosParser {

    /**
     * Pattern.split drops trailing empty strings, so a line whose last columns are empty yields
     * fewer than N_COLUMNS values and is rejected.
     */
    private static final Pattern TAB = Pattern.compile("\t");

    private static final int N_COLUMNS = 9;
    private static final int CHROM_INDEX = 0;

    private static final int LABEL_CHANNEL_INDEX = 4;
    private static final int POS_INDEX = 5;

    /**
     * Accepts only digits followed by exactly ".0": "1234.0" gives 1234, while "1234.5" or "1.2e3"
     * do not match.
     */
    private static final Pattern POS_PATTERN = Pattern.compile("(\\d+)\\.0");

    private final ChromosomeInfo[] chromosomes;
    private final OgmToNxcChromIndex ogmToNxcChromIndex;
    private final OgmLabelPosByChromIndex labelPosByChromIndex;

    /**
     * Cache of the last OGM chromosome name. Starting at null forces a lookup on the first label
     * line; chromIndex and chromosome hold valid values only after that lookup.
     */
    private String prevOgmChrom = null;
    private int chromIndex = -1;
    private ChromosomeInfo chromosome = null;

    OgmLabelPosParser(ChromosomeInfo[] chromosomes) {
        this.chromosomes = chromosomes;
        ogmToNxcChromIndex = new OgmToNxcChromIndex();
        labelPosByChromIndex = new OgmLabelPosByChromIndex(chromosomes.length);
    }

    /**
     * Returns OGM label locations.
     * @return OgmLabelPosByChromIndex
     */
    OgmLabelPosByChromIndex getLabelPosByChromIndex() {
        return labelPosByChromIndex;
    }

    void parseLine(String line) {
        String[] values = splitLine(line);
        String ogmChrom = values[CHROM_INDEX];
        String labelChannel = values[LABEL_CHANNEL_INDEX];
        String posText = values[POS_INDEX];
        // End-of-map lines (channel 0) must still pass the column and channel checks, but they add
        // nothing and leave the cached chromosome unchanged.
        if (isLabelPosLine(labelChannel)) {
            updateChromosome(ogmChrom);
            OgmLabelPos labelPos = createLabelPos(posText);
            labelPosByChromIndex.add(chromIndex, labelPos);
        }
    }

    private String[] splitLine(String line) {
        String[] values = TAB.split(line);
        if (values.length != N_COLUMNS) {
            String msg = "Expected " + N_COLUMNS + " OGM label columns (" + line
                             + ")";
            throw new CompletionException(msg);
        }
        return values;
    }

    private boolean isLabelPosLine(String labelChannel) {
        boolean isEndOfMap = "0".equals(labelChannel);
        boolean isPrimaryLabel = "1".equals(labelChannel);
        boolean isExpectedChannel = isEndOfMap || isPrimaryLabel;
        if (!isExpectedChannel) {
            String msg = "OGM label positions: unexpected channel (" +
                             labelChannel + ")";
            throw new CompletionException(msg);
        }
        return isPrimaryLabel;
    }

    private void updateChromosome(String ogmChrom) {
        // Consecutive lines usually share a chromosome, so the index lookup runs only when the
        // name changes.
        if (!ogmChrom.equals(prevOgmChrom)) {
            chromIndex = ogmToNxcChromIndex.getNxcChromIndex(ogmChrom);
            // The cached ChromosomeInfo supplies the minStart and maxEnd bounds that
            // createLabelPos checks each label against.
            chromosome = chromosomes[chromIndex];
            prevOgmChrom = ogmChrom;
        }
    }

    private OgmLabelPos createLabelPos(String posText) {
        Matcher match = POS_PATTERN.matcher(posText);
        if (!match.matches()) {
            String msg = "Unrecognized OGM label position (" + posText + ")";
            throw new CompletionException(msg);
        }
        // label position is output as a floating point value with 0 fractional
        // value; just grab integer portion
        int pos = Integer.parseInt(match.group(1));
        OgmLabelPos labelPos = new OgmLabelPos(pos);
        // Both the start and the end reported by OgmLabelPos must lie within the chromosome's
        // minStart..maxEnd, or the whole read fails.
        if (labelPos.getStart() < chromosome.minStart ||
                chromosome.maxEnd < labelPos.getEnd()) {
            String msg = "OGM label outside of chromosome " + chromosome.name +
                             ": (" + labelPos.getStart() + ", " +
                             labelPos.getEnd() + ") (" +
                             chromosome.minStart + ", " +
                             chromosome.maxEnd + ")";
            throw new CompletionException(msg);
        }
        return labelPos;
    }

}
