/*
 * Writes loci in the tab-separated layout that MethLocusParser reads: a '#'-prefixed header naming
 * the six columns, then one newline-terminated line per locus in list order.
 */
package bd.nexus.io.idat;

import java.io.IOException;
import java.util.List;

class MethManifestWriter {
    private static final String TSV_HEADER_LINE = createTsvHeaderLine();

    private static String createTsvHeaderLine() {
        return "#" + String.join("\t",
                MethLocusParser.COLUMN_PROBE_NAME,
                MethLocusParser.COLUMN_ADDRESS_A,
                MethLocusParser.COLUMN_ADDRESS_B,
                MethLocusParser.COLUMN_COLOR,
                MethLocusParser.COLUMN_CHR,
                MethLocusParser.COLUMN_MAP_INFO) + "\n";
    }

    void writeTo(Appendable out, List<MethLocus> methLoci) throws IOException {
        out.append(TSV_HEADER_LINE);
        for (MethLocus methLocus : methLoci) {
            writeTo(out, methLocus);
        }
    }

    private void writeTo(Appendable out, MethLocus methLocus) throws IOException {
        // Fields follow the header order; an undefined address or position is written as the
        // integer text of MethLocus.UNDEFINED rather than '.', which the parser still reads as an
        // integer.
        out.append(methLocus.getProbeName()).append('\t')
                .append(Integer.toString(methLocus.getAddressA())).append('\t')
                .append(Integer.toString(methLocus.getAddressB())).append('\t')
                .append(methLocus.getColor().getLabel()).append('\t')
                .append(methLocus.getChr()).append('\t')
                .append(Integer.toString(methLocus.getMapInfo()))
                .append('\n');
    }
}
