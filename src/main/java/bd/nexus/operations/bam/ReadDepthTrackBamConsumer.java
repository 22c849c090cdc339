package bd.nexus.operations.bam;

import bd.domainentities.core.BAMData;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * setOrganism() must be called before setBamReadMappingSortOrder(), because the calcs object is
 * built from the organism held at that moment.
 */
public class ReadDepthTrackBamConsumer implements BamIterativeConsumer
{

	// Assigned whenever setOrganism() is called
	private OrganismInfo organism = null;

	// Assigned by setBamReadMappingSortOrder()
	private ReadDepthTrackBamCalcs readDepthTrackBamCalcs = null;

	/** Configures an internal state dependent of organism details */
	@Override
	public void setOrganism(OrganismInfo organism)
	{
		this.organism = organism;
	}

	/** Configures an internal state dependent of the type of BAM file sort */
	@Override
	public void setBamReadMappingSortOrder(SAMFileHeader.SortOrder sortOrder)
	{
		// Only coordinate order selects the streaming implementation; every other order, including
		// unsorted and queryname, uses the array-per-chromosome implementation.
		readDepthTrackBamCalcs = (sortOrder.equals(SAMFileHeader.SortOrder.coordinate)
				? new ReadDepthTrackSortedBamCalcs(organism)
				: new ReadDepthTrackUnsortedBamCalcs(organism));
	}

	/** Consume an aligned read */
	@Override
	public boolean consumeReadMapping(SAMRecord samRecord, int chromIndex)
	{
		// Throws NullPointerException if setBamReadMappingSortOrder() has not been called yet.
		return readDepthTrackBamCalcs.consumeReadMapping(samRecord, chromIndex);
	}

	@Override
	public boolean requiresStringentValidation()
	{
		return false;
	}

	@Override
	public boolean isBamToCnv()
	{
		return false;
	}

	@Override
	public String getProcessingStatsReadsKey()
	{
		return BAMData.DEPTH_READS();
	}

	/** Returns the calculated bins as a single list */
	public ValuedRegionList<Integer> extractDepthBins()
	{
		// Same precondition as consumeReadMapping(): the sort order must have been set first.
		return readDepthTrackBamCalcs.extractDepthBins();
	}

}
