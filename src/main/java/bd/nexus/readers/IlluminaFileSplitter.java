package bd.nexus.readers;

import bd.common.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import legacy.bd.framework.Progress;
import legacy.bd.framework.ProgressDone;
import legacy.bd.util.CompletionException;

/**
 * Provides convenient methods to collect sample information from a file 
 * and split the file into files per sample.
 */
public abstract class IlluminaFileSplitter {
    private final File file;
    private File tmpDirectory;
    private List<String> samplesToParse;
    /**
     * Instantiates a new IlluminaSplitter. This trivial constructor does 
     * nothing except setting a field. The main work of extracting sample names 
     * and splitting the file happens in delegated methods 
     * (see {@link #scanAllSampleNames(ProgressDone)}, {@link #splitToTemporaryFiles(Progress)}) 
     * that can be run asynchronously.
     * 
     * @param   file    the file to scan 
     */
    IlluminaFileSplitter(File file) {
        this.file = file;
    }
    
    File getFile() {
        return this.file;
    }
    
    private File getTmpDirectory() {
        try {
            String fileName = getFile().getName();
            int lastDot = fileName.lastIndexOf(".");
            // A name whose only dot is the first character keeps the dot, since lastDot must be
            // above zero to strip an extension.
            String dirName = (lastDot > 0) ? fileName.substring(0, lastDot) : fileName;
            // Each call makes a fresh, uniquely named directory under the default temp location,
            // so two calls never return the same path.
            return Files.createTempDirectory("ILMN" + dirName).toFile();
        }
        catch (IOException ioe) {
            // Wrapped unchecked so callers such as prepTmpDir need not declare IOException.
            throw new RuntimeException(ioe);
        }
    }
    
    /**
     * Attempts to cleanup the temporary files and directories that were created 
     * in the {@link #splitToTemporaryFiles(Progress)} call. {@link #splitToTemporaryFiles(Progress)} 
     * must be called before this method becomes eligible to return {@code true}. 
     * If {@link #splitToTemporaryFiles(Progress)} was not yet invoked, 
     * this method simply returns {@code true}.
     * 
     * @return    {@code true} if the temporary directory and files have been successfully 
     *          removed, {@code false} if any of the files or the directory could not 
     *          be deleted
     */
    public boolean cleanupTempFiles() {
        if (this.tmpDirectory != null && this.tmpDirectory.exists()) {
            boolean allDeleted = true;
            File[] tmpFiles = this.tmpDirectory.listFiles();
            if (tmpFiles != null) {
                for (File tmpFile : tmpFiles) {
                    boolean success = tmpFile.delete();
                    if (!success) {
                        if (allDeleted) {
                            System.err.println("Unable to delete file(s) from " + this.tmpDirectory.getAbsolutePath());
                        }                        
                        System.err.println("File: " + tmpFile.getName());
                    }
                    // Failure is tracked only so the directory line of the message prints once
                    // before the first failing file name.
                    allDeleted &= success;
                }
            }
            else {
                System.err.println("Unable to list files: " + this.tmpDirectory);
            }
            // The directory is deleted and its result returned even when some files failed, so a
            // leftover file makes this return false.
            return this.tmpDirectory.delete();
        }
        else {
            return true;
        }
    }
    
    /**
     * Records the directory for cleanupTempFiles before anything else can fail, so a later failure
     * still leaves it reachable for cleanup.
     */
    File prepTmpDir() {
        this
            .tmpDirectory = getTmpDirectory();
        
        // getTmpDirectory already creates the directory with owner-only access, so it is kept as is;
        // mkdir runs only when no directory is present, and a failed mkdir raises CompletionException.
        if (this.tmpDirectory.exists() && !this.tmpDirectory.isDirectory()) {
            FileUtil.deleteDirectory(this.tmpDirectory, true);
        }
        
        if (!this.tmpDirectory.isDirectory() && !this.tmpDirectory.mkdir()) {
            throw new CompletionException("Unable to create temporary directory " + this.tmpDirectory.getAbsoluteFile()); 
        }
        return this.tmpDirectory;
    }
    
    public void setIncluedSamples(String[] included) {
        // The list is backed by the given array, so later changes to the array show through; a
        // null array throws here.
        this.samplesToParse = Arrays.asList(included);
    }
    
    /**
     * The current list of samples to parse, as set by 
     * {@link #setIncluedSamples(String[])}; {@code null} if never set.
     *  
     * @return  list of sample names
     */
    protected List<String> getSamplesToParse() {
        return this.samplesToParse;
    }
    
    
    /**
     * Scans the header part of the file to collect all sample names in the file
     * 
     * @param   progress    the {@link ProgressDone} progress listener
     * 
     * @return  an array of sample names in the file
     */
    public abstract String[] scanAllSampleNames(ProgressDone progress);
    
    /**
     * Splits the file into temporary files that contain data for a single sample. 
     * The files are created under a subdirectory of the default temp directory.
     * 
     * @param   progress  the {@link Progress} progress listener 
     * @return  array of temporary files
     *          
     * @throws  IOException 
     * 
     * @see #cleanupTempFiles()
     */
    public abstract File[] splitToTemporaryFiles(Progress progress) throws IOException;
}
