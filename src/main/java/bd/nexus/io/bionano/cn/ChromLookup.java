/*
 * Resolves raw VCF contig names to the organism's chromosome info after canonicalizing them, and
 * counts the raw names it cannot resolve so each can be reported once in a warning.
 */
package bd.nexus.io.bionano.cn;

import bd.domainentities.core.SimpleOrganismInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

class ChromLookup {

    private final OrganismInfo organism;
    private final Logger logger;

    /**
     * Keyed by the raw contig string, so two spellings that both fail to resolve are counted
     * separately.
     */
    private final Map<String, Integer> unrecognizedChroms;

    ChromLookup(OrganismInfo organism) {
        this.organism = organism;
        this.logger = Logger.getLogger(getClass().getPackage().getName());
        this.unrecognizedChroms = new HashMap<>();
    }

    Optional<ChromosomeInfo> findChromosome(String rawContigStr) {
        String chrom = SimpleOrganismInfo.getCanonicalChromName(rawContigStr);
        if (organism.isValidChromosomeName(chrom)) {
            ChromosomeInfo chromosome = organism.getChromosome(chrom);
            return Optional.of(chromosome);
        } else {
            // A missing entry counts as 0, so the first miss for a name stores 1.
            Integer count = unrecognizedChroms.getOrDefault(rawContigStr, 0);
            unrecognizedChroms.put(rawContigStr, count + 1);
        }
        return Optional.empty();
    }

    void logUnrecognizedChroms() {
        // Logs one warning per distinct name; the map is never cleared, so repeated calls repeat
        // the warnings with cumulative counts.
        for (String chr : unrecognizedChroms.keySet()) {
            logger.warning("Ignored " + unrecognizedChroms.get(chr) + " events on unrecognized chromosome: " + chr);
        }
    }
}
