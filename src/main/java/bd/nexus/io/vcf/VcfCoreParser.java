package bd.nexus.io.vcf;

import bd.dbentities.io.iae.gson.IAEPosition;
import bd.nexus.operations.snv.VcfFilterLabelOperation;

import com.google.gson.ExclusionStrategy;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * VCF format/type-specific ("core") implementations must implement all the methods
 * of this abstract class.
 *
 * Implementations must also have a {@link Type} value that users
 * can choose via configuration.
 */
public abstract class VcfCoreParser implements AutoCloseable {

    /**
     * Selectable core parser kinds; each creates a new parser for an organism.
     */
    public enum Type {
        STANDARD_42("VCF Standard 4.2") {
            @Override
            public VcfCoreParser newParser(OrganismInfo org) {
                // The standard parser ignores the organism.
                return new VcfCoreParserStandard42();
            }
        },
        NIRVANA_COMMAND("Nirvana Command") {
            @Override
            public VcfCoreParser newParser(OrganismInfo org) {
                return new VcfCmdCoreParser(org);
            }
        };

        private final String description;

        Type(String description) {
            this.description = description;
        }

        String getDescription() {
            return description;
        }

        /**
         * Returns a new instance of {@link VcfCoreParser}.
         *
         * @param org an organism to process
         * @return new instance
         */
        public abstract VcfCoreParser newParser(OrganismInfo org);
    }

    public abstract void addInfoParser(VcfInfoParser infoParser);

    public abstract Iterable<IAEPosition> beginPositions(InputStream vcfInput, VcfFilterLabelOperation vcfFilterTagFilter, ExclusionStrategy exclusionStrategy) throws IOException;

    public abstract Iterator<IAEPosition> getIterator();

    public abstract void endPositions() throws IOException;

    public abstract void preProcess(int index, IAEPosition position);

    /**
     * Insertions may have end before start, e.g. start 100 and end 99; any other variant needs
     * start not after end.
     */
    static boolean isVariantCoordinatesValid(boolean isInsertion, int start, int end) {
        return isInsertion || start <= end;
    }

    /**
     * Each iterator call wraps the current getIterator result, so beginPositions must run first.
     */
    class PositionsIterable implements Iterable<IAEPosition> {

        @Override
        public Iterator<IAEPosition> iterator() {
            return new InternalPositionsIterator(getIterator());
        }
    }

    /**
     * An iterator that wraps the parser's position iterator and performs
     * pre-processing on each position before returning it.
     */
    private class InternalPositionsIterator implements Iterator<IAEPosition> {

        private Iterator<IAEPosition> localIterator;
        private int positionIndex = 0;

        InternalPositionsIterator(Iterator<IAEPosition> iter) {
            this.localIterator = iter;
        }

        @Override
        public boolean hasNext() {
            return localIterator.hasNext();
        }

        @Override
        public IAEPosition next() {
            final IAEPosition position = localIterator.next();
            // Preprocessing runs before the position is returned, with a zero-based index of
            // positions fetched so far.
            VcfCoreParser.this.preProcess(positionIndex, position);
            positionIndex++;
            return position;
        }

        @Override
        public void remove() {
            localIterator.remove();
        }
    }
}
