package bd.nexus.methcn;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;

/** Probes grouped by chromosome name.
 * While parsing the sample file the names are in raw format, because chromosome mapping info is
 * not available yet; after filtering they are the mapped nexus names.
 * @see #getAllChromNames()
 * @see #getProbesOfChrom(String) */
@EqualsAndHashCode
public class MethCnProbesByChrom {

  /**
   * The map is not copied, so it stays shared with the caller.
   */
  private final Map<String, List<MethCnProbe>> probesByChrom;

  Set<String> getAllChromNames() { return probesByChrom.keySet(); }

  Collection<List<MethCnProbe>> getAllProbes() { return probesByChrom.values(); }

  /**
   * Returns null for a chromosome with no probes.
   */
  List<MethCnProbe> getProbesOfChrom(String chromName) {
    return probesByChrom.get(chromName);
  }

  public MethCnProbesByChrom(Map<String, List<MethCnProbe>> probesByChrom) {
    this.probesByChrom = probesByChrom;
  }
}
