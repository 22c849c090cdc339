/*
 * Scores each candidate gene against the sample's grouped phenotypes. calcAllGenes takes each
 * gene's phenotypes plus their ancestors, intersects them with samplePhenotypes, and turns the
 * expressivity-weighted counts into a one-tailed Fisher value and a hypergeometric value.
 * Accessors expose the intersections and the optional debug counts used by the reports.
 */
package bd.nexus.hpo.sap;

import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import legacy.bd.math.Probability;

public class GroupedPhenotypeGeneSigCalculator extends GroupedPhenotypeSignificanceCalculator {

	public GroupedPhenotypeGeneSigCalculator(HPOAccessor acc) {
		super(acc);
	}

	/**
	 * Returns the Fisher values. Results go into fisherTestValues and hypergeoPValues, which are
	 * replaced on each call.
	 */
	public Map<String, Double> calcAllGenes() {
		Set<Phenotype> geneToPhen;
		Set<Phenotype> intersection;
		fisherTestValues = new HashMap<String, Double>(candidateGenes.size());
		hypergeoPValues = new HashMap<String, Double>(candidateGenes.size());
		for (String g : candidateGenes) {
			geneToPhen = getGenePhenotypesWithAncestors(g);
			intersection = getIntersecting(geneToPhen, samplePhenotypes);

			// N is the baseline node count raised by extra expressivity, n is the weighted sample
			// size, B is the weighted gene set and b is the weighted overlap; for example, a gene
			// set {X, Y} with Y at expressivity 3 gives B = 4.
			int N = this.getAllPhenotypeCount();
			int n = this.getSamplePhenotypeCount();
			int B = this.getEffectiveCount(geneToPhen);
			int b = this.getEffectiveCount(intersection);

			fisherTestValues.put(g, Probability.oneTailedFischerExactTest(N, n, B, b));
			hypergeoPValues.put(g, Probability.hypergeometricPdf(N, n, B, b));

			intersections.put(g, intersection);
			if (isCacheDebugValues()) {
				genePhenotypeCounts.put(g, B);
			}
		}
		return fisherTestValues;
	}

	public Set<Phenotype> getSamplePhenotypes() {
		return samplePhenotypes;
	}

	public Set<Phenotype> getIntersectionsForGene(String g) {
		return intersections.get(g);
	}

	int getPhenotypeCountForGene(String g) {
		// genePhenotypeCounts is filled only while debug caching is on; otherwise 0 is returned.
		Integer result = genePhenotypeCounts.get(g);
		if (result == null) {
			result = 0;
		}
		return result;
	}

	int getIntersectionCountForGene(String g) {
		Set result = intersections.get(g);
		if (result == null) {
			return 0;
		}
		return result.size();
	}
}
