/*
 * Builds one table row from an integer-valued region: a nested start and end pair joined with the
 * value, under the header DNASampleData gives for integer data.
 */
package bd.nexus;

import bd.collections.tbl.Header;
import bd.collections.tbl.Tuple;
import bd.collections.tbl.Tuple$;
import bd.domainentities.core.DNASampleData;

import legacy.bd.cgh.ValuedRegion;

/**
 * Rows of integer-valued regions: ((start, end), value).
 */
public final class IntConverter {
    private IntConverter() {
    }

    public static Header header() {
        return DNASampleData.intHeader();
    }

    public static Tuple convert(ValuedRegion<Integer> region) {
        // The start and end are cast to int before they become cells, and the pair is built first
        // so the value becomes the row's second part.
        Tuple startEnd = Tuple$.MODULE$.compound(
                Tuple$.MODULE$.singleton((int) region.start()), Tuple$.MODULE$.singleton((int) region.end()));
        return Tuple$.MODULE$.compound(startEnd, Tuple$.MODULE$.singleton(region.getValue()));
    }
}
