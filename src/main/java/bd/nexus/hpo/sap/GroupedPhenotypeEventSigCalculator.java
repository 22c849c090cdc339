/*
 * Scores a list of region-tagged genes as one group. The phenotypes of every gene, with their
 * ancestors, are pooled and tested against the sample phenotypes with the same four weighted
 * counts the per-gene calculator uses. updateSamplePhenotypeExpressivity must have run first so
 * that samplePhenotypes and the totals reflect the sample.
 */
package bd.nexus.hpo.sap;

import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;

import java.util.LinkedHashSet;
import java.util.Set;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.math.Probability;

public class GroupedPhenotypeEventSigCalculator extends GroupedPhenotypeSignificanceCalculator {
	public GroupedPhenotypeEventSigCalculator(HPOAccessor acc) {
		super(acc);
	}

	public Double getEventSignificance(ValuedRegionList<String> genes) {
		Set<Phenotype> eventPhenotypes = getPhenotypesForEvent(genes);
		Set<Phenotype> intersection = getIntersecting(eventPhenotypes, samplePhenotypes);

		int N = this.getAllPhenotypeCount();
		int n = this.getSamplePhenotypeCount();
		int B = this.getEffectiveCount(eventPhenotypes);
		int b = this.getEffectiveCount(intersection);

		return Probability.oneTailedFischerExactTest(N, n, B, b);
	}

	private Set<Phenotype> getPhenotypesForEvent(ValuedRegionList<String> genes) {
		// Pooling into one set counts an ancestor shared by several genes only once in B and b.
		Set<Phenotype> phensForEvent = new LinkedHashSet<Phenotype>();
		for (ValuedRegion<String> g : genes) {
			phensForEvent.addAll(getGenePhenotypesWithAncestors(g.getValue()));
		}
		return phensForEvent;
	}
}
