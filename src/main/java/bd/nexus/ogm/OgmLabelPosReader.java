/*
 * Loads OGM label positions for an organism from a gzip-compressed UTF-8 text resource and groups
 * them by chromosome. The public method builds the resource path from the organism's species and
 * build and opens it through ResourceStore. It then hands the stream to a private chain that
 * decompresses it, validates the header and format lines, and passes every later line to an
 * OgmLabelPosParser built from the organism's chromosomes. Missing resources, bad headers and
 * malformed lines surface as CompletionException, and IOExceptions are rewrapped as one.
 */
package bd.nexus.ogm;

import bd.common.io.Outputable;
import bd.dbentities.core.ResourceStore;
import bd.dbentities.core.ResourceStore$;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

import scala.Option;

/**
 * Reads OGM label positions.
 */
public class OgmLabelPosReader {
    private static final Charset CHARSET = StandardCharsets.UTF_8;

    /**
     * Lines before the first one starting with this prefix are skipped, so a preamble of any
     * length is allowed.
     */
    private static final String HEADER_PREFIX = "#h ";

    /**
     * The header must match exactly, tab for tab; its nine names line up with the nine columns the
     * parser expects.
     */
    private static final String HEADER_LINE =
            HEADER_PREFIX + "CMapId\tContigLength\tNumSites\tSiteID\t" +
                    "LabelChannel\tPosition\tStdDev\tCoverage\tOccurrence";

    private static final String FORMAT_LINE =
            "#f int\tfloat\tint\tint\tint\tfloat\tfloat\tint\tint";

    public OgmLabelPosReader() {}

    /**
     * Returns OGM label genomic positions for an organism, read from the
     * specified file.
     * @param resourceStore store providing the organism resources
     * @param organism     organism of interest
     * @param ogmLabelPosFile name of the file containing the OGM label
     *                        genomic positions
     * @return OGM label positions, organized into collections by 0-based
     * chromosome index
     */
    public OgmLabelPosByChromIndex readOgmLabelPos(
            ResourceStore resourceStore, OrganismInfo organism,
            String ogmLabelPosFile
    ) {

        // Path is ORGANISMS_DIR/species/build/file, joined with "/".
        String ogmLabelPosResourcePath = String.join("/",
                ResourceStore$.MODULE$.ORGANISMS_DIR(), organism.species(),
                organism.build(), ogmLabelPosFile);
        Option<Outputable> stream = resourceStore.stream(ogmLabelPosResourcePath);
        if (!stream.isDefined()) {
            throw new CompletionException("Missing OGM label positions (" +
                    ogmLabelPosFile + ")");
        }

        // The opened stream is closed by the private readOgmLabelPos below.
        return readOgmLabelPos(stream.get().toStreamable().inputStream(),
                organism.chromosomes());

    }

    private OgmLabelPosByChromIndex readOgmLabelPos(
            InputStream in, ChromosomeInfo[] chromosomes
    ) {
        // try-with-resources closes the reader and, through it, the gzip and resource streams;
        // the resource stream is also closed directly if the reader cannot be created.
        try (InputStream resourceIn = in; BufferedReader reader = newBufferedReader(resourceIn)) {
            return readByChromIndex(reader, chromosomes);
        } catch (IOException e) {
            throw new CompletionException(
                    "Unable to read OGM label positions: " + e.getMessage());
        }
    }

    private BufferedReader newBufferedReader(InputStream in) throws IOException {
        // GZIPInputStream reads the gzip header on construction, so a resource that is not gzip
        // fails here with an IOException, which the catch above reports.
        GZIPInputStream gzIn = new GZIPInputStream(in);
        return new BufferedReader(new InputStreamReader(gzIn, CHARSET));
    }

    private OgmLabelPosByChromIndex readByChromIndex(
            BufferedReader in, ChromosomeInfo[] chromosomes
    ) throws IOException {
        // The header check must consume the header and format lines first, leaving the reader at
        // the first data line.
        readAndCheckHeader(in);
        return readOgmLabels(in, chromosomes);
    }

    private void readAndCheckHeader(BufferedReader in) throws IOException {
        String line = in.readLine();
        // An empty file is reported separately from a file that has lines but no header.
        if (line == null) {
            throw new CompletionException("Empty OGM label positions file.");
        }
        while ((line != null) && !line.startsWith(HEADER_PREFIX)) {
            line = in.readLine();
        }
        if (line == null) {
            String msg = "OGM label positions file is missing header (" +
                    HEADER_PREFIX + ").";
            throw new CompletionException(msg);
        }
        if (!line.equals(HEADER_LINE)) {
            String msg = "Unexpected OGM labels header line:\n(" + HEADER_LINE +
                    ")\n(" + line + ")";
            throw new CompletionException(msg);
        }
        // The format line must directly follow the header; end of input (null) also fails this
        // equals check.
        line = in.readLine();
        if (!FORMAT_LINE.equals(line)) {
            String msg = "Expected OGM labels format line (" + FORMAT_LINE + "):\n(" +
                    line + ")";
            throw new CompletionException(msg);
        }
    }

    private OgmLabelPosByChromIndex readOgmLabels(
            BufferedReader in, ChromosomeInfo[] chromosomes
    ) throws IOException {
        OgmLabelPosParser parser = new OgmLabelPosParser(chromosomes);
        String line;
        // Every line after the format line is treated as data, including blank or '#' lines. The
        // parser rejects any line that does not split into nine tab-separated columns.
        while ((line = in.readLine()) != null) {
            parser.parseLine(line);
        }
        return parser.getLabelPosByChromIndex();
    }
}
