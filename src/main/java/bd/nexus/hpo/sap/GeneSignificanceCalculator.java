/*
 * Holds the shared state for scoring genes against a sample's phenotypes. The constructor counts
 * every phenotype reachable downward from the accessor's root as the baseline.
 * updateSamplePhenotypeExpressivity then stores the non-zero sample expressivities, runs the
 * subclass preCalculation hook and loads all genes from the accessor as candidates. Subclasses
 * fill fisherTestValues and hypergeoPValues, and the getters read them, giving NaN for genes
 * without a value. Static helpers collect the phenotypes reachable up the supertype links or down
 * the subtype links.
 */
package bd.nexus.hpo.sap;

import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class GeneSignificanceCalculator {
	protected HPOAccessor hpoAcc;

	protected Map<String, Integer> baseExpressivityMap;

	protected int allPhenotypeCount;
	protected final int baselinePhenotypeCount;
	protected Set<String> candidateGenes;
	protected Map<String, Double> fisherTestValues;
	protected Map<String, Double> hypergeoPValues;

	private boolean cacheDebugValues = false;

	GeneSignificanceCalculator(HPOAccessor acc) {
		hpoAcc = acc;

		// Counts the distinct nodes in the root's subtree, root included, and needs hpoAcc
		// assigned on the line above; allPhenotypeCount starts at this value and subclasses may
		// raise it.
		baselinePhenotypeCount = traverse(hpoAcc.getRoot().getId(), true).size();
		allPhenotypeCount = baselinePhenotypeCount;

		baseExpressivityMap = new HashMap<String, Integer>();
		candidateGenes = new HashSet<String>();

		fisherTestValues = new HashMap<String, Double>();
		hypergeoPValues = new HashMap<String, Double>();
	}

	public void updateSamplePhenotypeExpressivity(Map<String, Integer> samplePhenotypeIdExpressivity) {
		// The field is replaced before preCalculation runs because subclass hooks read
		// baseExpressivityMap; until this method is called, candidateGenes is empty and no gene is
		// scored.
		this.baseExpressivityMap = new HashMap<>(removeExpressivityZero(samplePhenotypeIdExpressivity));
		preCalculation(baseExpressivityMap);
		candidateGenes = getCandidateGenes();
	}

	private Map<String, Integer> removeExpressivityZero(Map<String, Integer> samplePhenotypeIdExpressivity) {
		// Example: {A=2, B=0, C=-1} becomes {A=2, C=-1}; only exact zeros are dropped.
		return samplePhenotypeIdExpressivity.entrySet().stream().
				filter((e) -> 0 != e.getValue()).
				collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * This method should be implemented for calculation setup in a sub class.
	 * This will be called when an expressivity map is set for this calculator.
	 * @param samplePhenotypeIdExpressivity
	 */
	protected abstract void preCalculation(Map<String, Integer> samplePhenotypeIdExpressivity);

	void setCacheDebugValues(boolean tf) {
		cacheDebugValues = tf;
	}
	boolean isCacheDebugValues() {
		return cacheDebugValues;
	}

	protected Set<Phenotype> getIntersecting(Set<Phenotype> a, Set<Phenotype> b) {
		Set<Phenotype> result = new HashSet<Phenotype>(a);
		result.retainAll(b);
		return result;
	}

	Set<Phenotype> getGenePhenotypesWithAncestors(String g) {
		Collection<Phenotype> phenotypes = hpoAcc.forGene(g);
		Set<Phenotype> result = new HashSet<Phenotype>();
		Set<Phenotype> upTree;
		for (Phenotype p : phenotypes) {
			upTree = traverse(p.getId(), false);
			// Keeps a phenotype's ancestor set only when the upward walk reaches the root, so
			// terms detached from the root add nothing.
			if(upTree.contains(hpoAcc.getRoot())) {
				result.addAll(upTree);
			}
		}
		return result;
	}

	public static Set<Phenotype> traverseNodes(HPOAccessor hpoAcc, String startID, boolean down) {
		Set<Phenotype> result = new HashSet<Phenotype>();
		Phenotype start = hpoAcc.get(startID);
		staticTraverseHelper(start, down, result);
		return result;
	}

	private static void  staticTraverseHelper(Phenotype current, boolean down, Set<Phenotype> accumulator) {
		// The visited check keeps an ancestor shared by several paths from being walked twice and
		// ends any loop; a null node is ignored, so a null start gives an empty set.
		if(null != current && !accumulator.contains(current)) {
			accumulator.add(current);
			Collection<Phenotype> nextSet = down ? current.getSubtypes() : current.getSupertypes();
			for (Phenotype child : nextSet) {
				staticTraverseHelper(child, down, accumulator);
			}
		}
	}

	Set<Phenotype> traverse(String startID, boolean down) {
		return traverseNodes(hpoAcc, startID, down);
	}

	int getExpressivity(Phenotype p) {
		Integer result = baseExpressivityMap.get(p.getId());
		// Phenotypes missing from the sample map count with expressivity 1.
		if(result == null) {
			result = 1;
		}
		return result;
	}

	public Map<String, Integer> getBaseExpressivityMap() {
		return baseExpressivityMap;
	}

	private Set<String> getCandidateGenes() {
		return hpoAcc.getAllGenes();
	}

	int getAllPhenotypeCount() {
		return allPhenotypeCount;
	}

	public Set<String> getGenes() {
		return candidateGenes;
	}

	public double getFisherValue(String gene) {
		Double rv = fisherTestValues.get(gene);
		if(rv == null) {
			rv = Double.NaN;
		}
		return rv;
	}

	public double getHyperGeoValue(String gene) {
		Double rv = hypergeoPValues.get(gene);
		if(rv == null) {
			rv = Double.NaN;
		}
		return rv;
	}

	public Map<String, Double> getFisherValues() {
		// With MAX_VALUE as the threshold every finite value passes, but NaN entries fail the <=
		// test and are left out.
		return getFisherValues(Double.MAX_VALUE);
	}

	public Map<String, Double> getFisherValues(double threshold) {
		Map<String, Double> result = new HashMap<String, Double>();
		for(Map.Entry<String, Double> entry : fisherTestValues.entrySet()) {
			if(entry.getValue() <= threshold) {
				result.put(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}
}
