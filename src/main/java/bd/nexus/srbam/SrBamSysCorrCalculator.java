/*
 * Turns each bin group's read depth into a log2 ratio against the median depth of the diploid
 * chromosomes, first removing a quadratic least-squares fit of depth on selected
 * systematic-correction parameters when that fit can be made. calculateCorrectedLogRatios runs the
 * steps in a fixed order: it fills the parameters into each bin group, takes the median, lets the
 * subclass choose which parameters enter the fit, then fits on diploid bin groups and writes a
 * ratio to the bin groups. Warnings are collected in one list along the way and logged at INFO
 * level only after every step has run.
 */
package bd.nexus.srbam;

import bd.dbentities.core.ResourceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.math.QuadraticLeastSquaresEstimator;

public abstract class SrBamSysCorrCalculator {
	private static final double LOG2 = Math.log(2d);
	/**
	 * Floor for depth ratios, so a log ratio never drops below log2(1/32) = -5, even for zero or
	 * negative corrected depths.
	 */
	private static final double MINIMUM_RATIO = 1d / 32;
	
	void calculateCorrectedLogRatios(ResourceStore resourceStore, OrganismInfo organism,
							   		 HashSet<String> diploidChromosomes, SrBamSysCorrType[] sysCorrTypes,
							   		 SrBamBinGroups binGroups) {
		ChromosomeInfo[] chromosomes = organism.chromosomes();
		// Must run first, because both the fit and the applied correction read the parameters this
		// call stores in each bin group.
		new SrBamSysCorrParams(resourceStore, organism, sysCorrTypes).calculateGcContentParams(
			chromosomes, binGroups);
		double binGroupsMedianDepth = calculateBinGroupsMedianDepth(
			chromosomes, diploidChromosomes, binGroups);
		if ( binGroupsMedianDepth == 0 )
			binGroupsMedianDepth = 1;
		ArrayList<String> warnings = new ArrayList<String>();
		SysCorrParamsSelector sysCorrParamsSelector =
			selectParamsForLeastSquaresSysCorr(sysCorrTypes, binGroups, warnings);
		runLeastSquaresSysCorr(chromosomes, diploidChromosomes, binGroups, binGroupsMedianDepth,
							   sysCorrParamsSelector, warnings);
		if ( !warnings.isEmpty() ) {
			Logger logger = Logger.getLogger(getClass().getPackage().getName());
			for ( String warning : warnings )
				logger.log(Level.INFO, "Systematic correction: " + warning);
		}
	}
	
	abstract SysCorrParamsSelector selectParamsForLeastSquaresSysCorr(
		SrBamSysCorrType[] sysCorrTypes, SrBamBinGroups allBinGroups, ArrayList<String> warnings);
	
	/**
	 * Median over positive depths of diploid-chromosome bin groups, found in two passes (count,
	 * then fill and sort). Example: depths {4, 0, 2, 8, 6} keep {4, 2, 8, 6}, sorted {2, 4, 6, 8};
	 * the length is even, so the median is (6 + 4) / 2 = 5. Returns 1 when no depth is positive.
	 */
	private double calculateBinGroupsMedianDepth(ChromosomeInfo[] chromosomes,
									 			 HashSet<String> diploidChromosomes,
									 			 SrBamBinGroups binGroups) {
		double binGroupsMedianDepth;
		int nDepths = 0;
		for ( int chromosomeIndex = 0; chromosomeIndex < chromosomes.length; ++chromosomeIndex )
			if ( diploidChromosomes.contains(chromosomes[chromosomeIndex].name) )
				for ( SrBamBinGroup binGroup : binGroups.ofChromosome(chromosomeIndex) )
					if ( binGroup.getDepth() > 0 )
						++nDepths;
		if ( nDepths == 0 )
			binGroupsMedianDepth = 1;
		else {
			double[] depths = new double[nDepths];
			nDepths = 0;
			for ( int chromosomeIndex = 0; chromosomeIndex < chromosomes.length; ++chromosomeIndex )
				if ( diploidChromosomes.contains(chromosomes[chromosomeIndex].name) )
					for ( SrBamBinGroup binGroup : binGroups.ofChromosome(chromosomeIndex) ) {
						double depth = binGroup.getDepth();
						if ( depth > 0 )
							depths[nDepths++] = depth;
					}
			// Both passes use the same filter, so the fill count must equal the first count.
			// Depths that changed between passes would trip this.
			if ( nDepths != depths.length )
				throw new IllegalStateException("nDepths != depths.length");
			Arrays.sort(depths);
			int middle = depths.length / 2;
			binGroupsMedianDepth = depths.length % 2 == 1 ?
				depths[middle] : ( depths[middle] + depths[middle-1] ) / 2;
		}
		return binGroupsMedianDepth;
	}

