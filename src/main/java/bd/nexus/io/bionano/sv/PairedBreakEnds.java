/*
 * Holds a left and right break-end position and can pull them back inside a chromosome's bounds; a
 * pair built from a left position alone is one base wide, e.g. 100 gives (100, 101).
 */
package bd.nexus.io.bionano.sv;

import legacy.bd.cgh.model.ChromosomeInfo;
import lombok.Data;

@Data
final class PairedBreakEnds {

    private final int leftBndPos;
    private final int rightBndPos;

    PairedBreakEnds clampToChromEnds(ChromosomeInfo chromosome) {
        return clampToChromEnds(this, chromosome);
    }

    static PairedBreakEnds fromLeftBndPos(int leftBndPos) {
        return new PairedBreakEnds(leftBndPos, leftBndPos + 1);
    }

    private static PairedBreakEnds clampToChromEnds(PairedBreakEnds breakEnds, ChromosomeInfo chrom) {

        // Only one side is corrected, and the result is always a one-base pair at that edge, e.g.
        // minStart 1 and (0, 1) gives (1, 2), and maxEnd 5000 with (4999, 5001) gives (4999,
        // 5000).
        if (breakEnds.leftBndPos < chrom.minStart) {
            return new PairedBreakEnds(chrom.minStart, chrom.minStart + 1);
        } else if (breakEnds.rightBndPos > chrom.maxEnd) {
            return new PairedBreakEnds(chrom.maxEnd - 1, chrom.maxEnd);
        }

        return breakEnds;
    }

    static int clampToChromEnds(int singlePos, ChromosomeInfo chrom) {
        // Clamps to the inclusive range minStart..maxEnd, e.g. with maxEnd 5000 a position of 6000
        // becomes 5000.
        return Math.max(chrom.minStart, Math.min(singlePos, chrom.maxEnd));
    }
}
