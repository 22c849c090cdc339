/*
 * Serves CRAM reference files for one species and build from a ResourceStore. It filters candidate
 * reference files down to those whose names the store lists in full, and copies a chosen one into
 * a local cache folder. The copy fetches the index files first and the content file last, and
 * stops at the first error. The result is either an available state holding a ReferenceSource on
 * the cached content file or an unavailable state holding the error text.
 */
package bd.nexus.operations.cram;

import bd.common.io.Outputable;
import bd.common.util.BdExecutorUtils;
import bd.dbentities.core.ResourceStore;

import htsjdk.samtools.cram.ref.ReferenceSource;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import legacy.bd.util.CompletionException;

import scala.Option;

public class CramRefResourceServer implements CramRefResource {

    /**
     * 4 MiB copy buffer, allocated afresh for each file copied.
     */
    private static final int TRANSFER_BUFFER_SIZE = 4 * 1024 * 1024;

    /**
     * Every listing and stream call passes speciesName and buildName, so one instance serves a
     * single build.
     */
    private final ResourceStore resourceStore;
    private final String speciesName;
    private final String buildName;

    /**
     * Keeps candidates in their given order when the store lists every name from getAllFileNames.
     * E.g. with listed {a.fa, a.fa.fai}, a candidate needing {a.fa, a.fa.fai} stays and one
     * needing {b.fa} is dropped. A candidate with no names always passes.
     */
    @Override
    public List<CramRefFile> selectAvailableRefFiles(List<CramRefFile> potentialRefFiles) {
        String[] availableFilenamesArray = resourceStore.getCramReferenceFilenames(speciesName, buildName);
        HashSet<String> availableFilenamesSet = new HashSet<>(Arrays.asList(availableFilenamesArray));
        ArrayList<CramRefFile> availableRefFiles = new ArrayList<>(potentialRefFiles.size());
        for (CramRefFile potentialRefFile : potentialRefFiles) {
            Set<String> requiredFilenames = potentialRefFile.getAllFileNames();
            boolean isAvailable = availableFilenamesSet.containsAll(requiredFilenames);
            if (isAvailable) {
                availableRefFiles.add(potentialRefFile);
            }
        }
        return availableRefFiles;
    }

    /**
     * Each index file gets its own new progress absorber, so only the content file reports to the
     * caller's progress. The cached content path is rebuilt from the same name that was used to
     * write it.
     */
    @Override
    public CramRefState transferToLocalCache(CramRefFile cramRefFile, Path cramRefCacheDir, CramRefProgress cramRefProgress) {

        // Copy all index files to cache.
        String errorMessage = null;
        List<String> indexFilenames = cramRefFile.getIndexFilenames();
        // The loop stops at the first index file that fails, and the content file is then not
        // copied.
        for (int i = 0; errorMessage == null && i < indexFilenames.size(); ++i) {
            String indexFilename = indexFilenames.get(i);
            errorMessage = transferToLocalCache(indexFilename, cramRefCacheDir, new CramRefProgressAbsorber());
        }

        // Copy content file to cache.
        if (errorMessage == null) {
            String contentFilename = cramRefFile.getContentFilename();
            errorMessage = transferToLocalCache(contentFilename, cramRefCacheDir, cramRefProgress);
        }

        // Build CRAM reference state.
        CramRefState cramRefState;
        if (errorMessage == null) {
            Path contentRefFile = cramRefCacheDir.resolve(cramRefFile.getContentFilename());
            ReferenceSource referenceSource = new ReferenceSource(contentRefFile);
            cramRefState = new CramRefAvailableState(referenceSource);
        } else {
            cramRefState = new CramRefUnavailableState(errorMessage);
        }
        return cramRefState;
    }

    /**
     * Returns null on success or an error message otherwise. Cancellation and I/O errors both
     * count as partial transfers.
     */
    private String transferToLocalCache(String filename, Path cacheDir, CramRefProgress cramRefProgress) {
        String errorMessage = null;
        Path outFile = cacheDir.resolve(filename);
        byte[] buffer = new byte[TRANSFER_BUFFER_SIZE];
        Option<Outputable> cramRefStreamOption = resourceStore.streamCramReference(speciesName, buildName, filename);
        if (!cramRefStreamOption.isDefined()) {
            errorMessage = "Unable to stream CRAM reference (" + filename + ") from server.";
        } else {
            Outputable cramRefStream = cramRefStreamOption.get();
            InputStream in = cramRefStream.toStreamable().inputStream();
            boolean isPartialTransfer = false;
            try (BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(outFile))) {
                cramRefProgress.setDataLength(cramRefStream.dataLength());
                int nRead;
                while ((nRead = in.read(buffer)) != -1) {
                    // Checked after each read, so the bytes just read are neither written nor
                    // counted.
                    if (cramRefProgress.isCancelled()) {
                        isPartialTransfer = true;
                        errorMessage = "CRAM reference transfer cancelled";
                        break;
                    }
                    out.write(buffer, 0, nRead);
                    cramRefProgress.incrementDataProgress(nRead);
                }
            } catch (IOException e) {
                isPartialTransfer = true;
                errorMessage = "Unable to transfer CRAM reference (" + filename + ") to cache (" + cacheDir + "): " + e.getMessage();
            } finally {
                // A partial transfer hands the close to BdExecutorUtils.submit instead of closing
                // here. A complete transfer closes inline, where a failed close surfaces as
                // CompletionException.
                if (isPartialTransfer) {
                    BdExecutorUtils.submit(() -> closeInputStream(in));
                } else {
                    closeInputStream(in);
                }
            }
            // Runs after try-with-resources has closed the output stream. A failed delete throws
            // CompletionException instead of returning the message.
            if (isPartialTransfer) {
                deletePartialTransfer(outFile);
            }
        }
        return errorMessage;
    }

    private void closeInputStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                throw new CompletionException("Unable to close CRAM reference stream from server: " + e.getMessage());
            }
        }
    }

    private void deletePartialTransfer(Path outFile) {
        try {
            Files.deleteIfExists(outFile);
        } catch (IOException e) {
            String msg = "Unable to delete partial transfer (" + outFile + "): " + e.getMessage();
            throw new CompletionException(msg);
        }
    }

    public CramRefResourceServer(ResourceStore resourceStore, String speciesName, String buildName) {
        this.resourceStore = resourceStore;
        this.speciesName = speciesName;
        this.buildName = buildName;
    }

}
