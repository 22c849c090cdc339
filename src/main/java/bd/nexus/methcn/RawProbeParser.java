/*
 * Maps the header's column names to indexes once, then splits each data line on tabs. It builds a
 * MethCnProbe from the TargetID, Intensity, CHR and MAPINFO fields at those indexes. Extra columns
 * are allowed, but every data line must have exactly as many fields as the header.
 */
package bd.nexus.methcn;

import java.util.HashMap;
import java.util.regex.Pattern;

import legacy.bd.util.CompletionException;

class RawProbeParser {
  private static final Pattern TAB_PATTERN = Pattern.compile("\t");

  private final int nColumns;
  private final int targetIdIndex;
  private final int intensityIndex;
  private final int chrIndex;
  private final int mapInfoIndex;

  private RawProbeParser(HashMap<String, Integer> columnIndexesByName, String columnNamesLine) {
    // The number of distinct names equals the header's field count, because duplicates were
    // rejected before construction.
    nColumns = columnIndexesByName.size();
    targetIdIndex = getOrThrow(columnIndexesByName, columnNamesLine, "TargetID");
    intensityIndex = getOrThrow(columnIndexesByName, columnNamesLine, "Intensity");
    chrIndex = getOrThrow(columnIndexesByName, columnNamesLine, "CHR");
    mapInfoIndex = getOrThrow(columnIndexesByName, columnNamesLine, "MAPINFO");
  }

  private int getOrThrow(HashMap<String, Integer> columnIndexesByName, String columnNamesLine, String columnName) {
    Integer columnIndex = columnIndexesByName.get(columnName);
    if (columnIndex == null)
      throw new CompletionException(
          "Raw sample probes file is missing " + columnName + " column (" + columnNamesLine + ")");
    return columnIndex;
  }

  MethCnProbe parseProbeLine(String line) {
    // Limit -1 keeps trailing empty fields, so a line ending in tabs still has the full field
    // count and its empty values reach MethCnProbe as empty strings.
    final String [] values = TAB_PATTERN.split(line, -1);
    if (values.length != nColumns)
      throw new CompletionException(
          "Expected " + nColumns +" values in raw sample probes lines (" + line + ")");

    return new MethCnProbe(values[targetIdIndex], values[intensityIndex], values[chrIndex], values[mapInfoIndex]);
  }

  static RawProbeParser fromColumnNamesLine(String line) {
    final String [] columnNames = TAB_PATTERN.split(line, -1);
    HashMap<String, Integer> columnIndexesByName = new HashMap<>(columnNames.length);
    for (int columnIndex = 0; columnIndex < columnNames.length; ++columnIndex) {
      String columnName = columnNames[columnIndex];
      // A repeated name would make the column lookup ambiguous, so it is rejected.
      if (columnIndexesByName.put(columnName, columnIndex) != null)
        throw new CompletionException("Raw sample probes file has duplicate columns (" + line + ")");
    }
    return new RawProbeParser(columnIndexesByName, line);
  }
}
