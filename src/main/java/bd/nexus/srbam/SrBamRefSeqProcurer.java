/*
 * Fetches one chromosome's whole reference sequence as raw bytes from the resource store for the
 * organism's species and build. The buffer is sized from the chromosome's span, the store's
 * optional output is opened as a stream, and the stream is read until the buffer is full. Both
 * store handles are released in nested finally blocks whether reading succeeds or fails. A missing
 * output, a stream that ends early, or an I/O error each surface as a CompletionException.
 */
package bd.nexus.srbam;

import bd.common.io.Outputable;
import bd.common.io.Streamable;
import bd.dbentities.core.ResourceStore;

import java.io.IOException;
import java.io.InputStream;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

import scala.Option;

/**
 * Reference sequence Procurer/extractor for SrBam.
 */
class SrBamRefSeqProcurer {

    private final ResourceStore resourceStore;
    private final OrganismInfo organism;

    SrBamRefSeqProcurer(ResourceStore resourceStore, OrganismInfo organism) {
        this.resourceStore = resourceStore;
        this.organism = organism;
    }

    /**
     * Extract a sequence-bytes array
     *
     * @param name chromosome name
     * @return sequence bytes
     */
    byte[] getForChromosome(String name) {
        // get some receptacle for chars
        final ChromosomeInfo chromosome = organism.getChromosome(name);
        // The span is inclusive of both ends, so minStart 1 and maxEnd 100 give a 100-byte buffer.
        byte[] seqBytes = new byte[chromosome.maxEnd - chromosome.minStart + 1];

        // Requests from offset zero exactly as many bytes as the buffer holds.
        final Option<Outputable> stream = resourceStore.streamReferenceSequence(organism.species(), organism.build(),
                name, 0L, seqBytes.length);
        if (stream.isDefined()) {
            final Outputable outputable = stream.get();
            final Streamable streamable = outputable.toStreamable();
            try {
                try (final InputStream in = streamable.inputStream()) {
                    int totalBytesRead = 0; // starting at index zero in the seqBytes array
                    // A single read may return fewer bytes than requested, so the loop keeps
                    // filling from the current offset; for example, reads of 60 and then 40 bytes
                    // fill a 100-byte buffer.
                    while (totalBytesRead < seqBytes.length) {
                        int bytesRead = in.read(seqBytes, totalBytesRead, seqBytes.length - totalBytesRead);
                        // An end-of-stream result before the buffer is full means the store sent
                        // too few bytes.
                        if (bytesRead == -1) {
                            final String msg = "Remote server didn't return enough reference sequence bytes.";
                            throw new CompletionException(msg);
                        }
                        totalBytesRead += bytesRead;
                    }
                } catch (IOException e) {
                    throw new CompletionException(
                            "Unable to read reference sequence from server (" + name + "): " + e.getMessage());
                } finally {
                    // Runs before the outer finally, so the streamable is always released before
                    // the outputable.
                    streamable.release();
                }
            } finally {
                outputable.release();
            }
        } else {
            throw new CompletionException(
                    "Unable to read reference sequence from server for chromosome (" + name + ")");
        }

        return seqBytes;
    }
}
