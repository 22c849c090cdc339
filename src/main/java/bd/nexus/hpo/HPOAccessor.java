/*
 * Base for phenotype ontology access. Subclasses supply the lookups. isRelatedToPhenotype combines
 * them: it collects the phenotypes of genes overlapping an event and checks whether any of them,
 * or any of their supertypes at any depth, is in the given set.
 */
package bd.nexus.hpo;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ValuedRegionList;

public abstract class HPOAccessor {

    public abstract Set<Phenotype> getPhenotypes(
            ChromosomeRegion event,
            ValuedGenome<String> genes);

    public abstract Set<Phenotype> getPhenotypes(
            ChromosomeRegion event,
            ValuedRegionList<String> genes);

    /**
     * The phenotype matches if it is in the observed set itself, otherwise the search climbs its
     * supertypes.
     */
    private boolean matches(Phenotype x, Set<Phenotype> observed) {
        if (observed.contains(x)) return true;
        return matches(x.getSupertypes(), observed);
    }

    /**
     * Depth-first over each supertype's own supertypes. A null list ends that branch with false,
     * so the climb stops at phenotypes without supertypes.
     */
    private boolean matches(List<Phenotype> xs, Set<Phenotype> observed) {
        if (xs == null) return false;
        for (Phenotype x : xs) {
            if (observed.contains(x)) return true;
            if (matches(x.getSupertypes(), observed)) return true;
        }
        return false;
    }

    /**
     * Returns false when no gene overlapping the event has phenotypes.
     */
    public boolean isRelatedToPhenotype(
            ChromosomeRegion event,
            Set<Phenotype> phenotypes,
            ValuedGenome<String> genes) {
        Set<Phenotype> xs = getPhenotypes(event, genes);
        for (Phenotype x : xs) {
            if (matches(x, phenotypes)) return true;
        }
        return false;
    }

    public abstract Phenotype get(String id);
    public abstract Collection<Phenotype> forGene(String gene);
    public abstract Collection<Phenotype> getAll();

    public abstract Collection<Phenotype> search(String query);
    public abstract Phenotype getRoot();

    public abstract Set<String> getAllGenes();

    public abstract String getOntologyRelease();
}
