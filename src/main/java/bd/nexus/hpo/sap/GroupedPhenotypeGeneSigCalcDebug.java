/*
 * Writes a plain-text report of a grouped gene calculator's state: the raw sample expressivities,
 * the effective expressivity of each sample phenotype, and the totals used as N and n. It then
 * writes one comma-separated row per candidate gene, adding extra header and row columns only when
 * debug caching is on. Values are read as they stand, so scores print as NaN unless calcAllGenes
 * has run.
 */
package bd.nexus.hpo.sap;

import bd.nexus.hpo.Phenotype;

import java.io.PrintStream;
import java.util.Map;

public class GroupedPhenotypeGeneSigCalcDebug extends GeneSignificanceCalcDebug {
	private GroupedPhenotypeGeneSigCalculator baseCalculator;

	public GroupedPhenotypeGeneSigCalcDebug(GroupedPhenotypeGeneSigCalculator baseCalculator) {
		this.baseCalculator = baseCalculator;
	}

	@Override
	void writeCalculationResults(PrintStream stream) {
		stream.println("Sample Phenotype Expressivity");
		for (Map.Entry<String, Integer> entry : baseCalculator.baseExpressivityMap.entrySet()) {
			stream.println(entry.getKey() + " - " + entry.getValue());
		}

		stream.println("Effective Expressivity");
		for(Phenotype p : baseCalculator.getSamplePhenotypes()) {
			stream.println(p.toString() + " - "  + baseCalculator.getExpressivity(p));
		}

		stream.println("Gene Significance Calculator Result");
		stream.println("Phi (total phenotype count) = " + baseCalculator.getAllPhenotypeCount());
		stream.println("P (sample phenotype count) = " + baseCalculator.getSamplePhenotypeCount());
		String header = "Gene,fisher values,hypergeometric values";
		if (baseCalculator.isCacheDebugValues()) {
			header += ",phenotypes for gene,gene intersecting sample phenotypes";
		}
		stream.println(header);
		for(String g : baseCalculator.getGenes()) {
			String line = g;
			line += "," + baseCalculator.getFisherValue(g);
			line += "," + baseCalculator.getHyperGeoValue(g);
			if (baseCalculator.isCacheDebugValues()) {
				// Prints 0 when the gene's count was not cached.
				line += "," + baseCalculator.getPhenotypeCountForGene(g);
				line += "," + baseCalculator.getIntersectionCountForGene(g);
			}
			stream.println(line);
		}
	}

}
