package bd.nexus.operations.bam;

import bd.collections.genome.GenomeData;
import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.BAMData;
import bd.nexus.srbam.SrBamBinGroups;
import bd.nexus.srbam.SrBamBinGroupsBuilder;
import bd.nexus.srbam.SrBamConfig;
import bd.nexus.srbam.SrBamLogRatio;
import bd.nexus.srbam.SrBamLogRatioSorted;
import bd.nexus.srbam.SrBamLogRatioUnsorted;
import bd.nexus.srbam.SrBamSysCorrCalculator;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Setters for the resource store, gender and organism must all be called before
 * setBamReadMappingSortOrder(), because it builds the bin groups from their values at that moment.
 */
public class SelfRefBamConsumer implements ProbesBamIterativeConsumer {

	public static final String VERSION = "1.1";

	private final SrBamConfig config;
	private final SrBamSysCorrCalculator sysCorrCalculator;

	private ResourceStore resourceStore = null;

	// Set by setOrganism(), used when srBamLogRatio is constructed
	private OrganismInfo organism;

	// Assigned by setBamReadMappingSortOrder()
	private SrBamLogRatio srBamLogRatio = null;

	// Needed for masking when the bin groups are built in setBamReadMappingSortOrder()
	private boolean genderIsMale;

	public SelfRefBamConsumer(String genomeMaskingConfigFile, String genomeMaskingLabel, boolean maleParUseChrX, int targetBinWidth, SrBamSysCorrCalculator sysCorrCalculator)
	{

		this.config = new SrBamConfig(genomeMaskingConfigFile, genomeMaskingLabel, maleParUseChrX, targetBinWidth);
		this.sysCorrCalculator = sysCorrCalculator;

	}

	/** Returns the target bin width in bp */
	public int getTargetBinWidth()
	{
		return config.getTargetBinWidth();
	}

	public void setResourceStore(ResourceStore resourceStore)
	{
		this.resourceStore = resourceStore;
	}

	public void setGenderIsMale(boolean genderIsMale)
	{
		this.genderIsMale = genderIsMale;
	}

	/** Stores the organism used to build the bin groups. */
	@Override
	public void setOrganism(OrganismInfo organism)
	{
		this.organism = organism;
	}

	/** Configures an internal state dependant on the type of BAM file sort */
	@Override
	public void setBamReadMappingSortOrder(SAMFileHeader.SortOrder sortOrder)
	{

		// The bin groups are built here rather than in setOrganism(), so masking uses the gender
		// and resource store that were set beforehand.
		SrBamBinGroups binGroups = new SrBamBinGroupsBuilder(resourceStore, this.organism, config, genderIsMale).build();

		// As in the read-depth consumer, only coordinate order selects the sorted implementation.
		srBamLogRatio = (sortOrder.equals(SAMFileHeader.SortOrder.coordinate) ? new SrBamLogRatioSorted(this.organism, binGroups, sysCorrCalculator) : new SrBamLogRatioUnsorted(this.organism, binGroups, sysCorrCalculator));

	}

	/** Passes an aligned read on to the log ratio calculation. */
	@Override
	public boolean consumeReadMapping(SAMRecord samRecord, int chromIndex)
	{
		// Throws NullPointerException if setBamReadMappingSortOrder() has not been called yet.
		return srBamLogRatio.consumeReadMapping(samRecord, chromIndex);
	}

	@Override
	public boolean requiresStringentValidation() { return false; }

	@Override
	public boolean isBamToCnv() { return true; }

	@Override
	public String getProcessingStatsReadsKey()
	{
		return BAMData.CN_READS();
	}


	/** Returns the probes built from the consumed reads. */
	@Override
	public GenomeData extractProbes()
	{
		// Uses the resource store as it stands at extraction time, which can differ from the one
		// used to build the bin groups.
		return srBamLogRatio.extractProbes(resourceStore, config.getSysCorrTypes());
	}
}
