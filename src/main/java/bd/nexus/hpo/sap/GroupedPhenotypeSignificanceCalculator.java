/*
 * Turns sample expressivities into grouped counts. preCalculation runs after baseExpressivityMap
 * is set and walks each sample phenotype up to its ancestors. Each ancestor takes the highest
 * expressivity of any sample descendant, and that ancestor set becomes samplePhenotypes. Values
 * above 1 are kept as effective expressivities, which weight every count, and each one adds its
 * excess over 1 to the total phenotype count.
 */
package bd.nexus.hpo.sap;

import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class GroupedPhenotypeSignificanceCalculator extends GeneSignificanceCalculator {
	protected Set<Phenotype> samplePhenotypes = new HashSet<Phenotype>();
	private Map<Phenotype, Integer> effectiveExpressivityMap = new HashMap<Phenotype, Integer>();
	private int samplePhenotypeCount = 0;

	protected Map<String, Integer> genePhenotypeCounts = new HashMap<String, Integer>();
	protected Map<String, Set<Phenotype>> intersections = new HashMap<String, Set<Phenotype>>();

	public GroupedPhenotypeSignificanceCalculator(HPOAccessor acc) {
		super(acc);
	}

	@Override
	protected void preCalculation(Map<String, Integer> samplePhenotypeIdExpressivity) {
		// Reads the field baseExpressivityMap rather than the parameter; both hold the same map
		// when called from updateSamplePhenotypeExpressivity.
		Map<Phenotype, Integer> samplePhenotypesExp = makeSamplePhenotypeExpressivityMap();
		samplePhenotypes = new HashSet<Phenotype>(samplePhenotypesExp.keySet());
		effectiveExpressivityMap = pruneExpressivityMap(samplePhenotypesExp);
		samplePhenotypeCount = getEffectiveCount(samplePhenotypes);
		updateAllPhenotypeCount();
	}

	@Override
	int getExpressivity(Phenotype p) {
		Integer effective = effectiveExpressivityMap.get(p);
		if(effective == null) {
			effective = 1;
		}
		return effective;
	}
	int getSamplePhenotypeCount() {
		return samplePhenotypeCount;
	}

	private void accumulateExpressivity(Map<Phenotype,Integer> accumulator, Set<Phenotype> toAdd, int expressivity) {
		for (Phenotype phenotype : toAdd) {
			if(accumulator.containsKey(phenotype)) {
				// Example: sample phenotypes A=3 and B=2 that share ancestor R give R the maximum,
				// 3, not the sum.
				accumulator.put(phenotype, Math.max(accumulator.get(phenotype), expressivity));
			} else {
				accumulator.put(phenotype, expressivity);
			}
		}
	}
	private Map<Phenotype, Integer> makeSamplePhenotypeExpressivityMap() {
		Map<Phenotype, Integer> result = new HashMap<Phenotype, Integer>();
		Set<Phenotype> singlePheno;
		for(Map.Entry<String, Integer> entry : baseExpressivityMap.entrySet()) {
			int exp = entry.getValue();
			singlePheno = traverse(entry.getKey(), false);
			accumulateExpressivity(result, singlePheno, exp);
		}
		return result;
	}

	private Map<Phenotype, Integer> pruneExpressivityMap(Map<Phenotype, Integer> effectiveExpressivity) {
		Map<Phenotype, Integer> result = new HashMap<Phenotype, Integer>();
		for(Map.Entry<Phenotype, Integer> entry : effectiveExpressivity.entrySet()) {
			// Dropping values of 1 changes no count, because getExpressivity returns 1 for absent
			// phenotypes.
			if (entry.getValue() != null && entry.getValue() > 1) {
				result.put(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}

	protected int getEffectiveCount(Set<Phenotype> phenoSet) {
		int sum = 0;
		for(Phenotype p : phenoSet) {
			sum += getExpressivity(p);
		}
		return sum;
	}

	private void updateAllPhenotypeCount() {
		// Starts again from the baseline on each call so that repeated updates do not pile up; for
		// example, a baseline of 100 with effective values {3, 2} gives 100 + 2 + 1 = 103.
		allPhenotypeCount = baselinePhenotypeCount;
		for(Integer ex : effectiveExpressivityMap.values()) {
			if (ex > 1) {
				allPhenotypeCount = allPhenotypeCount + ex - 1;
			}
		}
	}
}
