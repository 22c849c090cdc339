package bd.nexus.srbam;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.util.CompletionException;

/**
 * Collection of regions where bins are allowed to span.
 * All regions have been sanitized to be within chromosome boundaries,
 * sorted by start position,
 * and are non-overlapping on each chromosome.
 */
class SrBamBinnableRegions {

    // members for assigning empty-regions to chromosomes with nothing defined
    private static final int[] EMPTY_REGIONS = new int[0];
    /**
     * Slot i holds the packed regions of chromosome i; chromosomes without regions share the one
     * EMPTY_REGIONS array, so callers must not write into a returned array.
     */
    private final ArrayList<int[]> binnableRegions; // by chromosome index

    /**
     * Constructor
     *
     * @param nChromosomes number of chromosomes (used for creating chromosome index offsets)
     */
    SrBamBinnableRegions(final int nChromosomes) {
        // Pre-filling with empty regions lets ofChromosome answer for every index before any file
        // has been read.
        binnableRegions = new ArrayList<>(nChromosomes);
        for (int c = 0; c < nChromosomes; ++c) {
            binnableRegions.add(EMPTY_REGIONS);
        }
    }

    /**
     * @param chromosomeIndex index of the chromosome
     * @return binnable regions of the chromosome
     */
    int[] ofChromosome(final int chromosomeIndex) {
        // Throws IndexOutOfBoundsException for an index outside the chromosome count of the last
        // fill.
        return binnableRegions.get(chromosomeIndex);
    }

    /**
     * Read in a binnable regions file.
     * If the file-name ends in '.bpr' (BinaryPlainRegions format) reads from the stream directly into packed regions.
     * Else, makes the often-lengthy extra step of parsing the stream by lines, as if it is a BED file.
     *
     * @param chromosomes         information for each chromosome
     * @param inputStream         the input stream to be read
     * @param genomeMaskingFile binnable-regions file just the file name to be used in any log-messages
     */
    void readFromInputStream(final ChromosomeInfo[] chromosomes, final InputStream inputStream,
            final String genomeMaskingFile) {
        // Only the exact lowercase ".bpr" suffix selects the binary reader; every other name,
        // including ".BPR", is parsed line by line as BED.
        if (genomeMaskingFile.endsWith(".bpr")) {
            readFromBprInputStream(chromosomes, inputStream, genomeMaskingFile);
        } else {
            readFromBedInputStream(chromosomes, inputStream, genomeMaskingFile);
        }
    }

    /**
     * Read in a BED file with binnable regions.
     * If invalid regions, logs warnings and recovers.
     *
     * @param chromosomes information for each chromosome
     * @param bedFile     BED file with binnable regions
     */
    void readFromBedFile(final ChromosomeInfo[] chromosomes, final Path bedFile) {
        // The stream is closed here even when parsing throws; the IOException is rewrapped so
        // callers see a single failure type.
        try (InputStream inputStream = Files.newInputStream(bedFile)) {
            readFromBedInputStream(chromosomes, inputStream, bedFile.getFileName().toString());
        } catch (IOException e) {
            throw new CompletionException(
                    "Unable to read binnable regions BED file (" + bedFile + "): " + e.getMessage());
        }
    }

    /**
     * Read in a BED file with binnable regions via an input stream
     * If invalid regions, logs warnings and recovers.
     *
     * @param chromosomes         information for each chromosome
     * @param inputStream input stream from the BED file
     * @param genomeMaskingFile binnable-regions file just the file name to be used in any log-messages
     */
    private void readFromBedInputStream(final ChromosomeInfo[] chromosomes, final InputStream inputStream,
            final String genomeMaskingFile) {
        // parse and sanitise the raw region-definitions
        final SrBamBinRegParser parser = new SrBamBinRegParser(chromosomes, genomeMaskingFile);
        // These steps must stay in this order: merging assumes sorted regions, and sorting assumes
        // regions already clipped to chromosome bounds.
        parser.parseRawRegionsFromInputStream(inputStream);
        parser.applyChromosomeBoundsToRawRegions();
        parser.sortChromosomeRegionsByPosition();
        parser.mergeOverlappingSortedRegions();

        // copy over to binned-regions by chromosome index
        final HashMap<String, int[]> binRegByChromName = parser.packedBinnableRegions();
        // Clearing and refilling in chromosome order keeps the list index aligned with the
        // chromosomes array, whatever the previous size was.
        binnableRegions.clear();
        for (ChromosomeInfo chromosome : chromosomes) {
            // Parsed chromosome names that the organism lacks are simply never looked up here, so
            // they are dropped without a warning on this path.
            final int[] chromBinReg = binRegByChromName.get(chromosome.name);
            binnableRegions.add((chromBinReg == null) ? EMPTY_REGIONS : chromBinReg);
        }

        // handle warnings statistics
        logWarnings(genomeMaskingFile, parser.warningsSummary());
    }

