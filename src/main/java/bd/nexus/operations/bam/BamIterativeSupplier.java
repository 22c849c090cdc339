package bd.nexus.operations.bam;

import bd.common.util.Timing;
import bd.domainentities.core.BAMData;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.nexus.msbam.MsBamConfig;
import bd.nexus.operations.cram.ProcCramRefManager;

import htsjdk.samtools.SAMException;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

/**
 * Routines for supplying read mappings from a SAM/BAM/CRAM file to {@link BamIterativeConsumer}s using the
 * htsjdk iterative API.
 */
public class BamIterativeSupplier
{
    public static final String BAM_FILE_EXTENSION = ".bam";
    private static final String CRAM_FILE_EXTENSION = ".cram";
    public static final String OGM_BAM_FILE_EXTENSION = ".ogm.bam";
    public static final String BAM_INDEX_FILE_EXTENSION = ".bai";
    public static final String[] NGS_BAM_FILE_EXTENSIONS = { BAM_FILE_EXTENSION, CRAM_FILE_EXTENSION };
    
    public static final int NO_CHROMOSOME_MAPPING = -1;

    private final ProcCramRefManager cramRefManager;
    private final BamIterativeConsumer[] bamIterativeConsumers;
    private List<MsBamConfig.StringentReadCheck> stringentReadChecks = Collections.emptyList();
    
    /**
     * Constructs a new iteration supplier for the given iteration consumers.
     *
     * @param bamIterativeConsumers Iterative consumers for read mappings in BAM files.
     * @param cramRefManager CRAM reference manager: if needed, must contain CRAM references to be used
     */
    public BamIterativeSupplier(ProcCramRefManager cramRefManager, BamIterativeConsumer... bamIterativeConsumers)
    {
        this.cramRefManager = cramRefManager;
        this.bamIterativeConsumers = bamIterativeConsumers;
    }

    public void setStringentReadChecks(ArrayList<MsBamConfig.StringentReadCheck> stringentReadChecks)
    {
        this.stringentReadChecks = stringentReadChecks;
    }

    /**
     * Get validation stringency level from system property if it exists, otherwise use the default.
     * <p>
     * An unrecognized property value is logged and the default is used.
     */
    public static ValidationStringency getValidationStringencyFromSystemProperty(ValidationStringency defaultValidationStringency) {
        ValidationStringency validationStringency = defaultValidationStringency;
        String bamValidationStringencySystemProperty = "bam.validation.stringency";
        String validationStringencyName = System.getProperty(bamValidationStringencySystemProperty);
        if (validationStringencyName != null) {
            try {
                // valueOf needs the exact constant name, such as "LENIENT"; any other spelling or
                // case falls to the catch block.
                validationStringency = ValidationStringency.valueOf(validationStringencyName);
            } catch (IllegalArgumentException e) {
                String msg = "Reading BAM file: unrecognized value (" + validationStringencyName + ")"
                        + " for system property '" + bamValidationStringencySystemProperty + "':"
                        + " defaulting to validation stringency " + validationStringency;
                Logger.getLogger(BamIterativeSupplier.class.getName()).fine(msg);
            }
        }
        return validationStringency;
    }

    /*
     * Get simple and non-null (but limited in content) description of an error.
     */
    private static String simplifyErrorMessage(Throwable error)
    {
        Throwable rootCause;
        // Follows the cause chain down to the deepest throwable. The loop body is empty on
        // purpose.
        for (rootCause = error; rootCause.getCause() != null; rootCause = rootCause.getCause());
        // Only an IOException message is passed on, which may be null. For other errors only the
        // class name is reported.
        String details = (rootCause instanceof IOException) ? rootCause.getMessage() : ("resulted in " + rootCause.getClass().getSimpleName());
        return "Corrupted BAM file (" + details + ")";
    }

    /**
     * Highest level method in the chain that orchestrates reading of BAM file and consuming read mappings.
     *
     * @param organism Organism information.
     * @param bamHeaderInput Input (file or URI) used to decide whether a CRAM reference is needed.
     * @param bamFullInput Input (file or URI) for the full BAM dataset.
     * @return processing stats map.
     */
    public Map<String, String> run(OrganismInfo organism, SamInputResource bamHeaderInput, SamInputResource bamFullInput)
    {
        for (BamIterativeConsumer bamIterativeConsumer : this.bamIterativeConsumers) {
            bamIterativeConsumer.setOrganism(organism);
        }
        try {
            return supplyBamReadMappingsToConsumers(bamHeaderInput, bamFullInput, organism.chromosomes());
        } catch (OutOfMemoryError | StackOverflowError error) {
            // Errors from corrupted files are logged and reported as a completion failure.
            Logger.getLogger(this.getClass().getPackage().getName()).log(Level.INFO, "Corrupted file: " + bamFullInput, error);
            throw new CompletionException(simplifyErrorMessage(error));
        } catch (IOException | SAMException e) {
            String msg = "Unable to read BAM file (" + bamFullInput + "): " + e.getMessage();
            Logger.getLogger(this.getClass().getPackage().getName()).log(Level.INFO, msg);
            throw new CompletionException(msg);
        }
    }
    
