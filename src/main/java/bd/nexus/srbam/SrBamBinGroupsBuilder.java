/*
 * Builds the bin groups for every chromosome of one organism build. It first reads a tab-separated
 * config resource to map the configured masking label to a file name. It then loads that file from
 * the GenomeMasking directory as per-chromosome binnable regions. Next it walks each chromosome's
 * regions in order, feeding them into one shared SrBamBinGroupsZone that cuts them into groups
 * near a target width. The zone's pending groups are resolved and copied out whenever the gap to
 * the next region exceeds the maximum bin gap, or the chromosome ends.
 */
package bd.nexus.srbam;

import bd.common.io.Outputable;
import bd.dbentities.core.ResourceStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

import scala.Option;

public class SrBamBinGroupsBuilder {
  
  private static final String GENOME_MASKING_DIR = "GenomeMasking";
  
  private static final Pattern TAB_PATTERN = Pattern.compile("\t");
  
  private final ResourceStore resourceStore;
  private final String resourceBasePath;
  private final ChromosomeInfo[] chromosomes;
  private final SrBamConfig config;
  private final OrganismInfo organism;
  private final boolean genderIsMale;
  
  public SrBamBinGroupsBuilder(ResourceStore resourceStore, OrganismInfo organism, SrBamConfig config, boolean genderIsMale) {
    this.resourceStore = resourceStore;
    // Every resource path this builder opens is rooted at Organisms/<species>/<build>.
    resourceBasePath = "Organisms/" + organism.species() + "/" + organism.build();
    this.organism = organism;
    this.chromosomes = organism.chromosomes();
    this.config = config;
    this.genderIsMale = genderIsMale;
  }
  
  /**
   * Regions must be fully read before bin placement starts, since placement only reads the packed
   * regions.
   */
  public SrBamBinGroups build() {
    SrBamBinnableRegions binnableRegions = determineBinnableRegions();
    return decideBinLocations(binnableRegions);
  }
  
  private SrBamBinnableRegions determineBinnableRegions() {
    SrBamBinnableRegions binnableRegions = new SrBamBinnableRegions(chromosomes.length);
    String genomeMaskingFile = genomeMaskingLabelToFile(config.getGenomeMaskingConfigFile(), config.getGenomeMaskingLabel());
    try (var inputStream = newBinnableRegionsStream(genomeMaskingFile)) {
      binnableRegions.readFromInputStream(chromosomes, inputStream, genomeMaskingFile);
      return binnableRegions;
    } catch (IOException e) {
      throw new CompletionException("Unable to close binnable regions input stream: " + e.getMessage());
    }
  }
  
  /**
   * Each line must have at least two tab-separated columns: the label, then the file name. Further
   * columns are ignored. A label seen twice throws, and the result is null when no line carries
   * the label.
   */
  private String genomeMaskingLabelToFile(String genomeMaskingConfigFile, String genomeMaskingLabel) {
    String genomeMaskingFile = null;
    String resourcePath = resourceBasePath + '/' + genomeMaskingConfigFile;
    Option<Outputable> stream = resourceStore.stream(resourcePath);
    if (stream.isDefined()) {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(stream.get().toStreamable().inputStream()))) {
        String line;
        while ((line = in.readLine()) != null) {
          String[] values = TAB_PATTERN.split(line);
          if (values.length < 2) {
            throw new CompletionException("Expected at least two columns '" + line + "' (" + resourcePath + ")");
          }
          if (values[0].equals(genomeMaskingLabel)) {
            if (genomeMaskingFile != null) {
              throw new CompletionException("Duplicate label '" + values[0] + "' (" + resourcePath + ")");
            }
            genomeMaskingFile = values[1];
          }
        }
      } catch (IOException e) {
        throw new CompletionException("Unable to close input stream (" + resourcePath + ")");
      }
    } else {
      throw new CompletionException("Missing genome masking data ( " + resourcePath + "");
    }
    return genomeMaskingFile;
  }
  
  /**
   * The caller owns the returned stream and closes it through try-with-resources.
   */
  private InputStream newBinnableRegionsStream(String genomeMaskingFile) {
    String resourcePath = resourceBasePath + '/' + GENOME_MASKING_DIR + '/' + genomeMaskingFile;
    Option<Outputable> stream = resourceStore.stream(resourcePath);
    if (stream.isDefined()) {
      return stream.get().toStreamable().inputStream();
    } else {
      throw new CompletionException("Missing genome masking data (" + resourcePath + ")");
    }
  }
  
  private SrBamBinGroups decideBinLocations(SrBamBinnableRegions binnableRegions) {
    final int maximumBinGap = config.getMaximumBinGap();
    // One zone serves all chromosomes. Its pending bins and groups are emptied on each
    // chromosome's final region, so nothing is carried from one chromosome into the next.
    var binGroupsZone = new SrBamBinGroupsZone(config, organism.getPARRegionData(), genderIsMale);
    ArrayList<ArrayList<SrBamBinGroup>> allBinGroups = new ArrayList<>(chromosomes.length);
    
    for (int chromosomeIndex = 0; chromosomeIndex < chromosomes.length; chromosomeIndex++) {
      var binGroups = new ArrayList<SrBamBinGroup>();
      // A chromosome with no regions still gets an empty list, so list index i keeps matching
      // chromosome index i.
      int[] packedRegions = binnableRegions.ofChromosome(chromosomeIndex);
      if (packedRegions == null) {
        allBinGroups.add(binGroups);
        continue;
      }
      
      int previousRegionEnd = 0;
      for (int pr = 0; pr < packedRegions.length; pr += 2) {
        int regionStart = packedRegions[pr];
        int regionEnd = packedRegions[pr + 1];
        // Verify packed region bounds.
        if (regionStart < chromosomes[chromosomeIndex].minStart || regionEnd > chromosomes[chromosomeIndex].maxEnd) {
          throw new CompletionException("Masking regions are not compatible with genome build.");
        }
        // Regions must be strictly ascending and non-overlapping; adjacent ones such as end 100
        // then start 101 pass. Since previousRegionEnd starts at 0, a first region starting at 0
        // is rejected.
        if (previousRegionEnd >= regionStart) {
          throw new CompletionException("Binnable regions overlap / out-of-order");
        }
        previousRegionEnd = regionEnd;
        
        String chromosomeName = organism.getChromosomeByNumber(chromosomeIndex);
        // The width is recomputed per region, because the male X/Y correction depends on how much
        // of the region lies in PAR.
        int correctedTargetWidth = binGroupsZone.computeCorrectedBinWidth(chromosomeName, regionStart, regionEnd);
        binGroupsZone.addRegion(correctedTargetWidth, regionStart, regionEnd);
        
        boolean isLastRegion;
        if (pr + 2 < packedRegions.length) {
          int nextRegionStart = packedRegions[pr + 2];
          // The gap counts the unlisted bases between regions. For example, end 1000 and next
          // start 1201 give 200; with a maximum gap of 200 this is not over the limit, so grouping
          // continues across the gap.
          isLastRegion = (nextRegionStart - regionEnd) - 1 > maximumBinGap;
        } else {
          // The final region of a chromosome always closes the zone.
          isLastRegion = true;
        }
        if (isLastRegion) {
          // Leftover bins under the minimum width are merged into the previous group. For that
          // check this uses the width computed for the current region.
          binGroupsZone.resolveRemainingBins(correctedTargetWidth);
          binGroupsZone.dumpBinGroupsTo(binGroups);
        }
      }
      allBinGroups.add(binGroups);
    }
    
    return new SrBamBinGroups(allBinGroups);
  }
  
}
