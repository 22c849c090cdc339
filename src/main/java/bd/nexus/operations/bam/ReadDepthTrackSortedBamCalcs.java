package bd.nexus.operations.bam;

import htsjdk.samtools.SAMRecord;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.util.CompletionException;

class ReadDepthTrackSortedBamCalcs implements ReadDepthTrackBamCalcs
{

	private final OrganismInfo organism;
	private final ChromosomeInfo[] chromosomes;
	/**
	 * Marks chromosomes already flushed, so a chromosome that reappears later is reported as
	 * unsorted input.
	 */
	private final boolean[] isChromIndexAlreadyDone;

	private final BinQueue binQueue;

	/**
	 * -1 means no read has been seen yet, so there is nothing to flush.
	 */
	private int currentChromIndex = -1;
	private int previousAlignStart = 0;

	ReadDepthTrackSortedBamCalcs(OrganismInfo organism)
	{
		this.organism = organism;
		this.chromosomes = organism.chromosomes();
		isChromIndexAlreadyDone = new boolean[chromosomes.length];
		binQueue = new BinQueue();
	}

	/** Consume an aligned read */
	@Override
	public boolean consumeReadMapping(SAMRecord samRecord, int chromIndex)
	{
		//* determine if we can no longer add to one or more bins (since alignStarts are ascending assume we can free up upstream bins)
		//* determine which downstream bins we need to activate (bins must be added to the queue in ascending order)
		//* increment the count for all remaining bins

		if (isChromIndexAlreadyDone[chromIndex])
		{

			String msg = "BAM file is not properly sorted (" + chromosomes[chromIndex].name
					+ " is not contiguous)";

			throw new CompletionException(msg);

		}

		// On a chromosome change, the previous chromosome's bins are flushed and the start check
		// resets to 0.
		if (chromIndex != currentChromIndex)
		{
			if (currentChromIndex != -1)
			{
				binQueue.removeAll();
				isChromIndexAlreadyDone[currentChromIndex] = true; // We are finished with this chrom.
			}
			currentChromIndex = chromIndex;
			previousAlignStart = 0;
		}

		// Alignment coordinates are 1-based and inclusive.
		int alignStart = samRecord.getAlignmentStart();
		int alignEnd = samRecord.getAlignmentEnd();

		// Reads must have non-decreasing starts within a chromosome; removeUpstream relies on this
		// to finalise bins early.
		if (alignStart < previousAlignStart)
		{

			String msg = "BAM file is not properly sorted on '" + chromosomes[chromIndex].name
					+ "' (" + alignStart + " < " + previousAlignStart + ")";

			throw new CompletionException(msg);

		}

		previousAlignStart = alignStart;

		// The order matters: bins ending before this read are flushed first, then bins are added
		// to cover it, and only then are all queued bins counted.
		binQueue.removeUpstream(alignStart);
		binQueue.addDownstream(alignStart, alignEnd);
		binQueue.count(alignStart, alignEnd);

		return true;

	}

	/** Returns the calculated bins as a single list */
	@Override
	public ValuedRegionList<Integer> extractDepthBins()
	{

		// Without this flush, the bins of the last chromosome would never reach the builder.
		if (currentChromIndex != -1) binQueue.removeAll(); // Flush the bins of the last chromosome.

		return binQueue.extractValuedRegionList();

	}

	/** Class used to track the interim progress required to build an instance of ValuedRegion<Integer>. */
	private class Bin
	{

		private final int start, end; // These are both inclusive, 1-based

		private Bin nextBin = null;

		private long count = 0;

		private Bin(int start, int end)
		{
			this.start = start;
			this.end = end;
		}

		private void count(int alignStart, int alignEnd)
		{
			int maxStart = Math.max(start, alignStart);
			int minEnd = Math.min(end, alignEnd);
			// Adds the overlapping bases, not the number of reads. Example: bin 1001-2000 with
			// read 1950-2049 adds 51.
			if(maxStart <= minEnd) count += minEnd - maxStart + 1;
		}

