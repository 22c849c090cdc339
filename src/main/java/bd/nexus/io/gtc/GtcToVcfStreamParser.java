/*
 * Extends GTCStreamParser to keep the two GTC sections needed for VCF output, base calls and
 * genotypes, passing their IDs as the required set and decoding each into a list in parseData. A
 * base call is two one-byte characters and a genotype is a one-byte code. Both lists are exposed
 * as iterators after parsing.
 */
package bd.nexus.io.gtc;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import legacy.bd.util.CompletionException;

public class GtcToVcfStreamParser extends GTCStreamParser {
    private static final Set<Short> vcfRequiredIds = new HashSet<Short>() {{
        add(ID_BASE_CALLS);
        add(ID_GENOTYPES);
    }};

    private List<BaseCall> baseCalls;
    private List<Genotype> genotypes;

    public GtcToVcfStreamParser(InputStream gtcStream, boolean ignoreVersion) throws IOException {
        super(gtcStream, ignoreVersion, vcfRequiredIds);
    }

    @Override
    protected void parseData(Short dataID, BPMInputStream dataInput) throws IOException {
        // The superclass handling runs first for every section; only the two wanted IDs are then
        // decoded here.
        super.parseData(dataID, dataInput);
        if (dataID == ID_BASE_CALLS) {
            BaseCallArrayParser baseParser = new BaseCallArrayParser(dataInput);
            baseCalls = baseParser.getItems();
        } else if (dataID == ID_GENOTYPES) {
            GenotypeArrayParser genParser = new GenotypeArrayParser(dataInput);
            genotypes = genParser.getItems();
        }
    }

    /**
     * baseCalls stays null until parseData sees ID_BASE_CALLS, so an earlier call throws
     * NullPointerException; getGenotypes behaves the same way.
     */
    public Iterator<BaseCall> getBaseCalls() {
        return baseCalls.iterator();
    }

    public Iterator<Genotype> getGenotypes() {
        return genotypes.iterator();
    }

    private static class BaseCallArrayParser extends StreamArrayParser<BaseCall> {

        private BaseCallArrayParser(BPMInputStream in) throws IOException {
            super(in);
        }

        @Override
        protected BaseCall next(BPMInputStream in) throws IOException {
            // Java evaluates arguments left to right, so the first byte goes to A and the second
            // to B.
            return new BaseCall((char) in.readByte(), (char) in.readByte());
        }
    }

    private static class GenotypeArrayParser extends StreamArrayParser<Genotype> {

        private GenotypeArrayParser(BPMInputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Genotype next(BPMInputStream in) throws IOException {
            return genotypeFromByte(in.readByte());
        }
    }

    public enum Genotype {
        NC, AA, AB, BB, UNSUPPORTED
    }

    public static class BaseCall {
        public final char A;
        public final char B;

        private BaseCall(char first, char second) {
            this.A = first;
            this.B = second;
        }

        /**
         * ('A','G') becomes ('T','C') in a new object; this one is unchanged.
         */
        public BaseCall complement() {
            return new BaseCall(complement(A), complement(B));
        }

        /**
         * GtcToVcfManifestMaker also uses this on manifest alleles; "-" maps to itself and any
         * other unlisted character, lowercase included, throws.
         */
        static char complement(char base) {
            switch (base) {
                case 'A':
                    return 'T';
                case 'T':
                    return 'A';
                case 'C':
                    return 'G';
                case 'G':
                    return 'C';
                case '-':
                    return '-';
                default:
                    throw new CompletionException("GTC file contains unrecognized base call ("
                                                  + base + ")");
            }
        }
    }

    /**
     * Codes 0 to 3 map to NC, AA, AB and BB; any other byte, negatives included, becomes
     * UNSUPPORTED instead of failing.
     */
    private static Genotype genotypeFromByte(byte code) {
        switch (code) {
            case 0:
                return Genotype.NC;
            case 1:
                return Genotype.AA;
            case 2:
                return Genotype.AB;
            case 3:
                return Genotype.BB;
            default:
                return Genotype.UNSUPPORTED;
        }
    }
}
