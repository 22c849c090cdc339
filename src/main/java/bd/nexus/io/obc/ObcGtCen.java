/*
 * Holds one genotype position and its three cluster centers as an immutable Lombok value, ordered
 * by position and then by the HomRef, Het and HomAlt centers.
 */
package bd.nexus.io.obc;

import lombok.Value;
import org.jetbrains.annotations.NotNull;

@Value
public class ObcGtCen implements Comparable<ObcGtCen> {
    private int gtPos;
    private double homRefCen;
    private double hetCen;
    private double homAltCen;

    @Override
    public int compareTo(@NotNull ObcGtCen other) {
        int cmp = Integer.compare(gtPos, other.gtPos);
        if (cmp == 0) {
            cmp = Double.compare(homRefCen, other.homRefCen);
            if (cmp == 0) {
                cmp = Double.compare(hetCen, other.hetCen);
                if (cmp == 0) cmp = Double.compare(homAltCen, other.homAltCen);
            }
        }
        return cmp;
    }
}
