package bd.nexus.io.indexed;

import bd.dbentities.io.ivg.IvgDataStream;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;

/**
 * A Sequential Builder of Valued Regions
 * <p>
 * At the base resolution, an IVG contains a string of integers.   The significance of the
 * values changes with the handling of the IVG;   a set of integers is effectively a set of values
 * without their positions.   Therefore, we can partially process these IVGs using a Builder
 * concept, where the position is actually used either for other handling or entirely dropped.
 */
public abstract class SequentialRegionsReader<T> {

    /**
     * Start values below zero are markers: -2 ends the data, -1 moves to the next chromosome, and
     * anything lower is rejected.
     */
    private static int END_OF_DATA=-2;
    private static int NEXT_CHROM=-1;

    private OrganismInfo organism;
    private int currentChrom;
    private ValuedRegionListBuilder<T> builder;


    /**
     * startChrom is the chromosome index given to regions read before the first -1 marker.
     */
    public SequentialRegionsReader(OrganismInfo organism, int startChrom) {
        this.organism = organism;
        currentChrom = startChrom;
        builder = ValuedRegionLists.<T>create(organism);
    }

    protected abstract ValuedRegion<T> readRegion(DataInputStream dis, boolean hasChannel, int chrom, int start) throws IOException;

    /**
     * Reads the header, then start-prefixed records until the end marker or until the read passes
     * endChr and endPos. The stream is not closed here.
     */
    public ValuedRegionList<T> parse(IvgDataStream ivgDataStream, int endChr, int endPos) throws IOException {

        DataInputStream dis = new DataInputStream(new BufferedInputStream(ivgDataStream.inputStream()));

        /* Eat initial bytes */

        boolean hasChannel=false;
        {
            // The header is a count followed by that many (UTF type name, int) pairs; only whether
            // any type equals "Channel" is kept.
            int headSize = dis.readInt();
            for(int i=0; i<headSize; i++) {
                String type = dis.readUTF();
                hasChannel |= "Channel".equals(type);
                dis.readInt();
            }
        }

        /* loop through it */
        boolean done=false;
        while(true) {
            int start = dis.readInt();

            if (isEndOfData(start)) {
                done=true;
            } else if (reachedRegionEnd(start,endPos,endChr)) {
                done=true;
            } else if (isStartIllegal(start)) {
                throw new RuntimeException("Illegal start " + start);
            } else if (isStartOfChr(start)) {
                currentChrom++;
            } else {
                 // readRegion must consume exactly the rest of the record so the next readInt
                 // lands on a start value.
                 builder.add(readRegion(dis, hasChannel, currentChrom, start));
            }


            if (done) break;

        }

        /* Process built product into desired format*/
        return builder.extract();
    }

    /**
     * With endChr 5 and endPos 1000: chromosome 6 stops, chromosome 5 stops at start 1001, and
     * start 1000 is still read.
     */
    private boolean reachedRegionEnd(int startPos, int endPos, int endChr) {
        return (currentChrom > endChr || (currentChrom==endChr && startPos > endPos));
    }

    private boolean isEndOfData(int start) {
        return (start == END_OF_DATA);
    }

    private boolean isStartOfChr(int start) {
        return (start == NEXT_CHROM);
    }

    private boolean isStartIllegal(int start) {
        return (start < END_OF_DATA);
    }


}