    /*
     * Parse a BAM file and supply read mappings to the consumers.
     */
    private Map<String, String> supplyBamReadMappingsToConsumers(SamInputResource bamHeaderInput, SamInputResource bamFullInput, ChromosomeInfo[] chromosomes) throws IOException
    {
        // The timing is only used to report elapsed time for each phase of reading; passing a null
        // class keeps it unattached to any caller.
        Timing timing = new Timing(null);
        ReadStats rs = new ReadStats(stringentReadChecks);
        long[] nConsumedReads = new long[bamIterativeConsumers.length];
        long[] nUsableReads = new long[bamIterativeConsumers.length];
        BamAutosomeStats autosomeStats = new BamAutosomeStats(chromosomes);
        // SILENT is the default so that malformed records do not stop the pass; the system
        // property can make validation stricter or looser without a code change.
        ValidationStringency validationStringency = getValidationStringencyFromSystemProperty(ValidationStringency.SILENT);
        SamReaderFactory readerFactory = SamReaderFactory.makeDefault().validationStringency(validationStringency);
        // The header input, not the full input, decides whether a CRAM reference is needed, so
        // both inputs must describe the same data. The reference has to be added to the factory
        // before the reader is opened.
        cramRefManager.addCramRefToReaderIfNeeded(readerFactory, bamHeaderInput);
        try (SamReader reader = readerFactory.open(bamFullInput))
        {
            SAMFileHeader header = reader.getFileHeader();
            timing.show("opening BAM file");
            SAMFileHeader.SortOrder sortOrder = header.getSortOrder();
            for (BamIterativeConsumer bic : bamIterativeConsumers) {
                // Every consumer is given the sort order before any read is supplied, because a
                // consumer may build its per-read state from it.
                bic.setBamReadMappingSortOrder(sortOrder);
            }
            timing.show("setting sort order");
            SAMSequenceDictionary refSeqs = header.getSequenceDictionary();
            // This throws a CompletionException before any read is counted if no BAM sequence
            // matches a chromosome of the organism.
            int[] refIndexToChromIndex = calcChromMappingBamToNexus(chromosomes, refSeqs);
            timing.show("establishing chromosome mapping");
            for (SAMRecordIterator iterator = reader.iterator(); iterator.hasNext();)
            {
                SAMRecord samRecord = iterator.next();
                ++rs.nReads;
                rs.incrementQualityCounts(samRecord);
                int refIndex = samRecord.getReferenceIndex(); // may be NO_ALIGNMENT_REFERENCE_INDEX
                // Unaligned reads carry reference index -1, which would be out of bounds in the
                // mapping array, so they are mapped straight to NO_CHROMOSOME_MAPPING.
                int chromIndex = (refIndex == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX) ? NO_CHROMOSOME_MAPPING : refIndexToChromIndex[refIndex];
                boolean isValidStandard = rs.updateStatsAndCheckValid(samRecord, refIndex, chromIndex);
                // The stringent checks run only on reads that pass the standard checks, so the
                // stringent counters never include reads that were already rejected.
                boolean isValidStringent = isValidStandard && rs.updateStatsAndCheckValidStringent(samRecord);
                if (isValidStandard) {
                    for (int bic = 0; bic < this.bamIterativeConsumers.length; ++bic) {
                        // A consumer that does not require stringent validation gets every
                        // standard-valid read. A consumer that requires it gets only reads that
                        // also pass every stringent check.
                        if ( ! this.bamIterativeConsumers[bic].requiresStringentValidation() || isValidStringent) {
                            ++nUsableReads[bic];
                            // The autosome stats are updated once per read for each BAM-to-CNV
                            // consumer that accepts it. Only one such consumer is allowed, so no
                            // read is counted twice when the map is built.
                            if (this.bamIterativeConsumers[bic].isBamToCnv()) {
                                // Update average coverage etc. when using the BAM to make a CN profile.
                                autosomeStats.count(chromIndex, samRecord);
                            }
                            // nUsableReads counts reads offered to the consumer, while
                            // nConsumedReads counts only those the consumer accepted.
                            if (this.bamIterativeConsumers[bic].consumeReadMapping(samRecord, chromIndex)) { // consume all
                                ++nConsumedReads[bic]; // count the consumed ones
                            }
                        }
                    }
                }
            }
            timing.show("parsing BAM file and consuming reads");
        }
        
        rs.log();
        
        // Map things into a HashMap<> to make it explicit what's going on...
        HashMap<String, String> processingStats = new HashMap<>(9);
        processingStats.put(BAMData.TOTAL_READS(),     Long.toString(rs.nReads));
        processingStats.put(BAMData.DUPLICATE_READS(), Long.toString(rs.nDuplicateReadFlag));
        processingStats.put(BAMData.SECONDARY_READS(), Long.toString(rs.nNotPrimaryAlignmentFlag));
        processingStats.put(BAMData.UNMAPPED_READS(),  Long.toString(rs.nReadUnmappedFlag));
        // INVALID_READS is the sum of all rejections after the flag checks. For example, 3
        // undefined, 5 unmapped reference sequences and 2 bad-length reads give 10.
        processingStats.put(BAMData.INVALID_READS(),   Long.toString(rs.nUndefRefSeq + rs.nUnmappedRefSeq + rs.nBadStart + rs.nBadEnd + rs.nBadLength));
        for (int i = 0; i < rs.stringentReadChecks.size(); ++i) {
            processingStats.put(rs.stringentReadChecks.get(i).processingStatsKey(), Long.toString(rs.stringentCounts[i]));
        }
        processingStats.put(BAMData.QC_MAPQ_LT_30(),   Long.toString(rs.qcMapqLt30));
        processingStats.put(BAMData.QC_MAPQ_TOTAL(),   Long.toString(rs.qcMapqTotal));
        processingStats.put(BAMData.QC_BASEQ_LT_30(),  Long.toString(rs.qcBaseqLt30));
        processingStats.put(BAMData.QC_BASEQ_TOTAL(),  Long.toString(rs.qcBaseqTotal));
        for (int bic = 0; bic < this.bamIterativeConsumers.length; ++bic) {
            String key = this.bamIterativeConsumers[bic].getProcessingStatsReadsKey();
            String value = Long.toString(nConsumedReads[bic]);
            // put returns the previous value, so a non-null result shows that the key was already
            // set, either by another consumer or by a general stat above.
            if (processingStats.put(key, value) != null) {
                // Each consumer must write its own processing-stats 'reads' key.
                throw new IllegalArgumentException("Duplicate processing-stats 'reads' keys (" + key + ")");
            }
            if (this.bamIterativeConsumers[bic].isBamToCnv()) {
                value = Long.toString(nUsableReads[bic]);
                // USABLE_READS is written only by a BAM-to-CNV consumer, so a second such consumer
                // triggers the exception here.
                if (processingStats.put(BAMData.USABLE_READS(), value) != null) {
                    // Only one BAM to CNV consumer is supported.
                    throw new IllegalArgumentException("Expecting only one BAM to CNV converter, found multiple.");
                }
                processingStats.put(BAMData.AVG_COVERAGE_DEPTH(), autosomeStats.coverageDepth());
                processingStats.put(BAMData.AVG_MOLECULE_LENGTH(), autosomeStats.moleculeLength());
            }
        }
        return processingStats;
    }

