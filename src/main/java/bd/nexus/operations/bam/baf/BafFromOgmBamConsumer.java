/*
 * Builds the OGM BAF calculator from a gzip-compressed cluster file. That file is decompressed as
 * US-ASCII text and parsed by BafFromOgmLabelCounters into a list of integer-keyed maps of label
 * counters, which is then handed to the calculator. As with the SNP consumer, the file is opened
 * locally when readable and otherwise from the resource store, so setOrganism must run first.
 */
package bd.nexus.operations.bam.baf;

import bd.common.io.Outputable;
import bd.nexus.settings.BAMParam;

import htsjdk.samtools.SAMFileHeader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import legacy.bd.util.CompletionException;

import scala.Option;

// a BAM consumer that calculates BAFs
public class BafFromOgmBamConsumer extends AbstractBafFromBamConsumer<BafFromOgmLabelCalcs> {
    private static final String CLUSTER_FILE_EXT = ".tsv.gz";
    private static final Charset CLUSTER_FILE_CHARSET = StandardCharsets.US_ASCII;

    private final OgmBafCalcParams bafCalcParams;

    public BafFromOgmBamConsumer(OgmBafCalcParams bafCalcParams) {
        this.bafCalcParams = bafCalcParams;
    }

    /**
     * The sort order is not consulted; the same calculator is built for any order.
     */
    @Override
    public void setBamReadMappingSortOrder(SAMFileHeader.SortOrder sortOrder) {
        // read the OGM cluster file
        String clusterFile = bafCalcParams.getClusterFile();
        // Only names ending in ".tsv.gz" are accepted, and any other name fails the job.
        if (clusterFile.endsWith(CLUSTER_FILE_EXT)) {
            ArrayList<TreeMap<Integer,OgmLabelCounter>> allLabelCounters = readLabelCounters();
            bafFromBamCalcs = new BafFromOgmLabelCalcs(bafCalcParams, chromosomes, allLabelCounters);
        } else {
            String msg = "Unrecognized OGM BAF cluster file type (" + clusterFile + ")";
            throw new CompletionException(msg);
        }
    }

    private ArrayList<TreeMap<Integer,OgmLabelCounter>> readLabelCounters() {
        // Closing the reader also closes the gzip and underlying streams, and read errors become a
        // CompletionException.
        try (BufferedReader in = newClusterFileReader()) {
            return new BafFromOgmLabelCounters().readAll(bafCalcParams, chromosomes, in);
        } catch (IOException e) {
            throw new CompletionException("Unable to read OGM BAF clusters: " + e.getMessage());
        }
    }

    private BufferedReader newClusterFileReader() throws IOException {
        InputStream raw = newClusterFileStream();
        // The GZIPInputStream constructor reads the gzip header, so it can throw on a non-gzip or
        // truncated stream.
        GZIPInputStream in;
        try {
            in = new GZIPInputStream(raw);
        } catch (IOException e) {
            // No try-with-resources owns the raw stream yet, so it is closed here before the
            // exception is rethrown.
            raw.close();
            throw e;
        }
        return new BufferedReader(new InputStreamReader(in, CLUSTER_FILE_CHARSET));
    }

    // opens the cluster file locally if readable, otherwise from the resource store
    private InputStream newClusterFileStream() throws IOException {
        InputStream inputStream;
        String clusterFile = bafCalcParams.getClusterFile();
        Path localClusterFile = Paths.get(clusterFile);
        if (Files.isReadable(localClusterFile)) {
            inputStream = Files.newInputStream(localClusterFile);
        }
        else {
            // The configured name is resolved beneath the species/build cluster directory, and the
            // error below reports this full resource path.
            String resourcePath = BAMParam.ogmBafClusterPath(organismSpecies, organismBuild) + "/" + clusterFile;
            Option<Outputable> stream = resourceStore.stream(resourcePath);
            if (stream.isDefined()) {
                inputStream = stream.get().toStreamable().inputStream();
            }
            else {
                throw new IOException("Missing OGM BAF cluster file (" + resourcePath + ")");
            }
        }
        return inputStream;
    }
}
