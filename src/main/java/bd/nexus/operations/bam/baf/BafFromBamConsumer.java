/*
 * Builds the SNP-based BAF calculator once the BAM sort order is known, and fills it from a SNP
 * file whose extension selects the format. The file is read from a local path when one is
 * readable, and otherwise from the resource store under the organism's species and build.
 * setOrganism must run first, because the calculator is given the chromosomes array and the store
 * path uses the species and build.
 */
package bd.nexus.operations.bam.baf;

import bd.common.io.Outputable;
import bd.nexus.settings.BAMParam;

import htsjdk.samtools.SAMFileHeader;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import legacy.bd.util.CompletionException;

import scala.Option;

// a BAM consumer that calculates BAFs and saves them as SNP GenomeData
// this is "for SNP" in that it only inspects reads overlapping positions listed in a SNP file (.bed.bin or .bsr)
public class BafFromBamConsumer extends AbstractBafFromBamConsumer<BafFromSnpAlleleCalcs> {
    private static final String SNP_POS_FILE_EXT = ".bed.bin";
    private static final String SNP_ALLELES_FILE_EXT = ".bsr";

    private final BafCalcParams bafCalcParams;

    public BafFromBamConsumer(int minReadDepth, int minMapQ, int minBaseQ, String snpBedBinFile) {
        bafCalcParams = new BafCalcParams(minReadDepth, minMapQ, minBaseQ, snpBedBinFile);
    }

    @Override
    public void setBamReadMappingSortOrder(SAMFileHeader.SortOrder sortOrder) {
        // Only coordinate order selects the sorted calculator; queryname, unsorted or any other
        // order falls back to the unsorted one.
        bafFromBamCalcs = sortOrder.equals(SAMFileHeader.SortOrder.coordinate)
                ? new BafFromSortedBamCalcs(bafCalcParams, chromosomes)
                : new BafFromUnsortedBamCalcs(bafCalcParams, chromosomes);

        // read the SNP file
        String snpBedBinFile = bafCalcParams.getSnpBedBinFile();
        // The name's extension alone decides the format: ".bed.bin" is read through Java object
        // serialization and ".bsr" through DataInputStream. Any other name fails the job before
        // anything is opened.
        if (snpBedBinFile.endsWith(SNP_POS_FILE_EXT)) {
            readSnpPositions();
        }
        else if (snpBedBinFile.endsWith(SNP_ALLELES_FILE_EXT)) {
            readSnpAlleles();
        }
        else {
            throw new CompletionException("Unrecognized BAF SNP file type (" + snpBedBinFile + ")");
        }
    }

    private void readSnpPositions() {
        // try-with-resources closes the whole stream chain. An IOException, including a missing
        // file, becomes a CompletionException that keeps only its message.
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(newSnpFileStream()))) {
            bafFromBamCalcs.readSnpPositions(in);
        } catch (IOException e) {
            throw new CompletionException("Unable to read SNP positions: " + e.getMessage());
        }
    }

    private void readSnpAlleles() {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(newSnpFileStream()))) {
            bafFromBamCalcs.readSnpAlleles(in);
        } catch (IOException e) {
            throw new CompletionException("Unable to read SNP alleles: " + e.getMessage());
        }
    }

    // opens the SNP file locally if readable, otherwise from the resource store
    private InputStream newSnpFileStream() throws IOException {
        InputStream inputStream;
        String snpBedBinFile = bafCalcParams.getSnpBedBinFile();
        Path localSnpBedBinFile = Paths.get(snpBedBinFile);
        // A readable local file takes precedence over the resource-store copy with the same name.
        if (Files.isReadable(localSnpBedBinFile)) {
            inputStream = Files.newInputStream(localSnpBedBinFile);
        }
        else {
            // The configured name is used as a relative name below the species/build SNP
            // directory.
            String resourcePath = BAMParam.bafSnpPath(organismSpecies, organismBuild) + "/" + snpBedBinFile;
            Option<Outputable> stream = resourceStore.stream(resourcePath);
            if (stream.isDefined()) {
                inputStream = stream.get().toStreamable().inputStream();
            }
            else {
                // This is thrown as an IOException so that the caller's catch reports it as
                // "Unable to read SNP ...".
                throw new IOException("Missing SNP file for BAF creation " + snpBedBinFile);
            }
        }
        return inputStream;
    }
}
