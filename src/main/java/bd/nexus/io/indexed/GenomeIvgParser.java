/*
 * Reads IVG binary streams into genome-wide ValuedGenome maps or flat ValuedRegionLists holding
 * int, double or channel-plus-value entries. Each public method delegates to a private Impl method
 * and closes the stream afterwards, even on failure. Each Impl method subclasses
 * SequentialValuedGenomeBuilder or SequentialRegionsReader anonymously. The base class parses the
 * header, reads each region's start and tracks the chromosome number. The override reads the rest
 * of the record: the end, the value and, when the header names a Channel, a channel int. The
 * startChr, endChr and endPos arguments set the first chromosome number and where reading stops.
 */
package bd.nexus.io.indexed;

import bd.dbentities.io.ivg.IvgDataStream;

import java.io.DataInputStream;
import java.io.IOException;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChannelValRegion;
import legacy.bd.cgh.DoubleRegion;
import legacy.bd.cgh.IntRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 *        /-  Read the headers - compute indices
 *        |  With each valued region:
 *        |     read the start, and compute the chrom (Or know when you hit the end)
 *        |     Associate with ValuesList being built
 *        |     read end and value
 *        |     drop extra info
 * Start--
 *        |  With each valued region Extended:
 *        |     read the start, and compute the chrom (Or know when you hit the end)
 *        |     Associate with ValuesList being built
 *        |     read end and value
 *        |     read and drop extra info
 *        \- Process into other representations .. .perhaps via generics?
 */

public class GenomeIvgParser {

    /**
     * Reads the whole stream, numbering chromosomes from 0. The stream is closed in the finally
     * block whether parsing returns or throws, so callers must not reuse it.
     */
    public static ValuedGenome<Integer> readIntValuedGenome(OrganismInfo organism, final IvgDataStream ivgDataStream) throws IOException {
        try {
            return readIntValuedGenomeImpl(organism, ivgDataStream);
        } finally {
            ivgDataStream.close();
        }
    }


    /**
     * startChr is the number given to records before the first next-chromosome marker, and each
     * marker adds one. Reading stops at the end marker or at the first record in chromosome endChr
     * whose start exceeds endPos. For example, endChr 2 with endPos 1000 keeps a record starting
     * at 1000 and stops before one starting at 1001.
     */
    public static ValuedGenome<ChannelVal> readChannelValGenome(OrganismInfo organism, final IvgDataStream ivgDataStream, int startChr, int endChr, int endPos) throws IOException {
        try {
            return readChannelValGenomeImpl(organism, ivgDataStream, startChr, endChr, endPos);
        } finally {
            ivgDataStream.close();
        }
    }

    /**
     * Integer.MAX_VALUE as endChr can only be matched after that many chromosome markers, so in
     * practice this reads up to the end marker.
     */
    public static ValuedGenome<ChannelVal> readChannelValGenome(OrganismInfo organism, final IvgDataStream ivgDataStream) throws IOException {
        return readChannelValGenome(organism, ivgDataStream, 0, Integer.MAX_VALUE, 0);
    }

    /**
     * Same range rules as the genome reader, except that reading also stops once the chromosome
     * count passes endChr.
     */
    public static ValuedRegionList<Integer> readIntValRegions(OrganismInfo organism, final IvgDataStream ivgDataStream, int startChr, int endChr, int endPos) throws IOException {
        try {
            return readIntValRegionsImpl(organism,ivgDataStream,startChr,endChr,endPos);
        } finally {
            ivgDataStream.close();
        }
    }

    /**
     * Calls the Impl method directly with the full-range defaults and closes the stream itself.
     */
    public static ValuedRegionList<Integer> readIntValRegions(OrganismInfo organism, final IvgDataStream ivgDataStream) throws IOException {
        try {
            return readIntValRegionsImpl(organism,ivgDataStream,0,Integer.MAX_VALUE,0);
        } finally {
            ivgDataStream.close();
        }
    }

    /**
     * Always reads the full range: chromosomes from 0 up to the end marker.
     */
    public static ValuedRegionList<Double> readDoubleRegions(OrganismInfo organism, final IvgDataStream ivgDataStream) throws IOException {
        try {
            return readDoubleRegionsImpl(organism, ivgDataStream, 0,Integer.MAX_VALUE,0);
        } finally {
            ivgDataStream.close();
        }
    }

    public static ValuedRegionList<ChannelVal> readChannelValRegions(OrganismInfo organism, final IvgDataStream ivgDataStream, int startChr, int endChr, int endPos) throws IOException {
        try {
            return readChannelValRegionsImpl(organism,ivgDataStream,startChr,endChr,endPos);
        } finally {
            ivgDataStream.close();
        }
    }