		/** Converts this bin into a ValuedRegion with 1-based coordinates and the count clipped to the int range. */
		private ValuedRegion<Integer> toValuedRegion()
		{
			// Long counts above Integer.MAX_VALUE are capped rather than wrapped.
			int clippedCount = (int) ((count > Integer.MAX_VALUE) ? Integer.MAX_VALUE : count);
			return ValuedRegions.create(organism, currentChromIndex, start, end, clippedCount);
		}

		@Override
		public String toString()
		{

			return currentChromIndex + ":" + start + "-" + end + "=" + count;

		}

	}

	/**
	 * The queue accepts bins in ascending order and accumulates counts for all bins that exist within the span of an aligned read.
	 *
	 * Over time the queue grows and shrinks as each newly aligned reads comes into view (bins are added to the end and assume the next
	 * aligned read starts no less-than the start of the previous and all preceding reads have been passed). Since the corresponding end
	 * coordinates are not necessarily in the same order it is important to extract bins from the upstream as needed.
	 */
	private class BinQueue
	{

		private final DefaultValuedRegionListBuilder<Integer> vrlBuilder = new DefaultValuedRegionListBuilder<Integer>(organism);

		private Bin firstBin = null;
		private Bin lastBin = null;

		/** Moves every queued bin into the builder and empties the queue. */
		private void removeAll()
		{

			for (Bin bin = firstBin; bin != null; bin = bin.nextBin)
			{

				vrlBuilder.add(bin.toValuedRegion());

			}

			firstBin = null;
			lastBin = null;

		}

		/** Moves the leading bins that end before alignStart into the builder. */
		private void removeUpstream(int alignStart)
		{

			// Stops at the first bin that still reaches alignStart, so later bins stay queued even
			// if some of them could end earlier.
			for (Bin bin = firstBin; bin != null && bin.end < alignStart; bin = firstBin = bin.nextBin)
			{

				vrlBuilder.add(bin.toValuedRegion());

			}

			if (firstBin == null) lastBin = null;

		}

		/** Appends bins until the queue covers alignEnd. */
		private void addDownstream(int alignStart, int alignEnd)
		{

			// Rejects reads outside the chromosome or with an inverted span, before any bin is
			// created.
			if (alignStart < 1 || alignEnd < alignStart || alignEnd > chromosomes[currentChromIndex].size)
			{

				String msg = "Bad BAM align start-end (" + chromosomes[currentChromIndex].name + ":" + alignStart + "_" + alignEnd + ")";

				throw new IllegalArgumentException(msg);

			}

			if (lastBin == null || lastBin.end < alignStart)
			{

				// Aligns to the 1-based bin grid. Example: alignStart 2345 gives binStart 2001 and
				// binEnd 3000.
				int binStart = alignStart - (alignStart - 1) % ReadDepthTrackBamCalcs.BIN_WIDTH;
				int binEnd = binStart + ReadDepthTrackBamCalcs.BIN_WIDTH - 1;

				// The last bin of a chromosome is clipped to the chromosome size.
				if (binEnd > chromosomes[currentChromIndex].size) binEnd = chromosomes[currentChromIndex].size;

				Bin bin = new Bin(binStart, binEnd);

				if (lastBin == null)
				{
					firstBin = bin;
				}
				else lastBin.nextBin = bin;

				lastBin = bin;

			}

			// Extends contiguously until the read's end is covered, so a read spanning several
			// bins counts in each of them.
			while (lastBin.end < alignEnd)
			{

				int binStart = lastBin.end + 1;
				int binEnd = lastBin.end + ReadDepthTrackBamCalcs.BIN_WIDTH;

				if (binEnd > chromosomes[currentChromIndex].size) binEnd = chromosomes[currentChromIndex].size;

				Bin bin = new Bin(binStart, binEnd);

				lastBin.nextBin = bin;
				lastBin = bin;

			}


		}

		private void count(int alignStart, int alignEnd)
		{

			// Visits every queued bin; Bin.count ignores bins that do not overlap the read.
			for (Bin bin = firstBin; bin != null; bin = bin.nextBin)
				bin.count(alignStart, alignEnd);

		}

		private ValuedRegionList<Integer> extractValuedRegionList()
		{
			return vrlBuilder.extract();
		}

	}

}
