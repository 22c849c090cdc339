/*
 * Reads back the tab-separated manifest written by GtcToVcfManifestMaker and yields one Optional
 * per BPM locus index, empty where no row exists for that index. Each data row begins with its
 * locus index, and a last single-field line holds the total locus count. One row is always read
 * ahead: nextIndex holds its index (or the count, or -1 at end of stream) while currentIndex
 * advances once per next(), and the gap between them is filled with empties.
 */
package bd.nexus.io.gtc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Queue;

import legacy.bd.util.CompletionException;

/**
 * Iterates over the data output by the {@link GtcToVcfManifestMaker}.
 */
public class GtcToVcfManifest implements Iterator<Optional<GtcToVcfManifest.GtcSnpAnnotation>> {

    static public class GtcSnpAnnotation {
        public final String chr;
        public final int pos;
        public final String ref;
        public final String[] alts;
        // baseCallMap is the same as expectedBaseCallRefAlt
        public final String expectedBaseCallRefAlt;

        public GtcSnpAnnotation(String chr, int pos, String ref, String[] alt, String expectedRefAlt) {
            this.chr = chr;
            this.pos = pos;
            this.ref = ref;
            this.alts = alt;
            this.expectedBaseCallRefAlt = expectedRefAlt;
        }

        /**
         * Fields are written in the column order of getManifestHeader, with alts joined by commas,
         * so {"G","T"} becomes "G,T".
         */
        public String toLine(int index) {
            return String.join("\t",
                               Integer.toString(index), chr, Integer.toString(pos), ref,
                               String.join(",", alts), expectedBaseCallRefAlt);

        }

        public static String getManifestHeader() {
            return String.join("\t", "#index", "chr", "pos", "ref", "alt", "baseCallMap");
        }

        /**
         * tokens[0], the index, is left to populateNextBuffer; fewer than six fields throws
         * ArrayIndexOutOfBoundsException and a non-numeric position throws NumberFormatException.
         */
        public static GtcSnpAnnotation fromLine(String[] tokens) {
            // there are 5 fields after the index
            String chr = tokens[1];
            String posStr = tokens[2];
            String ref = tokens[3];
            String altsStr = tokens[4];
            String expectedRefAlt = tokens[5];
            String[] alts = altsStr.split(",");
            int pos = Integer.parseInt(posStr);
            return new GtcSnpAnnotation(chr, pos, ref, alts, expectedRefAlt);
        }

        String getErrorPosString() {
            return " at " + chr + ":" + pos + ".";
        }
    }

    private static final String SEPARATOR = "\t";

    private final BufferedReader bufferedReader;
    private final Queue<GtcSnpAnnotation> buffer;

    // use -1 as ending condition
    private int nextIndex;

    // use -1 as starting default
    private int currentIndex;

    /**
     * Reading ahead here makes hasNext correct before the first next() call.
     */
    public GtcToVcfManifest(InputStream stream) {
        this.bufferedReader = new BufferedReader(new InputStreamReader(stream));
        this.buffer = new LinkedList<>();
        nextIndex = -1;
        currentIndex = -1;
        populateNextBuffer();
    }

    @Override
    public boolean hasNext() {
        // At end of stream nextIndex is -1, so the second test is false because currentIndex is at
        // least -1.
        return !buffer.isEmpty() || currentIndex + 1 < nextIndex;
    }

    /**
     * Returns an empty optional for a missing BPM position,
     * and a filled optional for a present position.
     */
    @Override
    public Optional<GtcSnpAnnotation> next() {
        currentIndex++;
        // With rows at indices 1 and 3 and a count line "5", successive calls return empty, row 1,
        // empty, row 3, empty, and hasNext is then false.
        if (currentIndex < nextIndex) {
            return Optional.empty();
        }
        if (!buffer.isEmpty()) {
            // The next row is queued before the current one is removed, so the FIFO queue briefly
            // holds two entries and still returns the current one.
            populateNextBuffer();
            return Optional.of(buffer.remove());
        }
        throw new NoSuchElementException();
    }

    private void populateNextBuffer() {
        String line;
        try {
            do {
                line = bufferedReader.readLine();
            } while (line != null && line.startsWith("#"));
            if (line == null) {
                nextIndex = -1;
                return;
            }
            String[] tokens = line.split(SEPARATOR);
            // For a data row this is its locus index; for the last line it is the locus count.
            nextIndex = Integer.parseInt(tokens[0]);

            // non-terminal condition
            if (tokens.length != 1) {
                // The single-field count line only moves nextIndex, which makes the trailing
                // unannotated loci come out as empties.
                buffer.add(GtcSnpAnnotation.fromLine(tokens));
            }
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        }
    }

}
