/*
 * Scores each candidate gene against the sample's phenotypes, treating every sample phenotype as
 * an independent test. preCalculation turns the sample's phenotype ids into a map from each known
 * phenotype to the set returned by traverse for its id. calcAllGenes then intersects each gene's
 * phenotypes, ancestors included, with every one of those sets. It multiplies the per-phenotype
 * Fisher and hypergeometric values, each raised to that phenotype's expressivity, and stores one
 * product per gene. preCalculation must have run first: with the initial empty map, every gene
 * scores exactly 1.0.
 */
package bd.nexus.hpo.sap;

import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import legacy.bd.math.Probability;

/**
 *
 * Takes the assumption that phenotypes appear independent from eachother.
 * This can be used as a baseline method
 *
 */
public class IndependentPhenotypeGeneSigCalculator extends GeneSignificanceCalculator {


    /**
     * One entry per sample phenotype found in the ontology; filled by preCalculation and read by
     * every calcAllGenes call.
     */
    private Map<Phenotype, Set<Phenotype>> samplePhenotypeMap = new HashMap<>();
    /**
     * Filled only while debug caching is on, so it stays empty otherwise.
     */
    private Map<String, Set<Phenotype>> genePhenotypeMap = new HashMap<>();
    private Map<String, Map<Phenotype, Integer>> geneIntersectionMap = new HashMap<>();

    public IndependentPhenotypeGeneSigCalculator(HPOAccessor acc) {
        super(acc);
    }

    @Override
    protected void preCalculation(Map<String, Integer> samplePhenotypeIdExpressivity) {
        samplePhenotypeMap = makeSamplePhenotypeSubtreeMap(baseExpressivityMap);
    }

    /**
     * Overwrites both result maps on each call and returns the Fisher map; the hypergeometric
     * products are left in hypergeoPValues.
     */
    public Map<String, Double> calcAllGenes() {
        fisherTestValues = new HashMap<>(candidateGenes.size());
        hypergeoPValues = new HashMap<>(candidateGenes.size());
        for (String g : candidateGenes) {
            Set<Phenotype> geneToPhen = getGenePhenotypesWithAncestors(g);
            // Products start at 1.0, so a gene scores 1.0 when the sample map is empty. Example:
            // Fisher 0.1 at expressivity 2 gives 0.01, and then 0.5 at expressivity 1 gives 0.005.
            double effectiveFisher = 1.0;
            double effectiveHyperGeo = 1.0;
            if (isCacheDebugValues()) {
                genePhenotypeMap.put(g, geneToPhen);
                geneIntersectionMap.put(g, new HashMap<>());
            }

            //for each phenotype in the sample calculate the overlap probability
            for (Map.Entry<Phenotype, Set<Phenotype>> phenotypeEntry : samplePhenotypeMap.entrySet()) {
                Set<Phenotype> intersection = getIntersecting(geneToPhen, phenotypeEntry.getValue());
                if (isCacheDebugValues()) {
                    geneIntersectionMap.get(g).put(phenotypeEntry.getKey(), intersection.size());
                }
                //given a changing number of g_i_genes the NXN,nXn and BXB,bXb part both change depending
                //on phenotype size and intersections
                int N = getAllPhenotypeCount();
                // N is the ontology-wide count, n the size of this phenotype's set, B the gene's
                // phenotype count and b the overlap between them.
                int n = phenotypeEntry.getValue().size();
                int B = geneToPhen.size();
                int b = intersection.size();

                //per-phenotype terms, weighted by the phenotype's expressivity
                effectiveFisher *= Math.pow(Probability.oneTailedFischerExactTest(N, n, B, b), getExpressivity(phenotypeEntry.getKey()));
                effectiveHyperGeo *= Math.pow(Probability.hypergeometricPdf(N, n, B, b), getExpressivity(phenotypeEntry.getKey()));

            }


            fisherTestValues.put(g, effectiveFisher);
            hypergeoPValues.put(g, effectiveHyperGeo);

        }
        return fisherTestValues;
    }

    Map<Phenotype, Set<Phenotype>> getSamplePhenotypeMap() {
        return samplePhenotypeMap;
    }

    Map<String, Map<Phenotype, Integer>> getGeneIntersectionMap() {
        return geneIntersectionMap;
    }

    private Map<Phenotype, Set<Phenotype>> makeSamplePhenotypeSubtreeMap(Map<String, Integer> baseExpressivity) {
        Map<Phenotype, Set<Phenotype>> result = new HashMap<>();
        for (String pid : baseExpressivity.keySet()) {
            // ids unknown to the ontology are left out
            if (hpoAcc.get(pid) == null) continue;

            Set<Phenotype> singlePheno = traverse(pid, true);

            result.put(hpoAcc.get(pid), singlePheno);
        }
        return result;
    }

    /**
     * Returns 0 for a gene that was never cached, including every gene when debug caching was off.
     */
    int getGenePhenotypeCount(String g) {
        Set<Phenotype> set = genePhenotypeMap.get(g);
        if (set != null) {
            return set.size();
        } else {
            return 0;
        }
    }

    Map<String, Set<Phenotype>> getGenePhenotypeMap() {
        return genePhenotypeMap;
    }


}
