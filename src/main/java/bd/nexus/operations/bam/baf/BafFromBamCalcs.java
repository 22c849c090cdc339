/*
 * Base for the BAF calculators: subclasses consume read mappings by chromosome index and return
 * the GenomeData that packIntoTuple fills.
 */
package bd.nexus.operations.bam.baf;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tuple;
import bd.collections.tbl.Tuple$;

import htsjdk.samtools.SAMRecord;

// a collection of fields and calculations related to BAF (B-Allele Frequency) calculations
abstract class BafFromBamCalcs {
    abstract boolean consumeReadMapping(SAMRecord samRecord, int chromIndex);
    abstract GenomeData extractProbes();

    /**
     * Stores one SNP as ((start, end), baf), with start equal to end. For example, position 1000
     * with a BAF of 0.4 becomes ((1000, 1000), 0.4).
     */
    static Tuple packIntoTuple(int snpPos, double snpBaf) {
        Tuple startTuple = Tuple$.MODULE$.singleton(snpPos);
        Tuple endTuple = Tuple$.MODULE$.singleton(snpPos);
        Tuple regionTuple = Tuple$.MODULE$.compound(startTuple, endTuple);
        Tuple bafTuple = Tuple$.MODULE$.singleton(snpBaf);
        return Tuple$.MODULE$.compound(regionTuple, bafTuple);
    }
}
