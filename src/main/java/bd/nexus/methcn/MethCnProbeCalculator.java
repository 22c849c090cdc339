/*
 * Turns parsed sample probes into log-ratio genome data against a loaded reference. loadReference
 * fills refFileProbes first. calculateProbes then attaches reference probes by target id, lets
 * ProbeFilter drop unusable probes and rename chromosomes, and takes the median intensity of the
 * autosome probes. It packs each remaining probe as a one-position region at MAPINFO with
 * log2(intensity / autosome median / reference median), and the result also carries the filter's
 * discarded percentage.
 */
package bd.nexus.methcn;

import bd.collections.genome.GenomeData;
import bd.collections.genome.GenomeDataBuilder;
import bd.collections.tbl.Tuple;
import bd.collections.tbl.Tuple$;
import bd.common.io.Streamable;
import bd.domainentities.core.DNASampleData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.Array;
import legacy.bd.util.CompletionException;

public class MethCnProbeCalculator {

  /**
   * Replaced by each loadReference call and only read afterwards, so one load can serve several
   * calculateProbes calls.
   */
  private final ArrayList<RefFileProbe> refFileProbes = new ArrayList<>();

  public void loadReference(Streamable referenceStream) {
    try (InputStream in = referenceStream.inputStream()) {
      // Clearing first makes a second load replace the list rather than add to it, and if reading
      // then fails the list stays empty.
      refFileProbes.clear();

      RefFileReader refFileReader = new RefFileReader();
      RefFileFormat fileFormat = refFileReader.readFileFormat(in);
      refFileReader.readHeader(in, fileFormat);
      final List<RefFileProbe> refProbes = refFileReader.readProbes(in, fileFormat);
      refFileProbes.addAll(refProbes);

    } catch (IOException e) {
      throw new CompletionException("Error reading methylation CN reference: " + e.getMessage());
    }
  }

  public MethCnProbesWithStats calculateProbes(OrganismInfo organism, MethCnProbesByChrom probesByChrom) {
    final Logger logger = Logger.getLogger(getClass().getPackage().getName());

    // Matching runs on the unfiltered raw groups, so even probes discarded later count toward the
    // check that every reference probe appears in the sample.
    matchWithReference(probesByChrom);

    ProbeFilter probeFilter = new ProbeFilter();
    // The filter's counters fill during this call, so the summary line and the percentage can only
    // be read after it.
    probesByChrom = probeFilter.filterProbes(organism.chromosomes(), probesByChrom);
    logger.info(probeFilter.createSummaryLine());
    final double percentDiscarded = probeFilter.percentDiscarded();

    final String[] autosomeNames = organism.autosomeChromosomeNames();
    final double autosomeMedian = calculateAutosomeMedian(autosomeNames, probesByChrom);

    GenomeData probes = packIntoGenomeData(probesByChrom, autosomeMedian);

    return new MethCnProbesWithStats(probes, percentDiscarded);
  }

  private HashMap<String, RefFileProbe> mapRefFileProbesById(List<RefFileProbe> refFileProbes) {
    HashMap<String, RefFileProbe> refFileProbesById = new HashMap<>(refFileProbes.size());
    for (RefFileProbe fileProbe : refFileProbes) {
      if (refFileProbesById.put(fileProbe.getTargetId(), fileProbe) != null)
        throw new CompletionException("Duplicate TargetId in reference file (" + fileProbe.getTargetId() + ")");
    }
    return refFileProbesById;
  }

  private void matchWithReference(MethCnProbesByChrom probesByRawChr) {
    final HashMap<String, RefFileProbe> refFileProbesById = mapRefFileProbesById(refFileProbes);
    // Copied before the removals below, so a miss can tell a repeated sample id from an id the
    // reference lacks. With reference ids A and B and sample ids A, C, A, the first A is attached,
    // C stays without a reference, and the second A throws.
    final HashSet<String> refFileProbeIds = new HashSet<>(refFileProbesById.keySet());

    for (List<MethCnProbe> rawChrProbes : probesByRawChr.getAllProbes()) {
      for (MethCnProbe probe : rawChrProbes) {
        final String targetId = probe.getTargetId();

        final RefFileProbe refFileProbe = refFileProbesById.remove(targetId);
        if (refFileProbe != null)
          probe.setRefFileProbe(refFileProbe);
        else if (refFileProbeIds.contains(targetId))
          throw new CompletionException("Duplicate TargetID (" + targetId + ") in raw sample probes");
      }
    }

    if (!refFileProbesById.isEmpty())
      throw new CompletionException("Reference contains " + refFileProbesById.size() + " probes not present in sample");
  }

  private double calculateAutosomeMedian(String[] autosomeNames, MethCnProbesByChrom probesByChrom) {
    int nIntensities = 0;
    for (String autosomeName : autosomeNames) {
      List<MethCnProbe> autosomeProbes = probesByChrom.getProbesOfChrom(autosomeName);
      if (autosomeProbes != null) // Not every autosome needs to be present
        nIntensities += autosomeProbes.size();
    }
    // Counting first sizes the array exactly, and with no autosome probes the median has nothing
    // to work on.
    if (nIntensities == 0)
      throw new CompletionException("No probes available to calculate required autosome median");

    double[] intensities = new double[nIntensities];
    nIntensities = 0;
    for (String autosomeName : autosomeNames) {
      List<MethCnProbe> autosomeProbes = probesByChrom.getProbesOfChrom(autosomeName);
      if (autosomeProbes != null)
        for (MethCnProbe probe : autosomeProbes) {
          // Relies on filtering having run first, which keeps NaN intensities out of the median.
          if (probe.isWithoutIntensity())
            throw new IllegalArgumentException("Expected upstream filtering of probes without intensity");
          intensities[nIntensities++] = probe.getIntensity();
        }
    }

    return Array.fastMedian(intensities);
  }

  private GenomeData packIntoGenomeData(MethCnProbesByChrom probesByChromosome, double autosomeMedian) {
    GenomeDataBuilder genomeDataBuilder = new GenomeDataBuilder(DNASampleData.doubleHeader());
    for (String chromName : probesByChromosome.getAllChromNames()) {
      List<MethCnProbe> chromProbes = probesByChromosome.getProbesOfChrom(chromName);
      for (MethCnProbe probe : chromProbes) {
        final int mapInfo = probe.getMapInfo();
        final double logRatio = probe.calcLogRatio(autosomeMedian);
        // Start and end are both MAPINFO, and the filter has already removed probes that carry the
        // undefined position.
        genomeDataBuilder.add(chromName, packIntoTuple(mapInfo, mapInfo, logRatio));
      }
    }
    return genomeDataBuilder.extract();
  }

  private Tuple packIntoTuple(int start, int end, double logRatio) {
    // Nests the values as ((start, end), logRatio).
    Tuple startTuple = Tuple$.MODULE$.singleton(start);
    Tuple endTuple = Tuple$.MODULE$.singleton(end);
    Tuple regionTuple = Tuple$.MODULE$.compound(startTuple, endTuple);
    Tuple logRatioTuple = Tuple$.MODULE$.singleton(logRatio);
    return Tuple$.MODULE$.compound(regionTuple, logRatioTuple);
  }
}
