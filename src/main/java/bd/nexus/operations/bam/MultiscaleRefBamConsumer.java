/*
 * Computes copy-number style probes for one sample against a cohort reference by passing reads to
 * a log-ratio calculator chosen from the BAM sort order. Calls must follow this order: setOrganism
 * and setReferenceInfo, then setBamReadMappingSortOrder, then consumeReadMapping for each read,
 * then extractProbes or getCaptureScore. The system-correction calculator is shared with that
 * log-ratio object, and setResourceStore configures it. The static helpers convert an OrganismInfo
 * into an MsBamOrganism, including its chrX PAR regions.
 */
package bd.nexus.operations.bam;

import bd.collections.genome.GenomeData;
import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.BAMData;
import bd.nexus.msbam.MsBamChromPar;
import bd.nexus.msbam.MsBamChromosome;
import bd.nexus.msbam.MsBamLogRatio;
import bd.nexus.msbam.MsBamLogRatioSorted;
import bd.nexus.msbam.MsBamLogRatioUnsorted;
import bd.nexus.msbam.MsBamOrganism;
import bd.nexus.msbam.MsBamReferenceInfo;
import bd.nexus.msbam.MsBamSysCorrCalculator;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.PARRegionData;
import legacy.bd.util.CompletionException;

/**
 * Consumer of BAM read mappings that extracts CN-style data for a sample with
 * respect to a reference computed from a cohort of samples.
 * <p>
 * Reads are passed to an {@link MsBamLogRatio}, which computes log-ratios against the
 * reference using the system correction calculator; the results are extracted as probes.
 */
public class MultiscaleRefBamConsumer implements ProbesBamIterativeConsumer
{
    public static final String VERSION = "2.1";

    /**
     * Used by the per-chromosome convertParRegions; finding any other number of PAR regions raises
     * a CompletionException.
     */
    private static final int N_EXPECTED_PAR_REGIONS = 2;

    // System corrections, shared with the log-ratio calculation.
    private final MsBamSysCorrCalculator sysCorrCalculator;

    private OrganismInfo organism = null;
    /**
     * Stays null until setBamReadMappingSortOrder runs, so consumeReadMapping, extractProbes and
     * getCaptureScore depend on that call happening first.
     */
    private MsBamLogRatio msBamLogRatio = null;

    private MsBamReferenceInfo referenceInfo = null;
    /**
     * Both flags default to false and are read only when extractProbes is called.
     */
    private boolean alternateProcessing;
    private boolean controlIsMale;

    public MultiscaleRefBamConsumer(MsBamSysCorrCalculator sysCorrCalculator)
    {
        this.sysCorrCalculator = sysCorrCalculator;
    }

    public void setReferenceInfo(MsBamReferenceInfo refInfo)
    {
        this.referenceInfo = refInfo;
    }

    public void setResourceStore(ResourceStore resourceStore)
    {
        this.sysCorrCalculator.setResourceStore(resourceStore);
    }

    public void setAlternateProcessing(boolean alternateProcessing)
    {
        this.alternateProcessing = alternateProcessing;
    }

    /**
     * The value is stored as controlIsMale and passed to extractProbes as its second argument.
     */
    public void setGenderIsMale(boolean controlIsMale)
    {
        this.controlIsMale = controlIsMale;
    }

    @Override
    public void setOrganism(OrganismInfo organism)
    {
        this.organism = organism;
    }

    @Override
    public void setBamReadMappingSortOrder(SAMFileHeader.SortOrder sortOrder)
    {
        // The sort order (coordinate or not) selects the sorted or unsorted log-ratio implementation.
        this.msBamLogRatio = sortOrder.equals(SAMFileHeader.SortOrder.coordinate)
                ? new MsBamLogRatioSorted(this.organism, this.sysCorrCalculator)
                : new MsBamLogRatioUnsorted(this.organism, this.sysCorrCalculator);
        // The reference is processed before the species and build checks, so referenceInfo and
        // organism must both be set before the sort order arrives.
        this.msBamLogRatio.processReference(this.referenceInfo);
        String species = this.organism.species();
        String build = this.organism.build();
        // Species is checked before build. Either mismatch throws a CompletionException, which
        // BamIterativeSupplier.run does not catch, so it ends the whole run.
        if ( ! species.equals(this.referenceInfo.config.getGenomeSpecies())) {
            String msg = "MultiScale BAM: genome species mismatch (" + species + " != " + this.referenceInfo.config.getGenomeSpecies() + ")";
            throw new CompletionException(msg);
        }
        if ( ! build.equals(this.referenceInfo.config.getGenomeBuild())) {
            String msg = "MultiScale BAM: genome build mismatch (" + build + " != " + this.referenceInfo.config.getGenomeBuild() + ")";
            throw new CompletionException(msg);
        }
    }

