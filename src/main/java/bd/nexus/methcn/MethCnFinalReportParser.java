/*
 * Reads a tab-separated sample probe file. The first line goes to RawProbeParser to locate the
 * needed columns. Each later line becomes a MethCnProbe, grouped under its raw CHR value, and the
 * groups are wrapped in a MethCnProbesByChrom for matching and filtering.
 */
package bd.nexus.methcn;

import bd.common.io.Streamable;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.util.CompletionException;

public class MethCnFinalReportParser {

  // Input is tab separated, with a header line naming at least the columns
  // TargetID, Intensity, CHR and MAPINFO (in any order).

  public MethCnProbesByChrom parseRawProbes(Streamable rawProbesStreamable) {
    // The reader is closed by try-with-resources whether parsing returns or throws, and an
    // IOException is rethrown as a CompletionException carrying only its message.
    try (BufferedReader in = rawProbesStreamable.reader()) {
      return readSampleProbes(in);
    } catch (IOException e) {
      throw new CompletionException("Unable to read raw sample probes: " + e.getMessage());
    }
  }

  private MethCnProbesByChrom readSampleProbes(BufferedReader in) throws IOException {
    String line;
    line = in.readLine();
    if (line == null)
      throw new CompletionException("Raw sample probes file is empty (not even a header line)");

    final RawProbeParser rawProbeParser = RawProbeParser.fromColumnNamesLine(line);

    Map<String, List<MethCnProbe>> probesByRawChr = new HashMap<>(32);
    while ((line = in.readLine()) != null) {
      final MethCnProbe probe = rawProbeParser.parseProbeLine(line);
      List<MethCnProbe> rawChrProbes =
          probesByRawChr.computeIfAbsent(probe.getChr(), rawChr -> new ArrayList<>());
      rawChrProbes.add(probe);
    }
    return new MethCnProbesByChrom(probesByRawChr);
  }
}
