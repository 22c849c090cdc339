/*
 * Holds the per-chromosome center lists built by ObcFileReader, keyed by chromosome name, and
 * checks them against a ChromosomeInfo array. ensureMatchingChromosomes throws a
 * CompletionException for names the array lacks, for an empty map when chromosomes are expected,
 * and for positions outside a chromosome's bounds.
 */
package bd.nexus.io.obc;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.util.CompletionException;

public class ObcGtCenByChrom {
    /**
     * Collections.emptyList is immutable, so callers cannot add to the list returned for an
     * unknown chromosome.
     */
    private static final List<ObcGtCen> EMPTY = Collections.emptyList();

    private final HashMap<String,List<ObcGtCen>> gtCenByChrom;

    ObcGtCenByChrom(HashMap<String,List<ObcGtCen>> gtCenByChrom) {
        this.gtCenByChrom = gtCenByChrom;
    }

    public List<ObcGtCen> getOrEmpty(String chromName) {
        // A known chromosome returns the stored list itself, not a copy.
        return gtCenByChrom.getOrDefault(chromName,EMPTY);
    }


    public void ensureMatchingChromosomes(ChromosomeInfo[] chromosomes) {
        ensureNoExtraChromosomes(chromosomes);
        ensureSomeMatchingChromosomes(chromosomes);
        ensureWithinChromosomesBounds(chromosomes);
    }


    private void ensureNoExtraChromosomes(ChromosomeInfo[] chromosomes) {
        // Copies the key set so that removing known names does not delete map entries.
        HashSet<String> extraChromosomes = new HashSet<>(gtCenByChrom.keySet());
        for (ChromosomeInfo chromosome : chromosomes) extraChromosomes.remove(chromosome.name);

        if (!extraChromosomes.isEmpty()) {
            String msg = "OGM BAF cluster file has extra chromosomes: " + String.join(" ",extraChromosomes);
            throw new CompletionException(msg);
        }
    }

    private void ensureSomeMatchingChromosomes(ChromosomeInfo[] chromosomes) {
        // An empty chromosome array passes even when the map is empty.
        if (chromosomes.length > 0 && gtCenByChrom.isEmpty())
            throw new CompletionException("OGM BAF cluster file has no chromosomes");
    }

    private void ensureWithinChromosomesBounds(ChromosomeInfo[] chromosomes) {
        for (ChromosomeInfo chromosome : chromosomes) {
            List<ObcGtCen> chromGtCen = gtCenByChrom.get(chromosome.name);
            // Chromosomes in the array that have no centers are not bounds-checked.
            if (chromGtCen == null || chromGtCen.isEmpty()) continue;

            // Relies on the lists being sorted by position, as ObcFileReader does, so the first
            // and last entries are the extremes. With minStart 1, maxEnd 1000 and positions 5 to
            // 1200, the end check fails.
            int firstGtPos = chromGtCen.get(0).getGtPos();
            int lastGtPos = chromGtCen.get(chromGtCen.size()-1).getGtPos();

            if (firstGtPos < chromosome.minStart) {
                String msg = "OGM BAF cluster starts before " + chromosome.name + " start " + chromosome.minStart + ": " + firstGtPos;
                throw new CompletionException(msg);
            }
            if (chromosome.maxEnd < lastGtPos) {
                String msg = "OGM BAF cluster ends after " + chromosome.name + " end " + chromosome.maxEnd + ": " + lastGtPos;
                throw new CompletionException(msg);
            }
        }
    }

}