    /**
     * Keeps track of current statistics regarding reads in the BAM file:
     * counts for the processing stats and validity checking.
     */
    private static class ReadStats
    {
        private long nReads = 0;
        
        // Counts of reads rejected by the standard validity checks.
        private long nDuplicateReadFlag = 0;
        private long nNotPrimaryAlignmentFlag = 0;
        private long nReadUnmappedFlag = 0;
        private long nUndefRefSeq = 0;
        private long nUnmappedRefSeq = 0;
        private long nBadStart = 0;
        private long nBadEnd = 0;
        private long nBadLength = 0;
        
        // Optional user-configurable read checks; failures are counted per check.
        // All checks are applied to each read, so one read may be counted by several checks.
        private final long[] stringentCounts;
        private final List<MsBamConfig.StringentReadCheck> stringentReadChecks;

        // Counts for simple QC summaries.
        private long qcMapqLt30 = 0;
        private long qcMapqTotal = 0;
        private long qcBaseqLt30 = 0;
        private long qcBaseqTotal = 0;

        /**
         * The counter array has one slot per check and stays aligned with the list by index, so
         * the list must not change size after construction.
         */
        ReadStats(List<MsBamConfig.StringentReadCheck> stringentReadChecks)
        {
            this.stringentReadChecks = stringentReadChecks;
            this.stringentCounts = new long[this.stringentReadChecks.size()];
        }

