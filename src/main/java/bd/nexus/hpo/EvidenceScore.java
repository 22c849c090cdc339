/*
 * Scores a chromosome region by how many of its overlapping genes carry phenotypes that match the
 * sample's phenotypes. The constructor parses the comma-separated phenotype ids once, keeping only
 * ids the accessor knows. Each calculateScore call then reuses that set.
 */
package bd.nexus.hpo;

import java.util.Set;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

public class EvidenceScore {

    private Set<Phenotype> getSampleRelatedPhenotypes(String phenotypesFactor) {
        Set<String> phenotypeIds = HPO.deserializePhenotypeIds(phenotypesFactor);
        // Ids unknown to the accessor are left out.
        return phenotypeIds.stream().map(this.acc::get).filter(p -> p != null).collect(Collectors.toSet());
    }

    /**
     * The match is true if any pair of region phenotype and sample phenotype satisfies
     * isAssignableFrom, tried with the sample phenotype as the receiver. An empty set on either
     * side gives false.
     */
    private boolean isAssignable(Set<Phenotype> geneRegionPhenotypes) {
        //if any of the sample related phenotypes can be assigned to any of the region related phenotypes
        for (Phenotype p : geneRegionPhenotypes) {
            for (Phenotype sp : this.sampleRelatedPhenotypes) {
                if (sp.isAssignableFrom(p)) return true;
            }
        }
        return false;
    }

    public EvidenceScore(String phenotypesFactor, HPOAccessor acc, ValuedGenome<String> allGenes) {
        this.acc = acc;
        this.allGenes = allGenes;
        this.sampleRelatedPhenotypes = this.getSampleRelatedPhenotypes(phenotypesFactor);
    }

    private HPOAccessor acc;
    private ValuedGenome<String> allGenes;
    private Set<Phenotype> sampleRelatedPhenotypes;

    /**
     * The score is 0 when the sample has no known phenotypes. Each overlapping gene's phenotypes
     * are looked up by that gene's region against the whole genome, so genes overlapping it also
     * contribute. For example, a region overlapping three genes, two of which match, scores 2.
     */
    public long calculateScore(ChromosomeRegion region) {
        long count = 0;
        if (this.sampleRelatedPhenotypes.size() > 0) {
            final ValuedRegionList<String> overlappingGenes =  this.allGenes.getOverlapping(region);
            for (ValuedRegion<String> gene : overlappingGenes) {
                if (isAssignable( this.acc.getPhenotypes(gene.getRegion(), this.allGenes) ) ) {
                    count++;
                }
            }
        }
        return  count;
    }


}