    public static MsBamOrganism getMsBamOrganism(OrganismInfo organism)
    {
        MsBamChromosome[] msBamChromosomes = convertChromosomes(organism.chromosomes());
        Map<String, MsBamChromPar> msBamParRegions = convertParRegions(organism.getPARRegionData(), msBamChromosomes);
        return new MsBamOrganism(organism.species(), organism.build(), msBamChromosomes, msBamParRegions);
    }

    /*
     * Convert chromosome info objects.
     */
    private static MsBamChromosome[] convertChromosomes(ChromosomeInfo[] chromosomes) {
        MsBamChromosome[] msBamChromosomes = new MsBamChromosome[chromosomes.length];
        for (int c = 0; c < chromosomes.length; ++c) {
            msBamChromosomes[c] = new MsBamChromosome(chromosomes[c].name, chromosomes[c].size);
        }
        return msBamChromosomes;
    }

    /*
     * Collect chrX PAR regions when present, otherwise return an empty map.
     */
    private static Map<String, MsBamChromPar> convertParRegions(PARRegionData parRegionData, MsBamChromosome[] chromosomes) {
        // The map stays empty when there is no PAR data. If more than one chromosome reports
        // isChrX, each reassignment replaces the previous one, so only the last chrX is kept.
        Map<String, MsBamChromPar> parRegionsByChrom = Collections.emptyMap();
        if (parRegionData.hasPARRegions()) {
            for (MsBamChromosome chrom : chromosomes) {
                if (chrom.isChrX()) {
                    MsBamChromPar xParRegions = convertParRegions(parRegionData, chrom);
                    parRegionsByChrom = Collections.singletonMap(chrom.name, xParRegions);
                }
            }
        }
        return parRegionsByChrom;
    }

    private static MsBamChromPar convertParRegions(PARRegionData parRegionData, MsBamChromosome chrom) {
        // Exactly two PAR regions are expected on the chromosome; anything else is an error.
        ChromosomeRegion[] regions = parRegionData.splitRangeIntoPARAndNonPARRegions(chrom.name, chrom.minStart, chrom.maxEnd);
        // The split covers the whole chromosome, and only the pieces that isPARRegion accepts are
        // kept, in split order. For example, PAR1, non-PAR, PAR2 leaves two regions, and the first
        // becomes par1.
        List<ChromosomeRegion> parRegions = Arrays.stream(regions)
                .filter(r -> parRegionData.isPARRegion(r.chromName(), r.start(), r.end()))
                .collect(Collectors.toList());
        if (parRegions.size() != N_EXPECTED_PAR_REGIONS) {
            String msg = "Unexpected chrX PAR regions (" + parRegions.size() + ")";
            throw new CompletionException(msg);
        }
        ChromosomeRegion par1 = parRegions.get(0);
        ChromosomeRegion par2 = parRegions.get(1);
        // Region coordinates are narrowed to int here.
        return new MsBamChromPar((int) par1.start(), (int) par1.end(), (int) par2.start(), (int) par2.end());
    }

    @Override
    public boolean consumeReadMapping(SAMRecord samRecord, int chromIndex)
    {
        // BamIterativeSupplier counts a true result as a consumed read and reports that count
        // under the CN_READS key.
        return this.msBamLogRatio.consumeReadMapping(samRecord, chromIndex);
    }

    @Override
    public boolean requiresStringentValidation()
    {
        // Because this returns true, the supplier passes this consumer only reads that also pass
        // every configured stringent check.
        return true;
    }

    @Override
    public boolean isBamToCnv() {
        // Because this returns true, the supplier records autosome coverage for each read passed
        // here and reports USABLE_READS for this consumer. A second such consumer in the same
        // supplier triggers an IllegalArgumentException.
        return true;
    }

    @Override
    public String getProcessingStatsReadsKey()
    {
        // This key must differ from every other consumer's key in the same supplier, otherwise the
        // supplier throws an IllegalArgumentException.
        return BAMData.CN_READS();
    }

    @Override
    public GenomeData extractProbes()
    {
        return this.msBamLogRatio.extractProbes(this.alternateProcessing, this.controlIsMale);
    }

    public Optional<Double> getCaptureScore() {
        return this.msBamLogRatio.getCaptureScore();
    }
}
