package bd.nexus.io.idat;

import bd.nexus.methcn.MethCnProbe;
import bd.nexus.methcn.MethCnProbesByChrom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import legacy.bd.util.CompletionException;

public class MethCnProbeCreator {

  public MethCnProbesByChrom createProbes(
      List<MethLocus> methLoci, ParsedIdat grnIdat, ParsedIdat redIdat) {
    // Both maps are built before any locus is looked at, so a bad IDAT fails before probe creation
    // starts.
    HashMap<Integer, Short> grnIntensities = createIntensitiesByAddress(grnIdat);
    HashMap<Integer, Short> redIntensities = createIntensitiesByAddress(redIdat);

    // Loci without chromosome or position are kept too: the probe filter counts and drops them,
    // and the reference may list them.
    HashMap<String, List<MethCnProbe>> probesByRawChr = new HashMap<>(25);

    for (MethLocus methLocus : methLoci) {
        // Locus type is chosen by whether address B is set, as defined by MethLocus.isInfiniumOne.
        int intensity =
            methLocus.isInfiniumOne()
                ? intensityForInfiniumOne(methLocus, grnIntensities, redIntensities)
                : intensityForInfiniumTwo(methLocus, grnIntensities, redIntensities);
        MethCnProbe probe =
            new MethCnProbe(
                methLocus.getProbeName(), intensity, methLocus.getChr(), methLocus.getMapInfo());
        // Grouping is by the raw chromosome string as given, so differently written names form
        // separate groups.
        probesByRawChr.computeIfAbsent(probe.getChr(), rawChr -> new ArrayList<>()).add(probe);
    }

    return new MethCnProbesByChrom(probesByRawChr);
  }

  private HashMap<Integer, Short> createIntensitiesByAddress(ParsedIdat parsedIdat) {
    int probeCount = parsedIdat.getProbeCount();
    int[] addressIds = parsedIdat.getProbeAddressIds();
    short[] probeMeans = parsedIdat.getProbeMeans();

    // Reads probeCount entries from both arrays, so each array must hold at least that many.
    HashMap<Integer, Short> intensitiesByAddress = new HashMap<>(probeCount);

    for (int probeIndex = 0; probeIndex < probeCount; probeIndex++) {
      int addressId = addressIds[probeIndex];
      short probeMean = probeMeans[probeIndex];
      // put returns the previous mean for a repeated address, which is treated as an error rather
      // than letting the later value win.
      if (intensitiesByAddress.put(addressId, probeMean) != null) {
        String msg = "Duplicate probe address ID in IDAT file (" + addressId + ")";
        throw new CompletionException(msg);
      }
    }

    return intensitiesByAddress;
  }

  private int intensityForInfiniumOne(
      MethLocus methLocus,
      HashMap<Integer, Short> grnIntensities,
      HashMap<Integer, Short> redIntensities) {
    HashMap<Integer, Short> intensities =
        intensitiesForColor(methLocus.getColor(), grnIntensities, redIntensities);
    int intensityA = getIntensity(intensities, methLocus.getAddressA());
    int intensityB = getIntensity(intensities, methLocus.getAddressB());
    // Two unsigned 16-bit values sum to at most 131070, which fits in int.
    return intensityA + intensityB;
  }

  private int intensityForInfiniumTwo(
      MethLocus methLocus,
      HashMap<Integer, Short> grnIntensities,
      HashMap<Integer, Short> redIntensities) {
    // Infinium II uses only address A, read from both the green and red maps.
    int addressId = methLocus.getAddressA();
    int grnIntensity = getIntensity(grnIntensities, addressId);
    int redIntensity = getIntensity(redIntensities, addressId);
    return grnIntensity + redIntensity;
  }

  private HashMap<Integer, Short> intensitiesForColor(
      MethColor color,
      HashMap<Integer, Short> grnIntensities,
      HashMap<Integer, Short> redIntensities) {
    HashMap<Integer, Short> intensities;
    if (color == MethColor.GRN) {
      intensities = grnIntensities;
    } else if (color == MethColor.RED) {
      intensities = redIntensities;
    } else {
      String msg = "Unexpected color (" + color + ") for Infinium I locus";
      throw new CompletionException(msg);
    }
    return intensities;
  }

  /**
   * A missing address fails the whole run instead of defaulting to zero. IDAT means are unsigned
   * 16-bit values, kept in shorts.
   */
  private int getIntensity(HashMap<Integer, Short> intensities, int addressId) {
    Short intensity = intensities.get(addressId);
    if (intensity == null) {
      String msg = "IDAT missing intensity for address ID (" + addressId + ")";
      throw new CompletionException(msg);
    }
    // For example a stored short of -2 becomes 65534.
    return intensity & 0xFFFF;
  }
}
