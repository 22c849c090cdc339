/*
 * Builds a ValuedGenome from an IVG stream by splitting its regions into one list per chromosome
 * number. build reads a header of name/int pairs, then a run of ints. A -2 ends the data, a -1
 * moves to the next chromosome, and any value of 0 or more is a region start whose remaining
 * fields the subclass's readRegion consumes. Regions gather in currentBuilder and are filed into
 * resultMap under their chromosome number when that chromosome ends.
 */
package bd.nexus.io.indexed;

import bd.dbentities.io.ivg.IvgDataStream;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.TreeMap;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;

public abstract class SequentialValuedGenomeBuilder<T> {
    private OrganismInfo organism;
    private int currentChrom;
    private ValuedRegionListBuilder<T> currentBuilder;
    /**
     * Sorted by chromosome number; a chromosome with no regions never gets an entry.
     */
    private TreeMap<Integer,ValuedRegionList<T>> resultMap;


    SequentialValuedGenomeBuilder(OrganismInfo organism, int currentChrom) {
        this.organism = organism;
        this.currentChrom = currentChrom;

        currentBuilder = ValuedRegionLists.<T>create(organism);
        resultMap = new TreeMap<Integer,ValuedRegionList<T>>();
    }

    /**
     * The extract must come before currentChrom changes, so that the finished list is filed under
     * the chromosome it was read in.
     */
    private void advance() {
        ValuedRegionList<T> r = currentBuilder.extract();
        if (!r.isEmpty()) {
            resultMap.put(currentChrom,r);
        }

        currentChrom++;
        currentBuilder = ValuedRegionLists.<T>create(organism);
    }

    private void finished() {
        ValuedRegionList<T> r = currentBuilder.extract();
        if (!r.isEmpty()) {
            resultMap.put(currentChrom,r);
        }
    }

    protected abstract ValuedRegion<T> readRegion(DataInputStream dis, boolean hasChannel, int chrom, int start) throws IOException;

    /** standard build: reads to the end of the data */
    public ValuedGenome<T> build(IvgDataStream ivgDataStream) throws IOException {
        // With endChr at Integer.MAX_VALUE the stop test in the loop cannot match in practice, so
        // only the -2 marker ends reading.
        return build(ivgDataStream,Integer.MAX_VALUE,Integer.MIN_VALUE);
    }

    /** explicit build:  to be used with partial chrom reads */
    public ValuedGenome<T> build(IvgDataStream ivgDataStream, int endChr, int endPos) throws IOException {

        DataInputStream dis = new DataInputStream(new BufferedInputStream(ivgDataStream.inputStream()));

        /* Eat initial bytes */

        boolean hasChannel=false;
        {
            int headSize = dis.readInt();
            for(int i=0; i<headSize; i++) {
                String type = dis.readUTF();
                // Only the entry names matter: a name equal to Channel means each record carries a
                // trailing channel int. The int after each name is skipped.
                hasChannel |= "Channel".equals(type);
                dis.readInt();
            }
        }

        /* loop through it */
        boolean done=false;
        while(true) {
            int start = dis.readInt();

            if (start == -2) {
                finished();
                done=true;
            } else if (currentChrom==endChr && start > endPos) {
                finished();
                done=true;
            } else if (start < -2) {
                throw new RuntimeException("Illegal start " + start);
            } else if (start == -1) {
                advance();
            } else {
                currentBuilder.add(readRegion(dis, hasChannel, currentChrom, start));
            }


            if (done) break;

        }

        /* Process built product into desired format*/

        return new ValuedGenome<T>(organism,resultMap);
    }

}