	/**
	 * Chooses which of a bin group's parameters feed the fit. nSelectedParams is the length of
	 * every array that getSysCorrParams returns.
	 */
	interface SysCorrParamsSelector {
		int nSelectedParams();
		double[] getSysCorrParams(SrBamBinGroup binGroup);
	}

	/**
	 * With every flag set, full parameter arrays pass through unchanged; otherwise the set
	 * positions are kept in order. Example: {true, false, true} keeps indexes {0, 2}. No flags set
	 * gives a selector with zero parameters.
	 */
	SysCorrParamsSelector createSysCorrParamsSelector(SrBamSysCorrType[] sysCorrTypes,
													  boolean[] isSelected) {
		SysCorrParamsSelector sysCorrParamsSelector;
		int nSelected = 0;
		for ( boolean selected : isSelected )
			if ( selected )
				++nSelected;
		if ( nSelected == sysCorrTypes.length )
			sysCorrParamsSelector = new SysCorrParamSelectAll(sysCorrTypes.length);
		else {
			int[] selectionIndexes = new int[nSelected];
			nSelected = 0;
			for ( int selectionIndex = 0; selectionIndex < isSelected.length; ++selectionIndex )
				if ( isSelected[selectionIndex] )
					selectionIndexes[nSelected++] = selectionIndex;
			sysCorrParamsSelector = new SysCorrParamsSelectByIndex(selectionIndexes);
		}
		return sysCorrParamsSelector;
	}

	/**
	 * An empty array counts as having no NaNs.
	 */
	private static boolean hasNoNaNs(double... values) {
		for ( double value : values )
			if ( Double.isNaN(value) )
				return false;
		return true;		
	}

	private static class SysCorrParamSelectAll implements SysCorrParamsSelector {
		private final int nSelectedParams;

		private SysCorrParamSelectAll(int nSelectedParams) {
			this.nSelectedParams = nSelectedParams;
		}

		@Override
		public int nSelectedParams() {
			return nSelectedParams;
		}

		@Override
		public double[] getSysCorrParams(SrBamBinGroup binGroup) {
			return binGroup.getSysCorrParams();
		}
	}

	private static class SysCorrParamsSelectByIndex implements SysCorrParamsSelector {
		private final int[] selectionIndexes;
		private final double[] sysCorrParams;
		private SysCorrParamsSelectByIndex(int[] selectionIndexes) {
			this.selectionIndexes = selectionIndexes;
			sysCorrParams = new double[selectionIndexes.length];
		}
		@Override
		public int nSelectedParams() {
			return selectionIndexes.length;
		}
		@Override
		public double[] getSysCorrParams(SrBamBinGroup binGroup) {
			double[] allSysCorrParams = binGroup.getSysCorrParams();
			for ( int i = 0; i < selectionIndexes.length; ++i )
				sysCorrParams[i] = allSysCorrParams[selectionIndexes[i]];
			return sysCorrParams;
		}
	}
	
