/*
 * Splits a tab-separated methylation export into one file per selected sample. The column header
 * is the line right after an exact "[Sample Methylation Profile]" line, and it must contain
 * TargetID. A column named "Sample.Data" belongs to that sample, while TargetID, ILMNID, CHR and
 * MAPINFO are shared by all samples. scanAllSampleNames finds that header and returns the sorted
 * distinct sample prefixes. splitToTemporaryFiles makes one file per name from getSamplesToParse
 * in the directory from prepTmpDir, then streams each data row once, writing the shared columns
 * plus that sample's own columns. Progress is the characters read, plus one per line, divided by
 * the file length.
 */
package bd.nexus.readers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.Progress;
import legacy.bd.framework.ProgressDone;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

public class IlluminaMethylationSplitter extends IlluminaFileSplitter {
    
    private static final String DELIM = "\t";
    private static final String TARGET_ID = "TargetID";
    private static final String SAMPLE_METH_PROFILE = "[Sample Methylation Profile]";
    /**
     * Caps how many lines findColumns examines before it gives up on finding the profile marker.
     */
    private static final int MAX_LINES_FOR_HEADER = 500; 
    /**
     * Matched exactly and case-sensitively; each listed column is copied into every sample's
     * output, in file order, alongside that sample's own columns.
     */
    private static final Set<String> COMMON_COL_SET = new HashSet<>(Arrays.asList(
            TARGET_ID, "ILMNID", "CHR", "MAPINFO"
    ));
    
    private final Logger log = Logger.getLogger(getClass().getName());
    
	public IlluminaMethylationSplitter(File f) {
		super(f);
	}
	
	@Override
    public String[] scanAllSampleNames(ProgressDone progress) {
	    // Progress is reported only as a jump to 1 once the header has been read; no data rows are
	    // read here.
	    final String[] result = getSampleNamesFromFile(getFile());
	    progress.setProgress(1);
	    progress.setDone(true);
	    return result;
    }

    @Override
    public File[] splitToTemporaryFiles(Progress progress) throws IOException {
        // getSamplesToParse must already be set through setIncluedSamples, or this line throws a
        // NullPointerException; the returned array follows that list's order.
        final File tempDir = prepTmpDir();
        final List<File> result = new ArrayList<>(getSamplesToParse().size());
        final Map<String, File> sampleFileMap = new HashMap<>();
        for (final String sampleName : getSamplesToParse()) {
            // define a target map (file per sample) for the splitter
            final File temp = sampleFile(tempDir, sampleName);
            result.add(temp);
            sampleFileMap.put(sampleName, temp);
        }
        
        splitFile(sampleFileMap, progress);        
        
        return result.toArray(new File[0]);
    }
    
