/*
 * Keeps a TAI call as one IntConverter tuple only when it reaches at least one telomere and
 * neither overlaps nor touches the centromere; any other call yields no rows.
 */
package bd.nexus.operations.hrd;

import bd.collections.tbl.Header;
import bd.collections.tbl.Tuple;
import bd.nexus.IntConverter;

import java.util.Collection;
import java.util.Collections;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;

public class TaiEventSelector extends HrdEventSelector {

    @Override
    Header createTblHeader() {
        return IntConverter.header();
    }

    @Override
    Iterable<Tuple> extractRegionsForCall(
            ValuedRegion<Integer> call,
            HrdEventSelector.HrdEventAttributes attributes,
            ChromosomeInfo chromosome
    ) {
        // A call flagged hitsLeftTelomere with no centromere contact is kept. A call reaching both
        // telomeres but touching the centromere is dropped, and so is an interior call that
        // reaches neither telomere.
        boolean boundariesValid = !attributes.overlapsOrTouchesCentromere &&
                (attributes.hitsLeftTelomere || attributes.hitsRightTelomere);

        Collection<Tuple> regions;
        if (boundariesValid) {
            regions = Collections.singletonList(IntConverter.convert(call));
        } else {
            regions = Collections.emptyList();
        }
        return regions;
    }

}
