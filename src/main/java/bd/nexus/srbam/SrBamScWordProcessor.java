package bd.nexus.srbam;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sets the word-count system correction parameters (see {@link SrBamSysCorrType#getWordIndexes()})
 * of {@link SrBamBinGroup} objects.
 */
class SrBamScWordProcessor implements SrBamScSequenceProcessor {

    /**
     * There are 4^3 = 64 three-letter words over ACGT.
     */
    private static final int N_WORDS = 64;
    /**
     * Frequencies are scaled so that a uniform distribution gives 1.0 per word. For example, 640
     * words with 10 of some word gives 64/640*10 = 1.0.
     */
    private static final double FREQUENCY_SCALE = N_WORDS;

    private final SrBamScParamIndex[] paramIndexes;

    SrBamScWordProcessor(SrBamSysCorrType[] sysCorrTypes) {
        ArrayList<SrBamScParamIndex> paramIndexBuffer = new ArrayList<SrBamScParamIndex>(sysCorrTypes.length);
        for (int paramIndex = 0; paramIndex < sysCorrTypes.length; paramIndex++) {
            SrBamSysCorrType paramType = sysCorrTypes[paramIndex];
            if (paramType.isWordCount()) {
                paramIndexBuffer.add(new SrBamScParamIndex(paramType, paramIndex));
            }
        }
        paramIndexes = paramIndexBuffer.toArray(SrBamScParamIndex.EMPTY_PARAM_INDEXES);
    }

    @Override
    public boolean isNeeded() {
        return paramIndexes.length > 0;
    }

    @Override
    public void process(ArrayList<SrBamBinGroup> chromBinGroups, byte[] chromSeq) {
        int[] wordCounts = new int[N_WORDS];

        for (SrBamBinGroup binGroup : chromBinGroups) {
            Arrays.fill(wordCounts, 0);
            int totalWords = 0;

            for (SrBamBinGroupBin bin : binGroup.getBins()) {
                int start = bin.getStart();
                int end = bin.getEnd();

                count(wordCounts, chromSeq, start, end);

                // A bin of n bases holds at most n-2 words, but this adds end - start - 1, which
                // equals n-2. Words that were skipped because of unknowns still count toward the
                // total.
                totalWords += end - start - 1; // OK if negative
            }

            // Groups with no words keep their earlier param values untouched.
            if (totalWords > 0) {
                double normalizer = FREQUENCY_SCALE / totalWords;
                for (SrBamScParamIndex paramIndex : paramIndexes) {
                    int totalWordCount = 0;
                    // A type may sum several words, such as a word together with its reverse
                    // complement. Its value is then the combined normalized count.
                    for (int wordIndex : paramIndex.type.getWordIndexes()) {
                        totalWordCount += wordCounts[wordIndex];
                    }
                    binGroup.getSysCorrParams()[paramIndex.index] = normalizer * totalWordCount;
                }
            }
        }
    }

    private void count(int[] wordCounts, byte[] chromSeq, int binStart, int binEnd) {

        // Counts three-letter words, each encoded as a base-4 number. An unknown nucleotide
        // invalidates every word containing it; 'badRemain' is the number of valid nucleotides
        // still needed before the current word can be counted.

        int badRemain = 3;
        // Words never span across bins, because the state resets on each call.
        int wordIndex = 0;

        for (int csi = binStart - 1; csi < binEnd; csi++) {
            int digitValue = SrBamSysCorrType.digitValueOfWordChar(chromSeq[csi]);
            if (digitValue == SrBamSysCorrType.UNDEFINED_DIGIT_VALUE) { // Represents N or any other unknown nucleotide
                digitValue = 0; // Placeholder digit; words containing it are not counted
                badRemain = 3; // Three valid nucleotides are needed again
            } else {
                badRemain = (badRemain == 0) ? 0 : badRemain - 1;
            }
            // The modulus keeps only the last three digits. For example, the digits 1,2,3 give
            // ((1*4+2)*4+3) = 27.
            wordIndex = (4 * wordIndex + digitValue) % N_WORDS;
            if (badRemain == 0) {
                wordCounts[wordIndex]++;
            }
        }
    }
}
