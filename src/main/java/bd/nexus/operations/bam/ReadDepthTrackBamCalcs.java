package bd.nexus.operations.bam;

import htsjdk.samtools.SAMRecord;

import legacy.bd.cgh.model.ValuedRegionList;

/** Package-private interface that lets ReadDepthTrackBamConsumer switch between a sorted and an unsorted BAM implementation. */
interface ReadDepthTrackBamCalcs
{
	/**
	 * Bin width in bp shared by both implementations; a 1000 bp chromosome yields exactly one bin.
	 */
	public static final int BIN_WIDTH = 1000;

	/** Consume an aligned read */
	public boolean consumeReadMapping(SAMRecord samRecord, int chromIndex);

	/** Returns the calculated read depths as a single list */
	public ValuedRegionList<Integer> extractDepthBins();

}
