/*
 * Stores the SNPs of one chromosome as three parallel arrays: position, A base and B base per
 * entry. nSnps counts the filled entries, and the arrays may be longer than that. addSnp appends
 * in call order and doubles the arrays when they are full. Equality compares only the filled
 * entries, and the hash mixes the count with at most the first three SNPs, so equal objects always
 * hash alike.
 */
package bd.nexus.io.bsr;

import java.util.Arrays;
import java.util.Objects;

public class BsrChromSnps {

    /**
     * A zero-capacity instance with no SNPs.
     */
    public static final BsrChromSnps EMPTY = new BsrChromSnps(0);

    private int nSnps = 0;

    private int[] positions;

    private byte[] aBases;

    private byte[] bBases;

    /**
     * nAllocSnps is the initial capacity, not the size, and size() starts at 0. A negative value
     * throws NegativeArraySizeException.
     */
    public BsrChromSnps(int nAllocSnps) {
        positions = new int[nAllocSnps];
        aBases = new byte[nAllocSnps];
        bBases = new byte[nAllocSnps];
    }

    public int size() {
        return nSnps;
    }

    /**
     * Indices are not checked against size(), so callers must keep snpIndex below size().
     */
    public int getSnpPos(int snpIndex) {
        return positions[snpIndex];
    }

    public byte getSnpBaseA(int snpIndex) {
        return aBases[snpIndex];
    }

    public byte getSnpBaseB(int snpIndex) {
        return bBases[snpIndex];
    }

    public void addSnp(int position, byte aBase, byte bBase) {
        // Growth rule: new capacity = max(1024, 2 * nSnps). A zero-capacity instance grows to 1024
        // on its first add; a full 1024 grows to 2048. BsrFileReader preallocates exactly nSnps,
        // so no growth happens while reading.
        if (nSnps == positions.length) {
            int nAllocSnps = Math.max(1024, 2 * nSnps);
            positions = Arrays.copyOf(positions, nAllocSnps);
            aBases = Arrays.copyOf(aBases, nAllocSnps);
            bBases = Arrays.copyOf(bBases, nAllocSnps);
        }
        positions[nSnps] = position;
        aBases[nSnps] = aBase;
        bBases[nSnps] = bBase;
        nSnps++;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual;

        if (this == o) {
            isEqual = true;
        } else if (o == null || getClass() != o.getClass()) {
            isEqual = false;
        } else {
            BsrChromSnps other = (BsrChromSnps) o;
            if (nSnps != other.nSnps) {
                isEqual = false;
            } else {
                isEqual = true;
                // The loop stops at the first mismatch, and unused capacity past nSnps is never
                // compared.
                for (int snpIndex = 0; isEqual && snpIndex < nSnps; snpIndex++) {
                    isEqual = (positions[snpIndex] == other.positions[snpIndex])
                            && aBases[snpIndex] == other.aBases[snpIndex]
                            && bBases[snpIndex] == other.bBases[snpIndex];
                }
            }
        }

        return isEqual;
    }

    @Override
    public int hashCode() {

        int result = Objects.hash(nSnps);

        // Only the first three SNPs are hashed, which keeps hashing cheap for large chromosomes
        // while staying consistent with equals.
        for (int snpIndex = 0; snpIndex < nSnps && snpIndex < 3; snpIndex++) {
            result = 31 * result + positions[snpIndex];
            result = 31 * result + aBases[snpIndex];
            result = 31 * result + bBases[snpIndex];
        }

        return result;
    }
}
