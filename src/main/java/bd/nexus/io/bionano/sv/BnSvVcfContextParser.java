/*
 * Base type for per-record parsers. It shares a helper that turns a breakend position and its
 * confidence interval into a region clipped to the chromosome bounds. A validate hook runs once
 * after all records have been read.
 */
package bd.nexus.io.bionano.sv;

import bd.nexus.io.bionano.util.ConfidenceInterval;
import bd.nexus.io.sv.SvBreakEnd;
import bd.nexus.io.sv.SvEvent;

import htsjdk.variant.variantcontext.VariantContext;

import java.util.Optional;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.util.CompletionException;

abstract class BnSvVcfContextParser {
    static final String SVLEN = "SVLEN";

    /**
     * Empty means the record produced no event yet, as when a breakend waits for its mate.
     */
    abstract Optional<SvEvent> parseVcfContext(VariantContext vcfContext, ChromosomeInfo chromosome);

    SvBreakEnd createConfidenceRegion(ChromosomeInfo chromosome, int pos, ConfidenceInterval confidence,
                                      SvBreakEnd.Direction direction) {
        // The position must lie within minStart..maxEnd inclusive; only the widened region is
        // clipped, never the position itself.
        if (pos < chromosome.minStart || pos > chromosome.maxEnd) {
            throw new CompletionException("Breakend position (" + pos + ") not within theoretical chromosome " +
                    "bounds for " + chromosome.name);
        }

        // Both offsets are added to pos: pos 1000, minus -50, plus 30 gives 950..1030. With
        // minStart 1, pos 20 and minus -50, the start clamps to 1.
        int start = Math.max(pos + confidence.getMinus(), chromosome.minStart);
        int end = Math.min(pos + confidence.getPlus(), chromosome.maxEnd);

        return new SvBreakEnd(chromosome.name, pos, start, end, direction);
    }

    /**
     * Does nothing by default; parsers that keep state across records override it to fail on
     * leftovers.
     */
    void validate() {

    }
}
