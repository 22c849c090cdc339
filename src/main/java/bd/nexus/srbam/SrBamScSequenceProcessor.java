package bd.nexus.srbam;

import java.util.ArrayList;

/**
 * Abstraction for processing of &ldquo;blocks&rdquo; within chromosome sequences
 * to set system correction parameters of bin groups.
 */
interface SrBamScSequenceProcessor {

    /**
     * Returns <tt>true</tt> if this processor has work to do.
     *
     * @return <tt>true</tt> if this processor is needed.
     */
    boolean isNeeded();

    /**
     * Processes <tt>chromSeq</tt> by examining the blocks therein defined by the
     * {@link SrBamBinGroup} objects in <tt>chromBinGroups</tt>. The resulting values are
     * written to elements of the system correction params array of each <tt>SrBamBinGroup</tt>.
     * Each call refers to only one chromosome.
     *
     * @param chromBinGroups the chromosome's bin group objects
     * @param chromSeq the sequence elements for the chromosome which the given bin groups represent
     */
    void process(ArrayList<SrBamBinGroup> chromBinGroups, byte[] chromSeq);
}