        /**
         * Count read and update stats, returning {@code true} iff read is valid according to default rules.
         * <p>
         * If read is valid, caller may choose to consume it.
         *
         * @param samRecord Current read to be examined.
         * @param refIndex Reference sequence index. I.e., {@code samRecord.getReferenceIndex()}
         * @param chromIndex Chromosome index. I.e., {@code refIndexToChromIndex[refIndex]}
         */
        private boolean updateStatsAndCheckValid(SAMRecord samRecord, int refIndex, int chromIndex)
        {
            boolean isValid = false;
            int alnStart = samRecord.getAlignmentStart(); // 1-based
            int alnEnd   = samRecord.getAlignmentEnd(); // 0 => unmapped
            // Only the first failing check is counted for each read.
            if      (samRecord.getDuplicateReadFlag())      { ++nDuplicateReadFlag;      }
            else if (samRecord.isSecondaryAlignment())      { ++nNotPrimaryAlignmentFlag;}
            else if (samRecord.getReadUnmappedFlag())       { ++nReadUnmappedFlag;       }
            else if (refIndex   == SAMRecord.NO_ALIGNMENT_REFERENCE_INDEX) { ++nUndefRefSeq; } // -1
            else if (chromIndex == BamIterativeSupplier.NO_CHROMOSOME_MAPPING)  { ++nUnmappedRefSeq; }
            else if (alnStart   == SAMRecord.NO_ALIGNMENT_START)        { ++nBadStart; } // 0
            else if (alnEnd     == 0)                                   { ++nBadEnd; }
            else if (alnEnd < alnStart)                         { ++nBadLength; }
            else { isValid = true; }
            return isValid;
        }

        /**
         * Update stats and check validation for application of additional criteria found in {@link #stringentReadChecks}.
         *
         * @param samRecord Current read from BAM file.
         * @return {@code true} iff read passes all checks in {@link #stringentReadChecks}.
         */
        private boolean updateStatsAndCheckValidStringent(SAMRecord samRecord)
        {
            boolean isValid = true;
            for (int i = 0; i < this.stringentReadChecks.size(); ++i) {
                MsBamConfig.StringentReadCheck check = this.stringentReadChecks.get(i);
                if (check.fails(samRecord)) {
                    isValid = false;
                    ++this.stringentCounts[i]; // Only one counter per check.
                }
            }
            return isValid;
        }

        /**
         * QC counts for simple summaries about the data:
         *  - mapped reads with a known mapping quality (not 255), and those with mapping quality below 30;
         *  - base qualities, and those below 30.
         */
        void incrementQualityCounts(SAMRecord samRecord)
        {
            if (!samRecord.getReadUnmappedFlag()) {
                int mapq = samRecord.getMappingQuality();
                // A mapping quality of 255 means the value is unavailable, so such reads are left
                // out of both the total and the below-30 count.
                if (mapq != 255) {
                    ++qcMapqTotal;
                    if (mapq < 30) ++qcMapqLt30;
                }
            }

            byte[] baseQualities = samRecord.getBaseQualities();
            // Bases are counted individually, so a 150-base read adds 150 to the total.
            if (baseQualities != null) {
                qcBaseqTotal += baseQualities.length;
                for (byte baseQuality : baseQualities) {
                    if (baseQuality < 30) ++qcBaseqLt30;
                }
            }
        }

        /*
         * Report for human consumption.
         */
        private void log()
        {
            Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
            logger.log(Level.FINE, "nReads: " + this.nReads);
            logger.log(Level.FINE, "nDuplicateReadFlag: " + this.nDuplicateReadFlag);
            logger.log(Level.FINE, "nNotPrimaryAlignmentFlag: " + this.nNotPrimaryAlignmentFlag);
            logger.log(Level.FINE, "nReadUnmappedFlag: " + this.nReadUnmappedFlag);
            logger.log(Level.FINE, "nUndefRefSeq: " + this.nUndefRefSeq);
            logger.log(Level.FINE, "nUnmappedRefSeq: " + this.nUnmappedRefSeq);
            logger.log(Level.FINE, "nBadStart: " + this.nBadStart);
            logger.log(Level.FINE, "nBadEnd: " + this.nBadEnd);
            logger.log(Level.FINE, "nBadLength: " + this.nBadLength);
            for (int i = 0; i < this.stringentReadChecks.size(); ++i) {
                logger.log(Level.FINE, this.stringentReadChecks.get(i).toString() + ": " + this.stringentCounts[i]);
            }
            logger.log(Level.FINE, "qcMapqLt30: " + qcMapqLt30);
            logger.log(Level.FINE, "qcMapqTotal: " + qcMapqTotal);
            logger.log(Level.FINE, "qcBaseqLt30: " + qcBaseqLt30);
            logger.log(Level.FINE, "qcBaseqTotal: " + qcBaseqTotal);
        }
    }

