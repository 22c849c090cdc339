/*
 * Passes every LOH call through unchanged as one IntConverter tuple, ignoring the event attributes
 * and the chromosome.
 */
package bd.nexus.operations.hrd;

import bd.collections.tbl.Header;
import bd.collections.tbl.Tuple;
import bd.nexus.IntConverter;

import java.util.Collections;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;

public class LohEventSelector extends HrdEventSelector {

    @Override
    Header createTblHeader() {
        return IntConverter.header();
    }

    /**
     * Unlike the TAI selector, no telomere or centromere check applies, so each call yields
     * exactly one row.
     */
    @Override
    Iterable<Tuple> extractRegionsForCall(
            ValuedRegion<Integer> call,
            HrdEventSelector.HrdEventAttributes attributes,
            ChromosomeInfo chromosome
    ) {
        return Collections.singletonList(IntConverter.convert(call));
    }

}
