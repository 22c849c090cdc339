/*
 * Turns a tab-separated methylation manifest into MethLocus values. create reads the '#'-prefixed
 * header once and records where each of the six required columns sits, and the resulting parser
 * then maps each data line through parseTsvLine. The header may hold extra columns in any order,
 * but only the six named ones are read. A bad header, a missing or duplicate column, a wrong field
 * count or an unparsable number is reported as a CompletionException carrying the offending text.
 */
package bd.nexus.io.idat;

import java.util.HashMap;
import java.util.Map;

import legacy.bd.util.CompletionException;

class MethLocusParser {
    /**
     * MethManifestWriter writes these names in this order, so its output can be read back here.
     */
    static final String COLUMN_PROBE_NAME = "ProbeName";
    static final String COLUMN_ADDRESS_A = "AddressA";
    static final String COLUMN_ADDRESS_B = "AddressB";
    static final String COLUMN_COLOR = "Color";
    static final String COLUMN_CHR = "Chr";
    static final String COLUMN_MAP_INFO = "MapInfo";

    /**
     * Expected field count per data line; it equals the header's column count because duplicate
     * names are rejected before the map is built.
     */
    private final int nColumns;
    private final int indexOfProbeName;
    private final int indexOfAddressA;
    private final int indexOfAddressB;
    private final int indexOfColor;
    private final int indexOfChr;
    private final int indexOfMapInfo;

    private MethLocusParser(Map<String, Integer> columnIndicesByName) {
        nColumns = columnIndicesByName.size();
        indexOfProbeName = getColumnIndex(columnIndicesByName, COLUMN_PROBE_NAME);
        indexOfAddressA = getColumnIndex(columnIndicesByName, COLUMN_ADDRESS_A);
        indexOfAddressB = getColumnIndex(columnIndicesByName, COLUMN_ADDRESS_B);
        indexOfColor = getColumnIndex(columnIndicesByName, COLUMN_COLOR);
        indexOfChr = getColumnIndex(columnIndicesByName, COLUMN_CHR);
        indexOfMapInfo = getColumnIndex(columnIndicesByName, COLUMN_MAP_INFO);
    }

    static MethLocusParser create(String headerLine) {
        // The '#' is stripped before splitting so the first name reads as 'ProbeName', not
        // '#ProbeName'.
        if (!headerLine.startsWith("#")) {
            String msg = "Expected methylation IDAT manifest header line to start with #:\n  " + headerLine;
            throw new CompletionException(msg);
        }
        headerLine = headerLine.substring(1);
        // For '#ProbeName\tAddressA' the names become ProbeName at index 0 and AddressA at index
        // 1; String.split drops trailing empty names.
        String[] columnNames = headerLine.split("\t");

        Map<String, Integer> columnIndicesByName = new HashMap<>(columnNames.length);
        for (int columnIndex = 0; columnIndex < columnNames.length; columnIndex++) {
            String columnName = columnNames[columnIndex];
            // put returns the earlier index for a repeated name, so a non-null result means the
            // header lists that name twice.
            if (columnIndicesByName.put(columnName, columnIndex) != null) {
                String msg = "Methylation IDAT manifest has duplicate column name (" + columnName + ")";
                throw new CompletionException(msg);
            }
        }

        return new MethLocusParser(columnIndicesByName);
    }

    private static int getColumnIndex(Map<String, Integer> columnIndicesByName, String columnName) {
        Integer columnIndex = columnIndicesByName.get(columnName);
        if (columnIndex == null) {
            String msg = "Unable to find column (" + columnName + ") in methylation IDAT manifest";
            throw new CompletionException(msg);

        }
        return columnIndex;
    }

    MethLocus parseTsvLine(String line) {
        String[] tsValues = splitTsValues(line);

        // Fields are picked by header position, so the column order in the file does not matter.
        int addressA = parseAddressA(tsValues[indexOfAddressA]);
        int addressB = parseAddressB(tsValues[indexOfAddressB]);
        MethColor color = MethColor.parseLabel(tsValues[indexOfColor]);
        // A chromosome of '.' is stored as an empty string; any other text passes through
        // unchanged.
        String chr = ".".equals(tsValues[indexOfChr]) ? "" : tsValues[indexOfChr];
        int mapInfo = parseMapInfo(tsValues[indexOfMapInfo]);

        return MethLocus.builder()
                .probeName(tsValues[indexOfProbeName])
                .addressA(addressA)
                .addressB(addressB)
                .color(color)
                .chr(chr)
                .mapInfo(mapInfo)
                .build();
    }

    private String[] splitTsValues(String line) {
        // split drops trailing empty fields, so a line ending in empty fields yields fewer values
        // and fails the count check, as do extra or missing tabs.
        String[] tsValues = line.split("\t");
        if (tsValues.length != nColumns) {
            String msg = "IDAT manifest line column number mismatch (" + line + ")";
            throw new CompletionException(msg);
        }
        return tsValues;
    }

    private int parseAddressA(String addressText) {
        try {
            // Address A has no '.' shortcut, so '.' here is a parse error.
            return Integer.parseInt(addressText);
        } catch (NumberFormatException e) {
            String msg = "Unable to parse address ID \"A\" as integer (" + addressText + ")";
            throw new CompletionException(msg);
        }
    }

    private int parseAddressB(String addressText) {
        try {
            // "." means no B address and maps to MethLocus.UNDEFINED; any other non-integer text fails.
            return ".".equals(addressText) ? MethLocus.UNDEFINED : Integer.parseInt(addressText);
        } catch (NumberFormatException e) {
            String msg = "Unable to parse address ID \"B\" as integer (" + addressText + ")";
            throw new CompletionException(msg);
        }
    }

    private int parseMapInfo(String mapInfoText) {
        try {
            // A missing position "." maps to MethLocus.UNDEFINED, matching the sentinel used for address B.
            return ".".equals(mapInfoText) ? MethLocus.UNDEFINED : Integer.parseInt(mapInfoText);
        } catch (NumberFormatException e) {
            String msg = "Unable to parse MapInfo as integer (" + mapInfoText + ")";
            throw new CompletionException(msg);
        }
    }
}
