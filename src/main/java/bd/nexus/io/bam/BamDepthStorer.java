/*
 * Abstract base for storing per-position read depth for one sample. The constructor creates an
 * empty temporary .ivg file, and depthBins starts null. A subclass either computes depthBins
 * itself or receives them through setDepthBins, and they must be set before storeDepthBins runs.
 * storeDepthBins writes the bins into the temporary file and hands that file to the sample.
 * Closing, for example via try-with-resources, deletes the temporary file.
 */
package bd.nexus.io.bam;

import bd.common.util.FileUtil;
import bd.domainentities.core.Sample;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;

import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

/**
 * Converter for BAM files which stores a copy of read depth per genomic position.
 */
/* package */ abstract class BamDepthStorer implements AutoCloseable {
    // Class Fields
    final Sample sample;

    // Temporary files to store output
    final Path tmpIvgFile;

    ValuedRegionList<Integer> depthBins = null;

    //Methods

    BamDepthStorer(Sample sample) throws IOException {
        this.sample = sample;

        final Path dir = Paths.get(FileUtil.SYS_TEMP_DIR);
        final String prefix = (sample.name() + "_read_depth");
        final String suffix = ".ivg";
        // Files.createTempFile creates the file right away and puts a unique part between prefix
        // and suffix, so two samples with the same name get separate files.
        this.tmpIvgFile = Files.createTempFile(dir, prefix, suffix);

    }

    public abstract void storeDepthBins(OrganismInfo organism) throws IOException;

    public void setDepthBins(ValuedRegionList<Integer> depthBins) {
        this.depthBins = depthBins;
    }

    /**
     * Callback passed to the storage call that ignores every reported value.
     */
    static /* package */ class Progress extends AbstractFunction1<Object, BoxedUnit> {
        @Override
        public BoxedUnit apply(Object v1) { return null; }
    }


    /**
     * deleteIfExists does not fail if the file is already gone, so closing twice is harmless.
     */
    @Override public void close() throws IOException {
        Files.deleteIfExists(tmpIvgFile);
    }
}
