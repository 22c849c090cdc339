/*
 * Never puts word-count types into the least-squares fit. After the base class has written
 * corrected log ratios, it runs a second correction that reads label positions from
 * ogmLabelPosFile. Only autosomal bin groups whose corrected log ratio lies near zero become
 * probes, so that second correction works from regions that look unchanged in copy number.
 */
package bd.nexus.srbam;

import bd.dbentities.core.ResourceStore;
import bd.nexus.ogm.OgmLabelCountCalculator;
import bd.nexus.ogm.OgmLabelCountSrProbe;
import bd.nexus.ogm.OgmLabelPosByChromIndex;
import bd.nexus.ogm.OgmLabelPosReader;
import bd.nexus.ogm.OgmLrProbesByChromIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

public class SrBamSysCorrOgmCalculator extends SrBamSysCorrCalculator {
	private static final double INV_LOG_2 = 1d / Math.log(2d);

	/**
	 * used when computing label densities for systematic errors
	 */
	private static final double LOG_RATIO_MIN = INV_LOG_2 * Math.log(0.75),
								LOG_RATIO_MAX = INV_LOG_2 * Math.log(1.25);

	private final String ogmLabelPosFile;

	public SrBamSysCorrOgmCalculator(String ogmLabelPosFile) {
		this.ogmLabelPosFile = ogmLabelPosFile;
	}

	@Override
	void calculateCorrectedLogRatios(ResourceStore resourceStore, OrganismInfo organism,
									 HashSet<String> diploidChromosomes,
									 SrBamSysCorrType[] sysCorrTypes, SrBamBinGroups binGroups) {
		// The order matters: createLrProbes reads the corrected log ratios that this super call
		// writes.
		super.calculateCorrectedLogRatios(
				resourceStore, organism, diploidChromosomes, sysCorrTypes, binGroups);
		runLabelDensitySysCorr(resourceStore, organism, binGroups);
	}

	@Override
	SrBamSysCorrCalculator.SysCorrParamsSelector selectParamsForLeastSquaresSysCorr(
		SrBamSysCorrType[] sysCorrTypes, SrBamBinGroups allBinGroups, ArrayList<String> warnings) {
		// If every type is a word count, no parameters are selected and the base class writes
		// plain median ratios.
		boolean[] isSelected = new boolean[sysCorrTypes.length];
		for ( int typeIndex = 0; typeIndex < sysCorrTypes.length; ++typeIndex )
			isSelected[typeIndex] = !sysCorrTypes[typeIndex].isWordCount();
		return createSysCorrParamsSelector(sysCorrTypes, isSelected);
	}

	private void runLabelDensitySysCorr(ResourceStore resourceStore, OrganismInfo organism,
									   SrBamBinGroups allBinGroups) {
		OgmLabelPosByChromIndex labelPosByChromIndex =
				new OgmLabelPosReader().readOgmLabelPos(resourceStore, organism, ogmLabelPosFile);
		OgmLrProbesByChromIndex lrProbesByChromIndex = createLrProbes(organism, allBinGroups);
		new OgmLabelCountCalculator().correct(labelPosByChromIndex, lrProbesByChromIndex);
	}

	/**
	 * Example: an autosomal bin group with log ratio 0.2 becomes a probe; one with -0.5 does not.
	 * get(chromIndex) expects the per-chromosome list to cover every index of
	 * organism.chromosomes().
	 */
	private OgmLrProbesByChromIndex createLrProbes(OrganismInfo organism,
												   SrBamBinGroups allBinGroups) {
		ChromosomeInfo[] chromosomes = organism.chromosomes();
		List<ArrayList<SrBamBinGroup>> binGroupsByChromIndex = allBinGroups.ofEachChromosome();
		OgmLrProbesByChromIndex lrProbesByChromIndex =
				new OgmLrProbesByChromIndex(binGroupsByChromIndex.size());
		for ( int chromIndex = 0; chromIndex < chromosomes.length; ++chromIndex ) {
			ChromosomeInfo chromosome = chromosomes[chromIndex];
			if ( chromosome.isAutosome() ) {
				List<SrBamBinGroup> chromBinGroups = binGroupsByChromIndex.get(chromIndex);
				for ( SrBamBinGroup binGroup : chromBinGroups )
					if ( binGroup.hasCorrectedLogRatio() ) {
						double logRatio = binGroup.getCorrectedLogRatio();
						if ( LOG_RATIO_MIN <= logRatio && logRatio <= LOG_RATIO_MAX )
							lrProbesByChromIndex.add(chromIndex, new OgmLabelCountSrProbe(binGroup));
					}
			}
		}
		return lrProbesByChromIndex;
	}
}
