/*
 * Fills each bin group's systematic-correction parameters in two passes. The first pass uses each
 * chromosome's reference sequence; the second runs later and looks at each bin group's immediate
 * neighbours. Each pass builds its processors from sysCorrTypes, and a pass is skipped entirely
 * when none of its processors isNeeded.
 */
package bd.nexus.srbam;

import bd.dbentities.core.ResourceStore;

import java.util.ArrayList;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

class SrBamSysCorrParams {
	private final SrBamRefSeqProcurer refSeqProcurer;
	private final SrBamSysCorrType[] sysCorrTypes;

	SrBamSysCorrParams(ResourceStore resourceStore, OrganismInfo organism,
					   SrBamSysCorrType[] sysCorrTypes) {
		refSeqProcurer = new SrBamRefSeqProcurer(resourceStore, organism);
		this.sysCorrTypes = sysCorrTypes;
	}

	void calculateGcContentParams(ChromosomeInfo[] chromosomes, SrBamBinGroups binGroups) {
		calculateGcContentParamsFromReferenceSequence(chromosomes, binGroups);
		calculateGcContentParamsFromNeighborBinGroups(chromosomes, binGroups);
	}

	private void calculateGcContentParamsFromReferenceSequence(ChromosomeInfo[] chromosomes,
															   SrBamBinGroups binGroups) {
		SrBamScSequenceProcessor[] sequenceProcessors = {
			new SrBamScGcSubBinsProcessor(sysCorrTypes),
			new SrBamScBoundaryProcessor(sysCorrTypes),
			new SrBamScWordProcessor(sysCorrTypes)
		};
		boolean isSequenceProcessingNeeded = false;
		for ( SrBamScSequenceProcessor sequenceProcessor : sequenceProcessors )
			if ( sequenceProcessor.isNeeded() ) {
				isSequenceProcessingNeeded = true;
				break;
			}
		// The reference sequence is fetched once per chromosome and only when that chromosome has
		// bin groups; all needed processors then share it.
		if ( isSequenceProcessingNeeded ) {
			for ( int chromosomeIndex = 0; chromosomeIndex < chromosomes.length; ++chromosomeIndex ) {
				String chromosomeName = chromosomes[chromosomeIndex].name;
				ArrayList<SrBamBinGroup> chromBinGroups = binGroups.ofChromosome(chromosomeIndex);
				if ( chromBinGroups != null && !chromBinGroups.isEmpty() ) {
					byte[] chromSeq = refSeqProcurer.getForChromosome(chromosomeName);
					for ( SrBamScSequenceProcessor sequenceProcessor : sequenceProcessors )
						if ( sequenceProcessor.isNeeded() )
							sequenceProcessor.process(chromBinGroups, chromSeq);
				}
			}
		}
	}

	private void calculateGcContentParamsFromNeighborBinGroups(ChromosomeInfo[] chromosomes,
															   SrBamBinGroups binGroups) {
		SrBamScNeighborsProcessor[] neighborsProcessors = {
			new SrBamScAverageNeighborsProcessor(sysCorrTypes)
		};
		boolean isNeighborsProcessingNeeded = false;
		for ( SrBamScNeighborsProcessor neighborsProcessor : neighborsProcessors )
			if ( neighborsProcessor.isNeeded() ) {
				isNeighborsProcessingNeeded = true;
				break;
			}
		if ( isNeighborsProcessingNeeded ) {
			for ( int chromosomeIndex = 0; chromosomeIndex < chromosomes.length; ++chromosomeIndex ) {
				ArrayList<SrBamBinGroup> chromBinGroups = binGroups.ofChromosome(chromosomeIndex);
				if ( chromBinGroups != null && !chromBinGroups.isEmpty() ) {
					// A sliding window over the chromosome's bin groups. For [a, b, c] the calls
					// are (null, a, b), (a, b, c), then (b, c, null) after the loop. With a single
					// bin group the loop is skipped and the call is (null, a, null), so the end
					// bin groups always get null for the neighbour they lack.
					SrBamBinGroup prevBinGroup = null,
								crntBinGroup = chromBinGroups.get(0);
					for ( int nbg = 1; nbg < chromBinGroups.size(); ++nbg ) {
						SrBamBinGroup nextBinGroup = chromBinGroups.get(nbg);
						for ( SrBamScNeighborsProcessor neighborsProcessor : neighborsProcessors )
							if ( neighborsProcessor.isNeeded() )
								neighborsProcessor.process(prevBinGroup, crntBinGroup, nextBinGroup);
						prevBinGroup = crntBinGroup;
						crntBinGroup = nextBinGroup;
					}
					for ( SrBamScNeighborsProcessor neighborsProcessor : neighborsProcessors )
						if ( neighborsProcessor.isNeeded() )
							neighborsProcessor.process(prevBinGroup, crntBinGroup, null);
				}
			}
		}
	}
}
