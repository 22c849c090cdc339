/*
 * Accumulates per-base read coverage into fixed-width bins per chromosome without needing any read
 * order, by keeping one long counter for every bin of the whole genome. consumeReadMapping spreads
 * each read's aligned span over the bins it overlaps, and extractDepthBins walks all chromosomes
 * in index order and emits only bins with nonzero counts as 1-based regions.
 */
package bd.nexus.operations.bam;

import htsjdk.samtools.SAMRecord;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;

class ReadDepthTrackUnsortedBamCalcs implements ReadDepthTrackBamCalcs
{

	private final OrganismInfo organism;
	private final BinSet binSet;

	ReadDepthTrackUnsortedBamCalcs(OrganismInfo organism)
	{
		this.organism = organism;
		this.binSet = new BinSet(ReadDepthTrackBamCalcs.BIN_WIDTH, organism.chromosomes());
	}

	/** Consume an aligned read */
	@Override
	public boolean consumeReadMapping(SAMRecord samRecord, int chromIndex)
	{

		if (binSet == null)
			throw new IllegalStateException("setOrganism() must be called before consumeRead(): binSet == null");

		// Shifting only the start gives the half-open span [alnBgn, alnEnd), whose length alnEnd -
		// alnBgn is the read's base count.
		int alnBgn = samRecord.getAlignmentStart() - 1, alnEnd = samRecord.getAlignmentEnd(); // zero-based to simplify bin calculations

		int binWidth = binSet.binWidth;
		long[] chromCounts = binSet.counts[chromIndex];

		int bin = alnBgn / binWidth;

		int binEnd = (bin + 1) * binWidth;

		// Example with width 1000: a read at 1990-2010 gives alnBgn 1989 and bin 1 ending at 2000,
		// so bin 1 gains 11 and bin 2 gains the last 10.
		while (binEnd < alnEnd)
		{

			chromCounts[bin] += binEnd - alnBgn;

			alnBgn = binEnd;

			binEnd += binWidth;

			++bin;

		}

		chromCounts[bin] += alnEnd - alnBgn;

		return true;

	}

	/** Returns the calculated bins as a single list */
	@Override
	public ValuedRegionList<Integer> extractDepthBins()
	{

		ChromosomeInfo[] chromosomes = organism.chromosomes();
		int binWidth = binSet.binWidth;
		DefaultValuedRegionListBuilder<Integer> vrlBuilder = new DefaultValuedRegionListBuilder<Integer>(organism);

		for (int chromIndex = 0; chromIndex < binSet.counts.length; ++chromIndex)
		{

			long[] chromCounts = binSet.counts[chromIndex];

			for (int bin = 0; bin < chromCounts.length; ++bin)
			{

				long count = chromCounts[bin];

				if (count > 0)
				{

					// Clipping keeps the int cast from wrapping on very deep bins.
					if (count > Integer.MAX_VALUE) count = Integer.MAX_VALUE;

					int vrValue = (int) count;

					int start = bin * binWidth;
					int end = start + binWidth;

					// The last bin is cut at the chromosome end, so regions never pass it.
					if (end > chromosomes[chromIndex].size) end = chromosomes[chromIndex].size;

					double vrStart = start + 1; // Convert from bam to cgh coordinates.
					double vrEnd = end;

					ValuedRegion<Integer> vrBin = ValuedRegions.create(organism, chromIndex, vrStart, vrEnd, vrValue);

					vrlBuilder.add(vrBin);

				}

			}

		}

		return vrlBuilder.extract();

	}

	private class BinSet
	{

		private final int binWidth;
		private long[][] counts;

		private BinSet(int binWidth, ChromosomeInfo[] chromosomes)
		{
			this.binWidth = binWidth;
			this.counts = new long[chromosomes.length][];
			for (int chromIndex = 0; chromIndex < chromosomes.length; ++chromIndex)
			{
				int chromLen = chromosomes[chromIndex].size;
				int extra = chromLen % binWidth;
				// Ceiling division: a 2500-base chromosome with width 1000 gets three bins, the
				// last covering 500 bases.
				int nBins = (chromLen / binWidth) + ((extra == 0) ? 0 : 1);
				counts[chromIndex] = new long[nBins];
			}
		}

	}

}
