/*
 * Prints a short text summary of a parsed IDAT to standard output: version, chip fields, probe
 * count, then up to five rows of index, address ID and mean. Missing arrays print as a dot, and
 * absent strings are passed to Appendable as they are.
 */
package bd.nexus.io.idat;

import java.io.IOException;

class IdatWriter {

  void writeAsText(ParsedIdat idat) throws IOException {
    Appendable out = System.out;
    String prefix = "IDAT: ";

    int probeLinesLimit = 5;
    // A count of -1 from a file without probeCount gives zero rows, so the table is skipped.
    int nProbeLines = Math.min(idat.getProbeCount(), probeLinesLimit);

    appendTo(out, prefix, "Version: ", Long.toString(idat.getVersion()), "\n");
    appendTo(out, prefix, "ChipType: ", idat.getChipType(), "\n");
    appendTo(out, prefix, "ChipBarcode: ", idat.getChipBarcode(), "\n");
    appendTo(out, prefix, "ChipCell: ", idat.getChipCell(), "\n");
    appendTo(out, prefix, "ProbeCount: ", Integer.toString(idat.getProbeCount()), "\n");

    if (nProbeLines > 0) {
      int[] addressIds = idat.getProbeAddressIds();
      short[] means = idat.getProbeMeans();

      appendTo(out, prefix, "RawIndex AddressId Mean", "\n");
      for (int probeIndex = 0; probeIndex < nProbeLines; probeIndex++) {
        String rawIndex = Integer.toString(probeIndex);
        String addressId = (addressIds == null) ? "." : Integer.toString(addressIds[probeIndex]);
        // Masks to print the mean as unsigned; a stored short of -1 prints as 65535.
        String mean = (means == null) ? "." : Integer.toString(means[probeIndex] & 0xFFFF);
        appendTo(out, prefix, rawIndex, "\t", addressId, "\t", mean, "\n");
      }
    }
  }

  private void appendTo(Appendable out, String... text) throws IOException {
    for (String part : text) {
      out.append(part);
    }
  }
}
