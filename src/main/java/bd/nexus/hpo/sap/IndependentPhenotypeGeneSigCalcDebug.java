/*
 * Writes a plain-text report for an independent-phenotype gene calculator. For each sample
 * phenotype it writes the id and label, the expressivity, and the size and ids of the phenotype
 * set mapped to it. It then writes one comma-separated row per candidate gene with the Fisher and
 * hypergeometric values. With debug caching on, each row also lists the gene's intersecting
 * phenotypes as id:value pairs, its phenotype count and its phenotype ids.
 */
package bd.nexus.hpo.sap;

import bd.common.util.Fun;
import bd.common.util.StringUtil;
import bd.nexus.hpo.Phenotype;

import java.io.PrintStream;
import java.util.Map;
import java.util.Set;

public class IndependentPhenotypeGeneSigCalcDebug extends GeneSignificanceCalcDebug {
	private IndependentPhenotypeGeneSigCalculator baseCalculator;

	public IndependentPhenotypeGeneSigCalcDebug(IndependentPhenotypeGeneSigCalculator baseCalc) {
		baseCalculator = baseCalc;
	}

	@Override
	void writeCalculationResults(PrintStream stream) {
		stream.println("Sample Phenotype Info:");
		stream.println("Phi (total phenotype count) = " +  baseCalculator.getAllPhenotypeCount());
		stream.println("Sample Phenotype,Expressivity,Subtree Count,Subtree Content");
		// Expects the calculator's maps to be filled. The intersection map lookup below throws if
		// debug caching is on but a gene has no entry.
		for(Map.Entry<Phenotype, Set<Phenotype>> entry : baseCalculator.getSamplePhenotypeMap().entrySet()) {
			StringBuilder b = new StringBuilder();
			b.append(entry.getKey().getId());
			b.append(' ');
			b.append(entry.getKey().getLabel());
			b.append(',');
			b.append(baseCalculator.getExpressivity(entry.getKey()));
			b.append(',');
			b.append(entry.getValue().size());
			b.append(',');
			// Passes a Fun that maps each phenotype to its id, with a single space as the
			// separator.
			b.append(StringUtil.separate(entry.getValue(), " ", new Fun<Phenotype, String>() {
				@Override
				public String eval(Phenotype val) {
					return val.getId();
				}
			}));
			stream.println(b);
		}
		stream.println();


		stream.println("Gene Significance Calculator Result");
		String header = "Gene,fisher values,hypergeometric values";
		if(baseCalculator.isCacheDebugValues()) {
			header += ",Intersection Counts,Phenotype Count,Phenotypes";
		}
		stream.println(header);
		// Rows follow the iteration order of getGenes; nothing here sorts them.
		for(String g : baseCalculator.getGenes()) {
			StringBuilder b = new StringBuilder(g);
			b.append(',');
			b.append(baseCalculator.getFisherValue(g));
			b.append(',');
			b.append(baseCalculator.getHyperGeoValue(g));
			if(baseCalculator.isCacheDebugValues()) {
				b.append(',');
				// Each pair ends with a space, so this cell carries a trailing space before the
				// next comma.
				for(Map.Entry<Phenotype, Integer> e : baseCalculator.getGeneIntersectionMap().get(g).entrySet()) {
					b.append(e.getKey().getId());
					b.append(':');
					b.append(e.getValue());
					b.append(' ');
				}
				b.append(',');
				b.append(baseCalculator.getGenePhenotypeCount(g));
				b.append(',');
				b.append(StringUtil.separate(baseCalculator.getGenePhenotypeMap().get(g), " ", new Fun<Phenotype, String>() {
					@Override
					public String eval(Phenotype val) {
						return val.getId();
					}
				}));
			}
			stream.println(b);
		}
	}

}