    // -------- readFromBprFile/InputStream and fromPackedRegions --------------------------------------------------------------------

    void readFromBprFile(final ChromosomeInfo[] chromosomes, final Path bprFile) {
        // Reading the whole file fills bpr before its packed regions are taken out.
        final BinaryPlainRegions bpr = new BinaryPlainRegions();
        final BinaryPlainRegionsFileReader bprFileReader = new BinaryPlainRegionsFileReader(bpr);
        bprFileReader.readFile(bprFile);
        fromPackedRegions(chromosomes, bpr.getRawPackedRegions(), bprFile.getFileName().toString());
    }

    /**
     * Read in a binary plain regions file via an input stream
     *
     * @param chromosomes information for each chromosome
     * @param inputStream input stream from a binnable-regions file
     * @param genomeMaskingFile binnable-regions file name to be used in any log-messages
     */
    private void readFromBprInputStream(final ChromosomeInfo[] chromosomes, final InputStream inputStream,
            final String genomeMaskingFile) {
        // read from stream directly into packed regions
        final BinaryPlainRegions bpr = new BinaryPlainRegions();
        // The stream reader takes the file name only for its messages; the caller keeps ownership
        // of the stream.
        final BinaryPlainRegionsStreamReader bprStreamReader = new BinaryPlainRegionsStreamReader(bpr);
        bprStreamReader.readStream(inputStream, genomeMaskingFile);
        fromPackedRegions(chromosomes, bpr.getRawPackedRegions(), genomeMaskingFile);
    }

    /**
     * Set up binnable-regions from a map of packed regions.
     * Checks for un-recognised chromosome names.
     *
     * @param chromosomes              information for each chromosome
     * @param packedRegionsByChromosome packed regions by plain chromosome name
     * @param genomeMaskingFile binnable-regions file name to be used in any log-messages
     */
    void fromPackedRegions(final ChromosomeInfo[] chromosomes,
            final Map<String, int[]> packedRegionsByChromosome, final String genomeMaskingFile) {
        // String copies of keys in packedRegionsByChromosome so that we can find
        // unrecognised chromosomes in the map not used by the organism
        final HashSet<String> unrecognizedChromosomes = new HashSet<>(packedRegionsByChromosome.keySet());

        // process each chromosome for the organism with available(or null) regions
        binnableRegions.clear();
        // Output order follows the chromosomes array, not the map, so a missing map entry still
        // takes its index with an empty array.
        for (ChromosomeInfo chromosome : chromosomes) {
            int[] packedRegions = packedRegionsByChromosome.get(chromosome.name);
            if (packedRegions == null) {
                packedRegions = EMPTY_REGIONS;
            }
            binnableRegions.add(packedRegions);
            // Whatever is left in the set after this loop is a key naming no organism chromosome.
            unrecognizedChromosomes.remove(chromosome.name);
        }
        // The packed arrays are stored as given, with no clipping, sorting or merging, so they are
        // assumed to be prepared already.
        logWarnings(genomeMaskingFile, makeUnrecognizedChromosomeWarnings(unrecognizedChromosomes));
    }

    /**
     * Messages go out at INFO, not WARNING, on the package logger, each one tagged with the file
     * name.
     */
    private void logWarnings(final String genomeMaskingFile, final List<String> warnings) {
        if (!warnings.isEmpty()) {
            final Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
            for (String warningMessage : warnings) {
                logger.log(Level.INFO, "Binnable regions (" + genomeMaskingFile + "): " + warningMessage);
            }
        }
    }

    /**
     * Gives at most one message listing every unknown name separated by spaces; the order of names
     * follows HashSet iteration and is not stable.
     */
    private List<String> makeUnrecognizedChromosomeWarnings(final HashSet<String> unrecognizedChromosomes) {
        // the warnings to be returned
        final List<String> warnings;

        // create the warnings (unless there were none)
        if (unrecognizedChromosomes.isEmpty()) {
            warnings = Collections.emptyList();
        } else {
            // make a big space-separated list of unknown chromosome-names
            final StringBuilder warning = new StringBuilder();
            // Only the wording changes for singular versus plural; the list of names is built the
            // same way.
            if (unrecognizedChromosomes.size() > 1) {
                warning.append("Unrecognized chromosomes:");
            } else {
                warning.append("Unrecognized chromosome:");
            }
            for (String unrecognizedChromosome : unrecognizedChromosomes) {
                warning.append(' ');
                warning.append(unrecognizedChromosome);
            }
            warnings = Collections.singletonList(warning.toString());
        }
        return warnings;
    } /* end makeUnrecognizedChromosomeWarnings */
}
