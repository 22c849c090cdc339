package legacy.bd.nexus.io.indexed;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * Writes valued genomes as IVG (indexed valued genome), big endian (java.io.DataOutputStream):
 * int headSize, then headSize x (UTF field name, int field size in bytes) naming the value fields
 * of a record; then, for each chromosome of the organism in order, its records (int start, int
 * end, then the value fields), chromosomes separated by int -1 and the data ended by int -2.
 */
public class GenomeIO {

    /** Records are (start, end, int value); the one value field is named by name. */
    public static void writeInts(File file, String name, ValuedGenome<Integer> genome) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(1);
            out.writeUTF(name);
            out.writeInt(Integer.BYTES);
            int nChromosomes = genome.getOrganism().chromosomes().length;
            for (int chrom = 0; chrom < nChromosomes; chrom++) {
                if (chrom > 0) {
                    out.writeInt(-1);
                }
                ValuedRegionList<Integer> regions = genome.get(chrom);
                if (regions != null) {
                    for (ValuedRegion<Integer> region : regions) {
                        out.writeInt((int) region.start());
                        out.writeInt((int) region.end());
                        out.writeInt(region.getValue());
                    }
                }
            }
            out.writeInt(-2);
        }
    }
}
