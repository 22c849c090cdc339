/*
 * Writes depth bins set through setDepthBins as integers to the temporary file, then stores that
 * file as the sample's OGM depth instead of BAM depth data.
 */
package bd.nexus.io.bam;

import bd.domainentities.core.BAMData;
import bd.domainentities.core.Sample;

import java.io.IOException;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.io.indexed.GenomeIO;
import legacy.bd.util.CompletionException;

/**
 * Converter for BAM files which stores a copy of read depth per genomic position.
 */
public class OgmBamDepthStorer extends BamDepthStorer {

    public OgmBamDepthStorer(Sample sample) throws IOException {
        super(sample);
    }


    @Override
    public void storeDepthBins(OrganismInfo organism) throws IOException {
        // An empty bin list stops with CompletionException before any file is written.
        if (depthBins.isEmpty()) {
            throw new CompletionException("BAM file has no usable reads");
        }

        ValuedGenome<Integer> valuedGenome = new ValuedGenome<>(organism, depthBins);
        GenomeIO.writeInts(tmpIvgFile.toFile(), BAMData.READ_DEPTH(), valuedGenome);

        sample.dnaData().storeOgmDepth(tmpIvgFile.toFile());
    }
}