    public static ValuedRegionList<ChannelVal> readChannelValRegions(OrganismInfo organism, final IvgDataStream ivgDataStream) throws IOException {
        return GenomeIvgParser.readChannelValRegions(organism,ivgDataStream,0,Integer.MAX_VALUE,0);
    }

    private static ValuedGenome<Integer> readIntValuedGenomeImpl(final OrganismInfo organism, IvgDataStream ivgDataStream) throws IOException {
        // 0 is the number of the first chromosome. The base class reads the start int and hands it
        // here, so this override must consume exactly the rest of one record.
        SequentialValuedGenomeBuilder<Integer> vgBuilder = new SequentialValuedGenomeBuilder<Integer>(organism,0) {
            @Override
            protected ValuedRegion<Integer> readRegion(DataInputStream dis, boolean hasChannel, int chrom, int start) throws IOException {
                int end = dis.readInt();
                int val = dis.readInt();
                // The channel int is read and thrown away so the stream stays aligned on the next
                // record's start.
                if (hasChannel) dis.readInt(); // void channel
                return new IntRegion(organism,chrom,start,end,val);
            }
        };

        return vgBuilder.build(ivgDataStream);
    }

    private static ValuedGenome<ChannelVal> readChannelValGenomeImpl(final OrganismInfo organism, IvgDataStream ivgDataStream, int startChrom, int endChr, int endPos) throws IOException {
        SequentialValuedGenomeBuilder<ChannelVal> vgBuilder = new SequentialValuedGenomeBuilder<ChannelVal>(organism,startChrom) {
            @Override
            protected ValuedRegion<ChannelVal> readRegion(DataInputStream dis, boolean hasChannel, int chrom, int start) throws IOException {
                int end = dis.readInt();
                float val = dis.readFloat();
                // Without a Channel header entry the record has no channel int, and the channel
                // defaults to 0.
                int chan = hasChannel ? dis.readInt() : 0;
                return new ChannelValRegion(organism,chrom,start,end,val,chan);
            }
        };

        return vgBuilder.build(ivgDataStream, endChr, endPos);
    }

    private static ValuedRegionList<Integer> readIntValRegionsImpl(final OrganismInfo organism, IvgDataStream ivgDataStream, int startChrom, int endChr, int endPos)
            throws IOException {
        // Same record layout as the genome reader's int override, but regions go into one flat
        // list built by SequentialRegionsReader instead of per-chromosome lists.
        SequentialRegionsReader<Integer> reader = new SequentialRegionsReader<Integer>(organism,startChrom) {
            @Override
            protected ValuedRegion<Integer> readRegion(DataInputStream dis, boolean hasChannel, int chr, int start) throws IOException {
                int end = dis.readInt();
                int val = dis.readInt();
                if (hasChannel) dis.readInt(); // void channel
                return new IntRegion(organism,chr,start,end,val);
            }
        };

        return reader.parse(ivgDataStream, endChr, endPos);
    }

    private static ValuedRegionList<Double> readDoubleRegionsImpl(final OrganismInfo organism, IvgDataStream ivgDataStream, int startChrom, int endChr, int endPos)
            throws IOException {
        SequentialRegionsReader<Double> reader = new SequentialRegionsReader<Double>(organism,startChrom) {
            @Override
            protected ValuedRegion<Double> readRegion(DataInputStream dis, boolean hasChannel, int chr, int start) throws IOException {
                int end = dis.readInt();
                // The value is stored as a 4-byte float in the record and is passed to
                // DoubleRegion as read.
                float val = dis.readFloat();
                if (hasChannel) dis.readInt(); // void channel
                return new DoubleRegion(organism,chr,start,end,val);
            }
        };

        return reader.parse(ivgDataStream, endChr, endPos);
    }

    private static ValuedRegionList<ChannelVal> readChannelValRegionsImpl(final OrganismInfo organism, IvgDataStream ivgDataStream, int startChrom, int endChr, int endPos)
            throws IOException {
        SequentialRegionsReader<ChannelVal> reader = new SequentialRegionsReader<ChannelVal>(organism,startChrom) {
            @Override
            protected ValuedRegion<ChannelVal> readRegion(DataInputStream dis, boolean hasChannel, int chr, int start) throws IOException {
                int end = dis.readInt();
                float val = dis.readFloat();
                int chan = hasChannel ? dis.readInt() : 0;
                return new ChannelValRegion(organism,chr,start,end,val,chan);
            }
        };

        return reader.parse(ivgDataStream, endChr, endPos);
    }



}