    /**
     * Map sequence indices from BAM file to nexus chromosome indices.
     * <p>
     * Reference sequences are matched to chromosomes by canonical name.
     * Length mismatches for matched chromosomes trigger {@code FINE} log-level messages.
     * Unmatched sequences map to {@link #NO_CHROMOSOME_MAPPING}.
     *
     * @param chromosomes Array of chromosome info objects from a genome build.
     * @param refSeqs BAM file ref sequence dictionary.
     * @return Array of chromosome indices, indexed by BAM reference index.
     * @throws CompletionException if none of the BAM sequences is matched.
     */
    private int[] calcChromMappingBamToNexus(ChromosomeInfo[] chromosomes, SAMSequenceDictionary refSeqs)
    {
        Logger logger = Logger.getLogger(BamIterativeSupplier.class.getPackage().getName());
        boolean isAnyChromosomeMapped = false;
        int[] bamToNexus = new int[refSeqs.size()];
        for (int refIndex = 0; refIndex < refSeqs.size(); ++refIndex) {
            SAMSequenceRecord refSeq = refSeqs.getSequence(refIndex);
            String refName = SimpleOrganismInfo.getCanonicalChromName(refSeq.getSequenceName());
            int refLen = refSeq.getSequenceLength();
            int chromIndex = NO_CHROMOSOME_MAPPING;
            // The loop stops at the first chromosome with a matching name, so a duplicate name
            // later in the list is never chosen.
            for (int c = 0; c < chromosomes.length && chromIndex == NO_CHROMOSOME_MAPPING; ++c) {
                ChromosomeInfo chromosome = chromosomes[c];
                if (chromosome.name.equals(refName)) {
                    isAnyChromosomeMapped = true;
                    chromIndex = c;
                    // A length mismatch is only logged; the sequence is still mapped.
                    if (chromosome.size != refLen) {
                        String msg = "BAM chromosome '" + chromosome.name + "' length mismatch:" + " " + chromosome.size + " != " + refLen;
                        logger.log(Level.FINE, msg);
                    }
                }
            }
            bamToNexus[refIndex] = chromIndex;
        }
        if ( ! isAnyChromosomeMapped) {
            throw new CompletionException("None of the chromosomes in the BAM file were recognized, perhaps due to a wrong genome build.");
        }
        return bamToNexus;
    }

    /**
     * Map nexus chromosome indices to sequence indices from BAM file.
     * <p>
     * Chromosomes are matched to reference sequences by canonical name.
     * Length mismatches for matched chromosomes trigger {@code FINE} log-level messages.
     * Unmatched chromosomes map to -1; unmatched BAM sequences are ignored.
     *
     * @param chromosomes Array of chromosome info objects from a genome build.
     * @param refSeqs BAM file ref sequence dictionary.
     * @return Array of indices to refseqs.
     */
    public static int[] calcChromMappingNexusToBam(ChromosomeInfo[] chromosomes, SAMSequenceDictionary refSeqs)
    {
        Logger logger = Logger.getLogger(BamIterativeSupplier.class.getPackage().getName());
        int[] nexusToBam = new int[chromosomes.length];
        for (int chromIndex = 0; chromIndex < chromosomes.length; ++chromIndex) {
            ChromosomeInfo chromosome = chromosomes[chromIndex];
            String chromName = chromosome.name;
            int chromLen = chromosome.size;
            int refIndex = -1;
            // The loop stops at the first BAM sequence whose canonical name matches, so later
            // duplicates are ignored.
            for (int r = 0; r < refSeqs.size() && refIndex == -1; ++r) {
                SAMSequenceRecord refSeq = refSeqs.getSequence(r);
                String refName = SimpleOrganismInfo.getCanonicalChromName(refSeq.getSequenceName());
                int refLen = refSeq.getSequenceLength();
                if (chromName.equals(refName)) {
                    refIndex = r;
                    if (chromLen != refLen) {
                        logger.log(Level.FINE, "BAM chromosome '" + chromName + "' length mismatch:" + " " + chromLen + " != " + refLen);
                    }
                }
            }
            nexusToBam[chromIndex] = refIndex; // Could be -1
        }
        return nexusToBam;
    }
}
