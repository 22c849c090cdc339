/*
 * Turns BED lines into per-chromosome lists of one-based regions, then cleans and packs them into
 * int arrays of alternating start and end. The intended call order is: construct with the
 * chromosomes, parse, apply chromosome bounds, sort, merge, pack, then read the warnings summary;
 * merging assumes a sorted list. The stages share the region lists and a warnings object. Each
 * dropped, swapped, clipped or merged region is logged at INFO and its kind recorded. Too many
 * warnings abort the whole run with a CompletionException.
 */
package bd.nexus.srbam;

import bd.domainentities.core.SimpleOrganismInfo;

import htsjdk.tribble.TribbleException;
import htsjdk.tribble.bed.BEDCodec;
import htsjdk.tribble.bed.BEDFeature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.util.CompletionException;

/**
 * Methods to parse for regions from files.
 *
 */
class SrBamBinRegParser {

    /**
     * Shared by every stage, so the warning limit counts warnings from all stages together.
     */
    private final Warnings warnings;
    /**
     * Keyed by chromosome name; every known chromosome has a list, even an empty one.
     */
    private final HashMap<String,ArrayList<Region>> allRegions;
    private final HashMap<String,Integer> allMaxEnds;

    /**
     * Logs each warning, remembers which kinds occurred and enforces the warning limit.
     */
    private static class Warnings {
        private static final String WARNING_PREFIX = "Binnable regions (";
        private static final int MAX_WARNINGS = 100;

        private enum Summary {
            UNMATCHED_CHROMOSOME("unrecognized chromosome"),
            REGION_INVERTED("region start greater thant end"),
            REGION_OUTSIDE("region outside of chromosome bounds"),
            REGION_CLIPPED("region clipped to chromosome bounds"),
            REGION_OVERLAP("overlapping regions merged");

            private final String description;

            Summary(String description) {
                // Each summary text gets the fixed prefix here, so descriptions() returns
                // ready-to-show lines.
                this.description = "binnable-regions: " + description;
            }
        }

        private final Logger logger;
        private final EnumSet<Summary> summaries;
        private final String path;
        private int nWarnings;

        Warnings(String path) {
            this.logger = Logger.getLogger(getClass().getPackage().getName());
            this.summaries = EnumSet.noneOf(Summary.class);
            this.path = path;
            this.nWarnings = 0;
        }

        private void message(Summary summary, String msg) {
            logger.log(Level.INFO, WARNING_PREFIX + path + "): " + msg);
            summaries.add(summary);
            // The check uses the count before incrementing, so warnings 1 to 101 pass and the
            // 102nd is logged and then throws.
            if (nWarnings++ > MAX_WARNINGS) {
                throw new CompletionException(
                        WARNING_PREFIX + path + "): " +
                        "exceeded maximum (" + MAX_WARNINGS + ") warnings: failed to create reference");
            }
        }

        /**
         * Returns each kind that occurred once, in enum declaration order, whatever order the
         * warnings came in.
         */
        private List<String> descriptions() {
            ArrayList<String> descriptions = new ArrayList<>(summaries.size());
            for (Summary summary : Summary.values()) {
                if (summaries.contains(summary)) {
                    descriptions.add(summary.description);
                }
            }
            return descriptions;
        }
    }

    /**
     * Mutable so the bounds and merge stages can change regions in place. Ordered by start, then
     * by end.
     */
    private static class Region implements Comparable<Region> {
        private int start;
        private int end;

        private Region(int start, int end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public int compareTo(Region that) {
            int cmp = this.start - that.start;
            if (cmp == 0) {
                cmp = this.end - that.end;
            }
            return cmp;
        }
    }

    /**
     * Sets up an empty list and a maxEnd for each chromosome name. A repeated name, or a minStart
     * other than 0 or 1, throws IllegalStateException.
     */
    SrBamBinRegParser(ChromosomeInfo[] chromosomes, String path) {
        this.warnings = new Warnings(path);

        this.allRegions = new HashMap<>(chromosomes.length);
        this.allMaxEnds = new HashMap<>(chromosomes.length);
        for (ChromosomeInfo chromosome : chromosomes) {
            if (this.allRegions.put(chromosome.name, new ArrayList<>()) != null) {
                throw new IllegalStateException("Duplicate chromosome (" + chromosome.name + ")");
            }
            if (chromosome.minStart != 0 && chromosome.minStart != 1) {
                throw new IllegalStateException(
                        "Unexpected minStart=" + chromosome.minStart + " (" + chromosome.name + ")");
            }
            if (this.allMaxEnds.put(chromosome.name, chromosome.maxEnd) != null) {
                throw new IllegalStateException("Duplicate chromosome (" + chromosome.name + ")");
            }
        }
    }

    /**
     * Only collects raw regions; inversion, bounds and overlap are dealt with by the later stages.
     */
    void parseRawRegionsFromInputStream(InputStream inputStream) {
        BEDCodec bedCodec = new BEDCodec();

        // Closing the reader also closes the caller's stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1))) {
            String line;
            while ((line = reader.readLine()) != null) {
                BEDFeature bedFeature = bedCodec.decode(line);
                // Lines for which the codec produces no feature are skipped without a warning.
                if (bedFeature != null) {
                    String chromName = bedFeature.getContig();
                    int start = bedFeature.getStart(); // 1-based start
                    int end = bedFeature.getEnd();
                    // Map the name to the canonical form
                    chromName = SimpleOrganismInfo.getCanonicalChromName(chromName);
                    // Only accept regions on known chromosomes
                    ArrayList<Region> chromRegions = allRegions.get(chromName);
                    if (chromRegions == null) {
                        String msg = "ignoring line: unrecognized chromosome: " +
                                chromName + " (" + bedFeature.getDescription() + ")";
                        // Counts toward the warning limit, so more than 101 lines on unknown
                        // chromosomes abort parsing.
                        warnings.message(Warnings.Summary.UNMATCHED_CHROMOSOME, msg);
                        continue;
                    }
                    chromRegions.add(new Region(start, end));
                }
            }
        } catch (IOException e) {
            throw new CompletionException("Unable to read binable regions input stream: " + e.getMessage());
        } catch (TribbleException.MalformedFeatureFile e) {
            throw new CompletionException("HTSJDK library could not parse BED file (" + e.getMessage() + ")");
        } catch (TribbleException e) {
            throw new CompletionException("HTSJDK library could not read BED file (" + e.getMessage() + ")");
        }
    }

