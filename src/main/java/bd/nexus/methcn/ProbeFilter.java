/*
 * Drops sample probes that cannot be placed or scored, renames the kept groups to the organism's
 * chromosome names, and counts each discard reason as it goes. A whole raw chromosome group is
 * dropped when its name is empty or unknown. Within a kept group, each probe is tested for
 * position, then intensity, then reference, so it adds to at most one discard count. The counters
 * are instance state that add up across calls, so createSummaryLine and percentDiscarded cover
 * every filterProbes call on this instance.
 */
package bd.nexus.methcn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.util.CompletionException;

class ProbeFilter {
  private int nTotalProbesInFile = 0;
  private int nProbesWithoutAnyChr = 0;
  private int nProbesWithoutNxcChr = 0;
  private int nProbesWithoutMapInfo = 0;
  private int nProbesWithoutIntensity = 0;
  private int nProbesWithoutReference = 0;
  private int nProbesPassedFilter = 0;

  MethCnProbesByChrom filterProbes(ChromosomeInfo[] chromosomes, MethCnProbesByChrom unfilteredProbesByChr) {
    HashMap<String, List<MethCnProbe>> filteredProbesByChr = new HashMap<>(chromosomes.length);
    final Map<String, String> chrRawToNxcName = createChrRawToNxcName(chromosomes);

    final ArrayList<String> chrRawNames = new ArrayList<>(unfilteredProbesByChr.getAllChromNames());
    for (String chrRawName : chrRawNames) {
      final List<MethCnProbe> unfilteredProbes = unfilteredProbesByChr.getProbesOfChrom(chrRawName);
      final int nUnfilteredProbes = unfilteredProbes.size();
      nTotalProbesInFile += nUnfilteredProbes;

      if (chrRawName.isEmpty()) {
        nProbesWithoutAnyChr += nUnfilteredProbes;
        continue; // discard
      }

      final String chrNxcName = chrRawToNxcName.get(chrRawName);
      if (chrNxcName == null) {
        nProbesWithoutNxcChr += nUnfilteredProbes;
        continue; // discard
      }

      final List<MethCnProbe> filteredProbes = filterProbes(unfilteredProbes);
      // Two raw names that map to the same organism chromosome, such as "chr1" and "1" both
      // present in the file, would otherwise overwrite each other's probes.
      if (filteredProbesByChr.put(chrNxcName, filteredProbes) != null)
        throw new CompletionException(
            "Chromosome mapping not unique (" + chrRawName + " -> " + chrNxcName + ")");
    }
    return new MethCnProbesByChrom(filteredProbesByChr);
  }

  private HashMap<String, String> createChrRawToNxcName(ChromosomeInfo[] chromosomes) {
    HashMap<String, String> chrRawToNxcName = new HashMap<>(2 * chromosomes.length);
    for (ChromosomeInfo chromosome : chromosomes) {
      // Both the full name and its short form map to the full name.
      chrRawToNxcName.put(chromosome.name, chromosome.name);
      chrRawToNxcName.put(chromosome.shortName(), chromosome.name);
    }
    final String chrM = chrRawToNxcName.get("chrM");
    if (chrM != null) { // mtDNA may also be named chrMT or MT in the input
      chrRawToNxcName.putIfAbsent("chrMT", chrM);
      chrRawToNxcName.putIfAbsent("MT", chrM);
    }
    return chrRawToNxcName;
  }

  private List<MethCnProbe> filterProbes(List<MethCnProbe> unfilteredProbes) {
    ArrayList<MethCnProbe> filteredProbes = new ArrayList<>(unfilteredProbes.size());
    for (MethCnProbe probe : unfilteredProbes) {
      if (probe.isWithoutMapInfo()) {
        ++nProbesWithoutMapInfo;
        continue;
      }

      if (probe.isWithoutIntensity()) {
        ++nProbesWithoutIntensity;
        continue;
      }

      if (probe.isWithoutReference()) {
        ++nProbesWithoutReference;
        continue;
      }

      filteredProbes.add(probe);
    }
    // Only kept probes are added here, since each discarded probe was already counted once above.
    nProbesPassedFilter += filteredProbes.size();
    return filteredProbes;
  }

  String createSummaryLine() {
    return "MethCnFilter:" +
        " TotalInFile=" + nTotalProbesInFile +
        " WithoutAnyChr=" + nProbesWithoutAnyChr +
        " WithoutNxcChr=" + nProbesWithoutNxcChr +
        " WithoutMapInfo=" + nProbesWithoutMapInfo +
        " WithoutIntensity=" + nProbesWithoutIntensity +
        " WithoutReference=" + nProbesWithoutReference +
        " PassedFilter=" + nProbesPassedFilter;
  }

  double percentDiscarded() {
    long nDiscarded = nTotalProbesInFile - nProbesPassedFilter;
    // An empty input gives 0 instead of dividing by zero; for example, 200 probes with 150 passing
    // gives 25.0.
    return nTotalProbesInFile == 0 ? 0 : ((100.0 * nDiscarded) / nTotalProbesInFile);
  }
}
