package bd.nexus;

import bd.collections.tbl.Header;
import bd.collections.tbl.Tuple;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Converts between table rows (start, end, values...) of a chromosome and valued regions.
 */
public interface RowConverter<T> {
    ValuedRegion<T> convert(OrganismInfo organismInfo, int chrom, Tuple row);
    Tuple convert(ValuedRegion<T> region);
    /** Header of a whole row. */
    Header header();
    /** Header of the value columns only. */
    Header valueHeader();
}
