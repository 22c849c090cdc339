/*
 * Fills depthBins by streaming the sample's BAM file, then stores them as the BAM data's depth
 * file. computeDepthBins must run before storeDepthBins, because that step reads depthBins.
 */
package bd.nexus.io.bam;

import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.BAMData;
import bd.domainentities.core.DbURI;
import bd.domainentities.core.Sample;
import bd.nexus.operations.bam.BamIterativeSupplier;
import bd.nexus.operations.bam.ReadDepthTrackBamConsumer;
import bd.nexus.operations.cram.ProcCramRefManager;
import bd.nexus.platform.ClientURI;
import bd.nexus.platform.NgsDataProvider;
import bd.nexus.platform.PlatformURIMapper;

import htsjdk.samtools.SamInputResource;

import java.io.IOException;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.io.indexed.GenomeIO;
import legacy.bd.util.CompletionException;

import scala.Option;

/**
 * Converter for BAM files which stores a copy of read depth per genomic position.
 */
@SuppressWarnings("checkstyle:MissingJavadocMethod")
public class NgsBamDepthStorer extends BamDepthStorer {
    public NgsBamDepthStorer(Sample sample) throws IOException {
        super(sample);
    }

    public void computeDepthBins(
            OrganismInfo organism,
            ResourceStore resourceStore,
            NgsDataProvider ngsDataProvider
    ) {
        // The BAM location comes from the sample's own DNA data. If it is absent, the method stops
        // with IllegalStateException before any reader or reference manager is created.
        final Option<DbURI> bamURI = sample.dnaData().bamData().fileDbURI();
        if (bamURI.isEmpty()) {
            throw new IllegalStateException("BamMultiscaleFileProcess: URI of BAM file is missing/undefined");
        }
        final ClientURI bamClientURI = PlatformURIMapper.clientUri(bamURI.get());
        // The reference manager is tied to the organism's species and build, so it must match the
        // genome the reads were aligned to.
        final ProcCramRefManager cramRefManager = ProcCramRefManager.create(
                resourceStore, organism.species(), organism.build());


        final ReadDepthTrackBamConsumer readDepthTrackBamConsumer = new ReadDepthTrackBamConsumer();

        final BamIterativeSupplier bamIterativeSupplier =
                new BamIterativeSupplier(cramRefManager, readDepthTrackBamConsumer);

        // Two input resources are opened on the same URI, one for the header and one for the full
        // read pass.
        final SamInputResource bamHeaderInput = ngsDataProvider.createSamInputResource(bamClientURI);
        final SamInputResource bamFullInput = ngsDataProvider.createSamInputResource(bamClientURI);
        bamIterativeSupplier.run(organism, bamHeaderInput, bamFullInput);

        // The bins are taken from the consumer only after run returns, once every read has been
        // fed through it.
        this.depthBins = readDepthTrackBamConsumer.extractDepthBins();
    }

    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    @Override
    public void storeDepthBins(OrganismInfo organism) throws IOException {
        // If the BAM yields no bins, this throws CompletionException instead of writing and
        // storing an empty depth file.
        if (depthBins.isEmpty()) {
            throw new CompletionException("BAM file has no usable reads");
        }

        final ValuedGenome<Integer> valuedGenome = new ValuedGenome<>(organism, depthBins);
        GenomeIO.writeInts(tmpIvgFile.toFile(), BAMData.READ_DEPTH(), valuedGenome);
        // The file is attached to the sample's BAM data, and progress updates are discarded.
        sample.dnaData().bamData().storeDepthFile(tmpIvgFile.toFile(), new Progress());
    }
}