	private void runLeastSquaresSysCorr(ChromosomeInfo[] chromosomes,
										HashSet<String> diploidChromosomes,
										SrBamBinGroups binGroups, double binGroupsMedianDepth,
										SysCorrParamsSelector sysCorrParamsSelector,
										ArrayList<String> warnings) {
		double[][] correction = null;
		// With zero selected parameters no fit is tried, correction stays null, and only the plain
		// median ratio is written.
		if ( sysCorrParamsSelector.nSelectedParams() > 0 ) {
			QuadraticLeastSquaresEstimator estimator =
				new QuadraticLeastSquaresEstimator(sysCorrParamsSelector.nSelectedParams());
			for ( int chromosomeIndex = 0; chromosomeIndex < chromosomes.length; ++chromosomeIndex )
				if ( diploidChromosomes.contains(chromosomes[chromosomeIndex].name) )
					for ( SrBamBinGroup binGroup : binGroups.ofChromosome(chromosomeIndex) ) {
						double depth = binGroup.getDepth();
						double[] sysCorrParams = sysCorrParamsSelector.getSysCorrParams(binGroup);
						// Only positive depths with full parameters, within half to double the
						// median, train the fit, and the target is the excess over the median.
						// Example: with a median of 100, depth 40 (ratio 0.4) is skipped and depth
						// 150 adds a row with target 50.
						if ( depth > 0 && hasNoNaNs(sysCorrParams) ) {
							double depthDifference = depth - binGroupsMedianDepth;
							double depthRatio = depth / binGroupsMedianDepth;
							if ( 0.5 <= depthRatio && depthRatio <= 2d )
								estimator.addRow(sysCorrParams, depthDifference);
						}
					}
			// An IllegalArgumentException from the solver leaves correction null, so all bin
			// groups fall back to uncorrected ratios and a warning is recorded.
			try {
				correction = estimator.estimate();
			}
			catch ( IllegalArgumentException ie ) {
				warnings.add("Couldn't perform quadratic correction " +
							 "because the equations could not be solved (" +
							 ie.getMessage() + ")");
			}
		}
		// The fallback covers every chromosome, not just the diploid ones. A depth of 0 gives
		// ratio 0, floored to 1/32, so the log ratio is -5.
		if ( correction == null )
			for ( ArrayList<SrBamBinGroup> chromosomeBinGroups : binGroups.ofEachChromosome() )
				for ( SrBamBinGroup binGroup : chromosomeBinGroups ) {
					double ratio = binGroup.getDepth() / binGroupsMedianDepth;
					if ( ratio < MINIMUM_RATIO )
						ratio = MINIMUM_RATIO;
					binGroup.setCorrectedLogRatio(Math.log(ratio) / LOG2);
				}
		else {
			// Row 0 holds the constant, rows 1 and 2 the linear and quadratic coefficients, one
			// per selected parameter, indexed the same way as the selector's output.
			double constantCoefficient = correction[0][0];
			double[] linearCoefficients = correction[1],
					quadraticCoefficients = correction[2];
			for ( ArrayList<SrBamBinGroup> chromosomeBinGroups : binGroups.ofEachChromosome() )
				for ( SrBamBinGroup binGroup : chromosomeBinGroups ) {
					double[] sysCorrParams = sysCorrParamsSelector.getSysCorrParams(binGroup);
					// A bin group with any NaN parameter gets no corrected log ratio from this
					// pass.
					if ( hasNoNaNs(sysCorrParams) ) {
						double depth = binGroup.getDepth();
						// Example: depth 120, median 100, constant 5, one parameter 0.4 with
						// linear 10 and quadratic 25: 120 - 5 - 4 - 4 = 107, ratio 1.07, log ratio
						// about 0.098.
						depth -= constantCoefficient;
						for ( int p = 0; p < sysCorrParams.length; ++p ) {
							double sysCorrParam = sysCorrParams[p];
							depth -= linearCoefficients[p] * sysCorrParam;
							depth -= quadraticCoefficients[p] * sysCorrParam * sysCorrParam;
						}
						double ratio = depth / binGroupsMedianDepth;
						if ( ratio < MINIMUM_RATIO )
							ratio = MINIMUM_RATIO;
						binGroup.setCorrectedLogRatio(Math.log(ratio) / LOG2);
					}
				}
		}
	}
}