    /**
     * Rejects names that normalize outside the temp directory or onto it: "../x" escapes the base
     * and "." equals it, so both raise CompletionException.
     */
    private static File sampleFile(final File dir, final String sampleName) {
        final Path base = dir.toPath().toAbsolutePath().normalize();
        final Path target = base.resolve(sampleName).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new CompletionException("Invalid sample name: " + sampleName);
        }
        return new File(dir, sampleName);
    }
    
    private void splitFile(Map<String, File> sampleFileMap, Progress progress) throws IOException {
        // The total is the file length, while increments count characters plus one for each
        // newline, so the fraction only approximates bytes read.
        final IncrementingProgressWithTotal incrementingProgress = new IncrementingProgressWithTotal(progress, getFile().length());
        // Starts empty so the finally block can run its close loop even when findColumns or
        // prepareSampleExtractors throws before any extractor exists.
        List<SingleSampleExtractor> sampleExtractors = Collections.emptyList();
        try (final BufferedReader br = new BufferedReader(new FileReader(getFile()))) {
            // Leaves the reader just past the column header line, so the loop below sees only data
            // rows.
            final String[] cols = findColumns(br, incrementingProgress);
            sampleExtractors = prepareSampleExtractors(sampleFileMap, cols);
            // write down the text (column) headers
            for (final SingleSampleExtractor extractor : sampleExtractors) {
                extractor.open();
                extractor.writeHeader();
            }
            
            String line;
            // Checks for cancellation before each line; a cancelled run keeps the files written so
            // far and still reaches done().
            while (!progress.isCancelled() && ((line = br.readLine()) != null)) {
                incrementingProgress.increment(line.length() + 1);
                // The -1 limit keeps trailing empty fields, so field indexes stay aligned with the
                // header columns even when the last values are blank.
                final String[] fields = line.split(DELIM, -1);
                for (final SingleSampleExtractor e : sampleExtractors) {
                    e.writeData(fields);
                }
            }
            incrementingProgress.done();
            
        } finally {
        	// Closes every extractor even if an earlier close fails; the first failure is thrown
        	// with any later ones attached as suppressed exceptions.
        	IOException closeFailure = null;
        	for (final SingleSampleExtractor w : sampleExtractors) {
        		try {
        			w.close();
        		} catch (IOException e) {
        			if (closeFailure == null) {
        				closeFailure = e;
        			} else {
        				closeFailure.addSuppressed(e);
        			}
        		}
        	}
        	if (closeFailure != null) {
        		throw closeFailure;
        	}
        }
    }
    
    /**
     * Gives each requested sample an extractor and assigns column indexes in header order. For
     * example, with header TargetID, S1.Beta, S2.Beta, CHR and only S1 requested, S1 gets indexes
     * 0, 1 and 3 with names TargetID, Beta and CHR, while S2 is only logged.
     */
    private List<SingleSampleExtractor> prepareSampleExtractors(final Map<String, File> targetSamples, final String[] rawColNames) {
        final Set<String> allSamplesPresentCheck = new HashSet<>(targetSamples.keySet());
        final Map<String, SingleSampleExtractor> result = new HashMap<>(targetSamples.size());
        targetSamples.forEach((key, value) -> {result.put(key, new SingleSampleExtractor(value));});
        
        for (int colIndex = 0; colIndex < rawColNames.length; colIndex++) {
            final String col = rawColNames[colIndex];
            if (COMMON_COL_SET.contains(col)) {
                for (SingleSampleExtractor extractor : result.values()) {
                    extractor.addCol(colIndex, col);
                }
            } else {
                final Optional<Pair<String, String>> sampleColInfo = getColSample(col);
                if (sampleColInfo.isPresent()) {
                	final Pair<String, String> colNamePair = sampleColInfo.get();
                	final String sampleName = colNamePair.first;
                	final String sampleDataName = colNamePair.second;
                	// A sample counts as present once at least one of its columns is seen; samples
                	// in the file that were not requested are logged and skipped.
                	if (result.containsKey(sampleName)) {
                		allSamplesPresentCheck.remove(sampleName);
	                	final SingleSampleExtractor extractor = result.get(sampleName);
	                	extractor.addCol(colIndex, sampleDataName);
                	} else {
                		log.log(Level.INFO, "Sample " + sampleName + " in methylation file is not included.");
                	}
                }
            }
        }
        // Any requested sample with no column at all stops the split, and the names are listed in
        // sorted order.
        if (!allSamplesPresentCheck.isEmpty()) {
        	throw new CompletionException("The following Sample(s) are not present in file: " + allSamplesPresentCheck.stream().sorted().collect(Collectors.joining(", ")));
        }
        
        return new ArrayList<>(result.values());
    }

    private static String[] findColumns(final BufferedReader reader, final IncrementingProgressWithTotal progress) throws IOException {
        String line;
        int i = 0;
        // The read happens before the counter check, and a line consumed as a failed header
        // candidate is neither counted nor tested as a marker.
        while (((line = reader.readLine()) != null) && (i < MAX_LINES_FOR_HEADER)) {
            progress.increment(line.length() + 1);
            if (isStartOfMethylationDataBlock(line)) {
                // The header must be the very next line after the marker; if that line lacks
                // TargetID, the search goes on from the line after it.
                line = reader.readLine();
                if (isColHeaderLine(line)) {
                    return line.split(DELIM, -1);
                }
            }
            i++;
        }
        throw new CompletionException("Could not find methylation data definition within the first 500 lines. "
        		+ "File must include the line \"" + SAMPLE_METH_PROFILE + "\" and the column definition in "
        				+ "subsequent line must include \"TargetID\"");
    }
    
    private static String[] getSampleNamesFromFile(final File file) {
		try (final BufferedReader br = new BufferedReader(new FileReader(file))) {
		    final String[] cols = findColumns(br,
		    		new IncrementingProgressWithTotal(new AbsorbingProgressDone(), 1));
		    return getSampleNamesFromHeaderLine(cols);
		} catch (IOException e) {
		    throw new CompletionException(e);
		}
    }
    
    private static boolean isStartOfMethylationDataBlock(final String line) {
        return SAMPLE_METH_PROFILE.equals(line);
    }
    
    private static boolean isColHeaderLine(final String line) {
        return line != null && Arrays.asList(line.split(DELIM, -1)).contains(TARGET_ID);
    }
    
    private static String[] getSampleNamesFromHeaderLine(final String[] cols) {
        final Set<String> uniqueSampleNames = new HashSet<>();
        for (String col : cols) {
            getColSample(col).ifPresent(pair -> uniqueSampleNames.add(pair.first));
        }
        // Sorting gives a stable alphabetical order; for example, columns B.Beta, A.Beta and
        // B.Pval yield [A, B].
        return uniqueSampleNames.stream().sorted().toArray(String[]::new);
    }

    /**
     * Splits on literal dots. "S1.AVG_Beta" gives (S1, AVG_Beta). A name without a dot, such as
     * "CHR", is not a sample column. A name with two or more dots, such as "a.b.c", raises
     * CompletionException. "S1." gives a single element because trailing empty strings are
     * dropped, so it is also not a sample column.
     */
    private static Optional<Pair<String, String>> getColSample(final String col) {
        final String[] tmp = col.split("\\.");
        if (tmp.length < 2) {
            return Optional.empty();
        }
        
        if (tmp.length == 2) {
        	return Optional.of(Pair.create(tmp[0], tmp[1]));
        } else {
        	throw new CompletionException("Unexpected column name: " + col);
        }
    }
    
    /**
     * Collects, per sample, the column indexes to copy and their output names in matching order;
     * open must run before writeHeader or writeData.
     */
    private static class SingleSampleExtractor {
        
        private final File file;
        private final List<String> colNames = new ArrayList<>();
        private final List<Integer> colsToExtract = new ArrayList<>();
        private BufferedWriter writer;
        
        private void addCol(final int colIndex, final String colName) {
            this.colNames.add(colName);
            this.colsToExtract.add(colIndex);
        }
        
        /**
         * FileWriter creates the file or truncates an existing one.
         */
        private void open() throws IOException {
            this.writer = new BufferedWriter(new FileWriter(file));
        }
        
        /**
         * The writer is null if open never ran, for example when an earlier extractor failed to
         * open.
         */
        private void close() throws IOException {
            if (this.writer != null) {
                this.writer.close();
            } 
        }
        
        private void writeHeader() throws IOException {
            this.writer.write(String.join(DELIM, colNames));
            this.writer.newLine();
        }
        
        /**
         * Copies the selected fields in the order they were added and joins them with tabs.
         */
        private void writeData(final String[] row) throws IOException {
            // collect row data
            final String extractedData = colsToExtract.stream().map(index -> row[index]).collect(Collectors.joining(DELIM));
            // write to file
            this.writer.write(extractedData);
            this.writer.newLine();
        }

        public SingleSampleExtractor(File file) {
            this.file = file;
        }
        
    }
    
    /**
     * Turns cumulative increments into a fraction of a fixed total for the wrapped Progress.
     */
    private static class IncrementingProgressWithTotal {
        private final Progress underlying;
        private final long total;
        private long current = 0;
        
        private void increment(final long inc) {
            this.current += inc;
            this.underlying.setProgress((double)this.current / total);
        }

        private void done() { 
        	this.underlying.setProgress(1);
       	}
        
        public IncrementingProgressWithTotal(Progress underlying, long total) {
            this.underlying = underlying;
            this.total = total;
        }
    }
}
