/*
 * Decides whether a SAM input needs a CRAM reference and, if so, puts one on a caller's reader
 * factory. It first opens the input with its own reader to learn the file type and header. For
 * CRAM, the header's URI gives the file name, which the singleton process cache resolves through a
 * server-backed resource. Other file types get a state that needs no reference.
 */
package bd.nexus.operations.cram;

import bd.dbentities.core.ResourceStore;
import bd.nexus.operations.bam.BamIterativeSupplier;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.IOException;

import legacy.bd.util.CompletionException;

/**
 * Transfers CRAM reference (if necessary) and sets the CRAM reference source on the reader factory.
 */
public class ProcCramRefManager {

    private static final ValidationStringency DEFAULT_VALIDATION_STRINGENCY = ValidationStringency.SILENT;

    private final ProcCramRefCache cramRefCache;
    private final CramRefResource cramRefResource;

    public static ProcCramRefManager create(ResourceStore resourceStore, String speciesName, String buildName) {
        ProcCramRefCache cramRefCache = ProcCramRefCache.getSingletonInstance();
        CramRefResource cramRefResource = new CramRefResourceServer(resourceStore, speciesName, buildName);
        return new ProcCramRefManager(cramRefCache, cramRefResource);
    }

    /**
     * Call this before opening the input with readerFactory, since the reference source must be
     * set on the factory first. An input that needs no reference leaves the factory unchanged. A
     * reference that is needed but absent throws with the state's message.
     */
    public void addCramRefToReaderIfNeeded(SamReaderFactory readerFactory, SamInputResource samInput) {
        CramRefState cramRefState = updateRefState(samInput);
        if (cramRefState.isCramRefNeeded()) {
            if (cramRefState.isCramRefAbsent()) {
                throw new CompletionException(cramRefState.getCramRefAbsentMessage());
            } else {
                readerFactory.referenceSource(cramRefState.getCramRefSource());
            }
        }
    }

    private CramRefState updateRefState(SamInputResource samInput) {

        CramRefState state;

        // Stringency is read through BamIterativeSupplier from a system property, with SILENT
        // passed in as the default.
        ValidationStringency validationStringency = BamIterativeSupplier.getValidationStringencyFromSystemProperty(
                DEFAULT_VALIDATION_STRINGENCY);
        SamReaderFactory readerFactory = SamReaderFactory.makeDefault().validationStringency(validationStringency);

        try (SamReader reader = readerFactory.open(samInput)) {
            SamReader.Type fileType = reader.type();
            if (fileType == SamReader.Type.CRAM_TYPE) {
                state = updateCramRefState(reader.getFileHeader());
            } else {
                state = new CramRefBamState();
            }
        } catch (IOException e) {
            String msg = "Unable to read CRAM file header: " + e.getMessage();
            state = new CramRefUnavailableState(msg);
        }

        return state;
    }

    private CramRefState updateCramRefState(SAMFileHeader header) {
        String filename = CramRefUtil.cramRefFilenameFromHeader(header);
        return cramRefCache.updateCramRefState(cramRefResource, filename);
    }

    public ProcCramRefManager(ProcCramRefCache cramRefCache, CramRefResource cramRefResource) {
        this.cramRefCache = cramRefCache;
        this.cramRefResource = cramRefResource;
    }

}
