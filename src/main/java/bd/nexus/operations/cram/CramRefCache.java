/*
 * Finds or fetches the reference sequence file named in a CRAM header. updateCramRefState ensures
 * a cache folder exists under the subclass's persistence folder and builds plain and gzip
 * candidates, each with its index names. It uses the first candidate whose files all exist
 * locally. Otherwise it asks the CramRefResource which candidates the server has, then hands the
 * first one and the cache folder to the supplied transferor, or returns an unavailable state.
 * Every filename is resolved through a check that keeps it inside the cache folder.
 */
package bd.nexus.operations.cram;

import bd.dbentities.core.ResourceStore$;

import htsjdk.samtools.cram.ref.ReferenceSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

import legacy.bd.util.CompletionException;

public abstract class CramRefCache {
    private static final String CRAM_REF_INDEX_SUFFIX = ".fai";
    private static final String CRAM_REF_GZIP_SUFFIX = ".gz";
    private static final String CRAM_REF_GZIP_INDEX_SUFFIX = ".gzi";
    private static final int CRAM_REF_GZIP_SUFFIX_LEN = CRAM_REF_GZIP_SUFFIX.length();
    /**
     * Name of the cache subfolder, resolved against the persistence folder on each update.
     */
    private static final String CRAM_REFERENCE_DIR = ResourceStore$.MODULE$.CRAM_REFERENCE();

    protected abstract Path getPersistenceFolder();

    protected CramRefState updateCramRefState(final CramRefResource cramRefResource,
                                             final String filenameFromHeader,
                                             final BiFunction<CramRefFile, Path, CramRefState> cramRefTransferor) {
        final Path cramRefCacheDir = ensureCramRefCacheDirectory();
        final List<CramRefFile> potentialRefFiles = assemblePotentialRefFiles(filenameFromHeader);
        final List<CramRefFile> cachedRefFiles = selectCachedRefFiles(cramRefCacheDir, potentialRefFiles);
        final CramRefState cramRefState;
        // The plain candidate is listed first, so it wins over gzip when both are fully cached.
        if (!cachedRefFiles.isEmpty()) {
            final String contentFilename = cachedRefFiles.get(0).getContentFilename();
            final Path contentRefFile = safelyResolveCramRefPath(cramRefCacheDir, contentFilename);
            cramRefState = new CramRefAvailableState(new ReferenceSource(contentRefFile));
        } else {
            final List<CramRefFile> serverRefFiles = cramRefResource.selectAvailableRefFiles(potentialRefFiles);
            if (serverRefFiles.isEmpty()) {
                final String msg = "CRAM reference (" + filenameFromHeader + ") with index files is missing from server.";
                cramRefState = new CramRefUnavailableState(msg);
            } else {
                final CramRefFile cramRefFile = serverRefFiles.get(0);
                // The transferor alone decides the resulting state, for example whether the copy
                // succeeded.
                cramRefState = cramRefTransferor.apply(cramRefFile, cramRefCacheDir);
            }
        }
        return cramRefState;
    }

    private Path ensureCramRefCacheDirectory() {
        final Path productsFolder = getPersistenceFolder();
        final Path cramRefDir = productsFolder.resolve(CRAM_REFERENCE_DIR);
        // createDirectories also creates any missing parents; an existing directory skips the call
        // entirely.
        if (!Files.isDirectory(cramRefDir)) {
            try {
                Files.createDirectories(cramRefDir);
            } catch (final IOException e) {
                final String msg = "Unable to create local cache directory (" + cramRefDir + "): " + e.getMessage();
                throw new CompletionException(msg);
            }
        }
        return cramRefDir;
    }

    /**
     * Rejects names that escape the cache. For example, "../x.fa" normalizes to outside the
     * folder, "." resolves to the folder itself, and an absolute name replaces the folder on
     * resolve; all three throw.
     */
    private Path safelyResolveCramRefPath(final Path cacheDir, final String filename) {
        final Path resolved;
        try {
            resolved = cacheDir.resolve(filename);
        } catch (InvalidPathException e) {
            final String msg = "CRAM reference sequences filename (" + filename + ") has character not allowed by OS.";
            throw new CompletionException(msg);
        }
        final Path normalizedCacheDir = cacheDir.toAbsolutePath().normalize();
        final Path normalizedResolved = resolved.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so a sibling folder such as "cache2" does
        // not pass as inside "cache".
        if (normalizedResolved.equals(normalizedCacheDir) || !normalizedResolved.startsWith(normalizedCacheDir)) {
            final String msg = "CRAM reference sequences filename (" + filename + ") does not name a file inside the local cache directory.";
            throw new CompletionException(msg);
        }
        return resolved;
    }

    private List<CramRefFile> assemblePotentialRefFiles(final String filenameFromHeader) {
        String plainFilename;
        String gzipFilename;
        // "ref.fa.gz" yields plain "ref.fa" and gzip "ref.fa.gz", while "ref.fa" yields gzip
        // "ref.fa.gz"; either way both candidates exist.
        if (filenameFromHeader.endsWith(CRAM_REF_GZIP_SUFFIX)) {
            final int plainEnd = filenameFromHeader.length() - CRAM_REF_GZIP_SUFFIX_LEN;
            plainFilename = filenameFromHeader.substring(0, plainEnd);
            gzipFilename = filenameFromHeader;
        } else {
            plainFilename = filenameFromHeader;
            gzipFilename = filenameFromHeader + CRAM_REF_GZIP_SUFFIX;
        }
        return Arrays.asList(assemblePlainRefFile(plainFilename),
                assembleGzipRefFile(gzipFilename));
    }

    private CramRefFile assemblePlainRefFile(final String contentFilename) {
        final List<String> indexFilenames = Collections.singletonList(contentFilename + CRAM_REF_INDEX_SUFFIX);
        return new CramRefFile(contentFilename, indexFilenames);
    }

    /**
     * A gzip reference needs both a .fai and a .gzi index, for example "ref.fa.gz.fai" and
     * "ref.fa.gz.gzi".
     */
    private CramRefFile assembleGzipRefFile(final String contentFilename) {
        final List<String> indexFilenames = Arrays.asList(contentFilename + CRAM_REF_INDEX_SUFFIX,
                contentFilename + CRAM_REF_GZIP_INDEX_SUFFIX);
        return new CramRefFile(contentFilename, indexFilenames);
    }

    private List<CramRefFile> selectCachedRefFiles(final Path cramRefCacheDir,
                                                   final List<CramRefFile> potentialRefFiles) {
        final ArrayList<CramRefFile> cachedRefFiles = new ArrayList<>(potentialRefFiles.size());
        {
            for (final CramRefFile potentialRefFile : potentialRefFiles) {
                // A candidate counts only when its content file and every index file are present;
                // the check stops at the first missing file.
                boolean areAllFilesAvailableInCache = true;
                for (final String filename : potentialRefFile.getAllFileNames()) {
                    // Resolution throws a CompletionException for a header name that escapes the
                    // cache, before any existence check.
                    final Path fullPath = safelyResolveCramRefPath(cramRefCacheDir, filename);
                    if (!Files.exists(fullPath)) {
                        areAllFilesAvailableInCache = false;
                        break;
                    }
                }
                if (areAllFilesAvailableInCache) {
                    cachedRefFiles.add(potentialRefFile);
                }
            }
        }
        return cachedRefFiles;
    }
}
