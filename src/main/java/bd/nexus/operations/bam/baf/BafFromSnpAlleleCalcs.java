/*
 * Base for BAF calculators whose SNPs come either as bare positions from an object stream or as
 * allele-annotated SNPs from a BSR stream. Subclasses implement both readers, and checkBsrSnpPos
 * is shared.
 */
package bd.nexus.operations.bam.baf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.util.CompletionException;

abstract class BafFromSnpAlleleCalcs extends BafFromBamCalcs {
    abstract void readSnpPositions(ObjectInputStream in) throws IOException;
    abstract void readSnpAlleles(DataInputStream in) throws IOException;

    /**
     * Accepts positions from minStart through maxEnd inclusive; anything outside throws
     * CompletionException.
     */
    void checkBsrSnpPos(ChromosomeInfo chromosome, int snpPos) {
        if (snpPos < chromosome.minStart) {
            String msg = "BSR SNP starts before chromosome: " +
                    chromosome.name + " (" + snpPos + " < " + chromosome.minStart + ")";
            throw new CompletionException(msg);
        }
        if (chromosome.maxEnd < snpPos) {
            String msg = "BSR SNP ends after chromosome: " +
                    chromosome.name + " (" + chromosome.maxEnd + " < " + snpPos + ")";
            throw new CompletionException(msg);
        }
    }
}
