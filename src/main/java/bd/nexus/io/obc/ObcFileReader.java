/*
 * Parses a tab-separated BAF cluster-center file into an ObcGtCenByChrom. read checks that the
 * first line matches the expected header exactly. It then turns each following line into a
 * chromosome name and an ObcGtCen and groups these into per-chromosome lists. Finally it sorts
 * each list by position and rejects repeated positions. Header, number and range problems are
 * reported as a CompletionException carrying the offending text.
 */
package bd.nexus.io.obc;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import legacy.bd.util.CompletionException;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

public class ObcFileReader {
    private static final String HEADER_LINE = "Chrom\tPosition\tgmm_mean_homalt\tgmm_mean_het\tgmm_mean_homref";

    private static final Pattern TAB = Pattern.compile("\t");

    public ObcGtCenByChrom read(BufferedReader in) throws IOException {
        readAndCheckHeaderLine(in);

        HashMap<String,List<ObcGtCen>> gtCenByChrom = readGtCenByChrom(in);
        sortGtCenLists(gtCenByChrom);

        return new ObcGtCenByChrom(gtCenByChrom);
    }


    private void readAndCheckHeaderLine(BufferedReader in) throws IOException {
        String line = in.readLine();
        // A file with no lines at all fails here, while a file with only the header yields an
        // empty map.
        if (line==null) throw new CompletionException("OGM BAF cluster file is empty");
        if (!line.equals(HEADER_LINE)) {
            String msg = "Unexpected OGM BAF cluster file header (" + line + ")";
            throw new CompletionException(msg);
        }
    }


    private HashMap<String,List<ObcGtCen>> readGtCenByChrom(BufferedReader in) throws IOException {
        HashMap<String,List<ObcGtCen>> gtCenByChrom = new HashMap<>(32);

        String chromName = null;
        List<ObcGtCen> gtCenList = null;

        String line;
        while ( (line=in.readLine())!=null ) {
            ParsedLine parsedLine = parseLine(line);

            // The list lookup runs only when the chromosome name differs from the previous line's.
            // Because of computeIfAbsent, a name that reappears after another chromosome appends
            // to its existing list, and the later sort restores position order.
            if (!parsedLine.getChromName().equals(chromName)) {
                chromName = parsedLine.getChromName();
                gtCenList = gtCenByChrom.computeIfAbsent(chromName, k -> new ArrayList<>(256));
            }

            gtCenList.add(parsedLine.getGtCen());
        }

        return gtCenByChrom;
    }

    private void sortGtCenLists(HashMap<String,List<ObcGtCen>> gtCenByChrom) {
        for (Map.Entry<String,List<ObcGtCen>> entry : gtCenByChrom.entrySet()) {
            String chromName = entry.getKey();
            List<ObcGtCen> chromGtCen = entry.getValue();

            if (!chromGtCen.isEmpty()) {
                // Sorting by compareTo orders by position first, so equal positions end up
                // adjacent and one pass over neighbours finds them. For positions 5, 3, 5 the
                // sorted order 3, 5, 5 fails on the second 5.
                Collections.sort(chromGtCen);

                // Positions are at least 1 after parsing, so the Integer.MIN_VALUE seed never
                // matches the first entry.
                int prevGtPos = Integer.MIN_VALUE;
                for (ObcGtCen gtCen : chromGtCen) {
                    int gtPos = gtCen.getGtPos();
                    if (gtPos == prevGtPos) {
                        String msg = "OGM BAF cluster duplicate position (" + chromName + ":" + gtPos + ")";
                        throw new CompletionException(msg);
                    }
                    prevGtPos = gtPos;
                }
            }
        }
    }


    /**
     * Pairs a line's chromosome name with its parsed centers; the Lombok getters are what
     * readGtCenByChrom calls.
     */
    @EqualsAndHashCode
    @ToString
    @Getter
    private static final class ParsedLine {
        private final String chromName;
        private final ObcGtCen gtCen;

        public ParsedLine(String chromName, ObcGtCen gtCen) {
            this.chromName = chromName;
            this.gtCen = gtCen;
        }
    }

    private ParsedLine parseLine(String line) {
        // Fields 1 to 4 go to createGtCen in order, and any fields after the fifth are ignored.
        String[] values = TAB.split(line);
        String chromName = values[0];
        ObcGtCen gtCen = createGtCen(values[1], values[2], values[3], values[4]);

        return new ParsedLine(chromName,gtCen);
    }

    private ObcGtCen createGtCen(String gtPosText, String homRefCenText, String hetCenText, String homAltCenText) {
        int gtPos = parseGtPos(gtPosText);
        double homRefCen = parseGtCen(homRefCenText,"HomRef");
        double hetCen   = parseGtCen(hetCenText,"Het");
        double homAltCen  = parseGtCen(homAltCenText,"HomAlt");

        // The checks enforce 1 <= position and 0.0 <= HomRef < Het < HomAlt <= 1.0. For example,
        // 0.1, 0.5, 0.9 passes, while 0.5, 0.5, 0.9 fails the Het check.
        if (gtPos < 1) {
            String msg = "OGM BAM GT position < 1 (" + gtPos + ")";
            throw new CompletionException(msg);
        }
        if (homRefCen < 0.0) {
            String msg = "OGM BAM cluster HomRef < 0.0 (" + homRefCen + ")";
            throw new CompletionException(msg);
        }
        if (hetCen <= homRefCen) {
            String msg = "OGM BAM cluster Het <= HomRef (" + hetCen + " <= " + homRefCen + ")";
            throw new CompletionException(msg);
        }
        if (homAltCen <= hetCen) {
            String msg = "OGM BAM cluster HomAlt <= Het (" + homAltCen + " <= " + hetCen + ")";
            throw new CompletionException(msg);
        }
        if (1.0 < homAltCen) {
            String msg = "OGM BAM cluster 1.0 < HomAlt (" + homAltCen + ")";
            throw new CompletionException(msg);
        }

        return new ObcGtCen(gtPos,homRefCen,hetCen,homAltCen);
    }

    /**
     * Non-numeric text, or text outside the int range, becomes a CompletionException naming the
     * raw field.
     */
    private int parseGtPos(String gtPosText) {
        try {
            return Integer.parseInt(gtPosText);
        } catch (NumberFormatException e) {
            String msg = "Unable to parse OGM BAM GT position (" + gtPosText + "): " + e.getMessage();
            throw new CompletionException(msg);
        }
    }

    private double parseGtCen(String cenText, String desc) {
        try {
            return Double.parseDouble(cenText);
        } catch (NumberFormatException e) {
            String msg = "Unable to parse OGM BAM cluster center " + desc + " (" + cenText + "): " + e.getMessage();
            throw new CompletionException(msg);
        }
    }
}