    /**
     * The lower bound is always 1, even for chromosomes whose minStart is 0. A region with start
     * after end is swapped first, so later checks see start no greater than end. With maxEnd 1000,
     * 900..1200 is clipped to 900..1000, while 1200..1100 is swapped to 1100..1200 and then
     * discarded.
     */
    void applyChromosomeBoundsToRawRegions() {
        for (Map.Entry<String,ArrayList<Region>> entry : allRegions.entrySet()) {
            String chromName = entry.getKey();
            ArrayList<Region> chromRegions = entry.getValue();
            int minStart = 1;
            // Both maps hold the same names, so this lookup always finds a value.
            int maxEnd = allMaxEnds.get(chromName);

            Iterator<Region> regionIterator = chromRegions.iterator();
            while (regionIterator.hasNext()) {
                Region region = regionIterator.next();
                if (region.start > region.end) {
                    int tmp = region.start;
                    region.start = region.end;
                    region.end = tmp;
                    String msg = "inverting region start/end: " + chromName + ": " +
                            region.end + "_" + region.start + " => " + region.start + "_" + region.end;
                    warnings.message(Warnings.Summary.REGION_INVERTED, msg);
                }
                if (region.start > maxEnd || region.end < minStart) {
                    // Removing through the iterator keeps the loop valid while the list shrinks.
                    regionIterator.remove();
                    String msg = "discarding region: completely outside of chromosome: " +
                            chromName + ": " + region.start + "_" + region.end + " outside of " + minStart + "_" + maxEnd;
                    warnings.message(Warnings.Summary.REGION_OUTSIDE, msg);
                    continue;
                }
                if (region.start < minStart || region.end > maxEnd) {
                    int oldStart = region.start;
                    int oldEnd = region.end;
                    if (region.start < minStart) {
                        region.start = minStart;
                    }
                    if (region.end > maxEnd) {
                        region.end = maxEnd;
                    }
                    String msg = "clipping region bounds: " + chromName + ": " +
                            oldStart + "_" + oldEnd + " => " + region.start + "_" + region.end;
                    warnings.message(Warnings.Summary.REGION_CLIPPED, msg);
                }
            }
        }
    }

    /**
     * Must run before merging, which only compares each region with the previous one.
     */
    void sortChromosomeRegionsByPosition() {
        for (ArrayList<Region> chromRegions : allRegions.values()) {
            Collections.sort(chromRegions);
        }
    }

    /**
     * Joins regions that overlap or touch: 1..100 with 101..150 gives 1..150, and 1..100 with
     * 50..80 stays 1..100. 1..100 with 102..110 stay separate. Each join is a warning, so input
     * with many touching regions can reach the warning limit.
     */
    void mergeOverlappingSortedRegions() {
        for (Map.Entry<String,ArrayList<Region>> entry : allRegions.entrySet()) {
            String chromName = entry.getKey();
            ArrayList<Region> chromRegions = entry.getValue();

            Iterator<Region> regionIterator = chromRegions.iterator();
            if (regionIterator.hasNext()) {
                Region prevRegion = regionIterator.next();
                while (regionIterator.hasNext()) {
                    Region region = regionIterator.next();
                    if (region.start <= prevRegion.end + 1) {
                        regionIterator.remove();
                        int prevEnd = prevRegion.end;
                        // Takes the larger end because a later region can lie fully inside the
                        // previous one.
                        prevRegion.end = Math.max(region.end, prevRegion.end);
                        String msg = "merging region: " + chromName + ": " +
                                region.start + "_" + region.end + " + " + prevRegion.start + "_" + prevEnd +
                                " => " + prevRegion.start + "_" + prevRegion.end;
                        warnings.message(Warnings.Summary.REGION_OVERLAP, msg);
                    } else {
                        // Only a region that does not join becomes the new comparison point.
                        prevRegion = region;
                    }
                }
            }
        }
    }

    /**
     * Chromosomes left with no regions get no entry in the returned map. The arrays hold start,
     * end pairs in list order.
     */
    HashMap<String,int[]> packedBinnableRegions() {
        HashMap<String,int[]> binnableRegions = new HashMap<>(allRegions.size());

        for (Map.Entry<String,ArrayList<Region>> entry : allRegions.entrySet()) {
            String chromName = entry.getKey();
            ArrayList<Region> chromRegions = entry.getValue();

            if (!chromRegions.isEmpty()) {
                int[] intbuf = new int[2 * chromRegions.size()];
                int n = 0;
                for (Region region : chromRegions) {
                    intbuf[n++] = region.start;
                    intbuf[n++] = region.end;
                }
                if (binnableRegions.put(chromName, intbuf) != null) {
                    throw new IllegalStateException("Duplicate chromosome (" + chromName + ")");
                }
            }
        }

        return binnableRegions;
    }

    /**
     * Meant to be read after the other stages, since it reports only the kinds seen so far.
     */
    List<String> warningsSummary() {
        return warnings.descriptions();
    }
}
