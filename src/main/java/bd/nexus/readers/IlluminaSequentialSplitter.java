/*
 * Splits an Illumina final-report style file into one file per selected sample by reading it
 * through IlluminaKeyValueStream as rows of column-name-to-value maps. scanAllSampleNames checks
 * that a sample ID column, a Chr column, position columns and Log R Ratio exist, then collects
 * distinct sample IDs in first-seen order. splitToTemporaryFiles creates per-sample target files
 * in the prepTmpDir directory and hands them, with the chosen columns, to RowBasedMappingSplitter.
 * Both public methods close the stream in finally.
 */
package bd.nexus.readers;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.framework.Progress;
import legacy.bd.framework.ProgressDone;
import legacy.bd.io.RowBasedMappingSplitter;
import legacy.bd.nexus.io.IlluminaKeyValueStream;
import legacy.bd.util.CompletionException;

public class IlluminaSequentialSplitter extends IlluminaFileSplitter {
    
    public IlluminaSequentialSplitter(File file) {
        super(file);
    }
    
    @Override
    public String[] scanAllSampleNames(ProgressDone progress) {
        final IlluminaKeyValueStream stream = new IlluminaKeyValueStream(getFile());
        try {
            final List<String>  samples = scan(stream, progress);
            return samples.toArray(new String[0]);
        } finally {
            stream.close();
        }
        
    }

    /**
     * "Sample ID" takes precedence over "Sample Name" when both are present, the same rule
     * splitToTemporaryFiles uses to pick its ID column.
     */
    private List<String> scan(final IlluminaKeyValueStream kvStream,
    		final Progress progress) {
        
        final Set<String> keys = kvStream.keys();
        final String nameIdHeader; 
        if (keys.contains("Sample ID")) {
            nameIdHeader = "Sample ID";
        } else if (keys.contains("Sample Name")) {
            nameIdHeader = "Sample Name";
        } else {
            throw new CompletionException("Sample ID or Sample Name header missing."); 
        }
        // Position can come either from a single Position column or from a Start and End pair, but
        // Chr is always required.
        final boolean posOk = keys.contains("Chr") && 
                (keys.contains("Position") || (keys.contains("Start") && keys.contains("End")));
        if (posOk && keys.contains("Log R Ratio")) {
            Iterator<Map<String, String>> kvIterator = kvStream.iterator();
            ArrayList<String> sampleIDs = new ArrayList<>();
            // Each ID is trimmed and added only the first time it appears, so the list keeps file
            // order without duplicates; contains on a list scans every stored ID for each row.
            while (!progress.isCancelled() && kvIterator.hasNext()) {
                final String nameId = kvIterator.next().get(nameIdHeader).trim();
                if (!sampleIDs.contains(nameId)) {
                    sampleIDs.add(nameId);
                }
                progress.setProgress(kvStream.getProgress());
            }
            // A cancelled scan returns an empty list rather than the IDs gathered before
            // cancellation.
            if (progress.isCancelled()) {
                return Collections.emptyList();
            }
            
            return sampleIDs;
        } else {
            if (posOk) {
                throw new CompletionException("Log R Ratio column missing.");
            } else {
            	// Lists every one of the four position columns that is absent. For example, keys
            	// with Position but no Chr give "Chr, Start, End column(s) missing."
            	String[] cols= new String[] {"Chr", "Position", "Start", "End"};
            	// find out which is missing specifically
            	StringBuilder missing = new StringBuilder();
            	String sep = "";
            	for(String col: cols){
            		if (!keys.contains(col)) {
            			missing.append(sep).append(col);
            			sep = ", ";
            		}
            	}
            	throw new CompletionException(missing + " column(s) missing.");
            }
        }
    }

    @Override
    public File[] splitToTemporaryFiles(Progress progr) {
        final IlluminaKeyValueStream stream = new IlluminaKeyValueStream(getFile());
        try {
            final List<File> fileList = splitToTemporaryFiles(stream, progr);
            return fileList.toArray(new File[0]);
        } finally {
            stream.close();
        }
    }
    
    private List<File> splitToTemporaryFiles(final IlluminaKeyValueStream stream, 
            final Progress progr) {
        // Maps each column name to itself; B Allele Freq and GC Score are added only when present,
        // and Start and End are assumed whenever Position is absent.
        final Map<String, String> headerMap = new HashMap<>(12);
        final String idCol = stream.keys().contains("Sample ID") ? "Sample ID" : "Sample Name";
        if (stream.keys().contains("Chr")) 
            headerMap.put("Chr", "Chr");
        if (stream.keys().contains("Position"))
            headerMap.put("Position", "Position");
        else {
            headerMap.put("Start", "Start");
            headerMap.put("End", "End");
        }
            
        headerMap.put("Log R Ratio", "Log R Ratio");
        if (stream.keys().contains("B Allele Freq")) {
            headerMap.put("B Allele Freq", "B Allele Freq");
        }
        if (stream.keys().contains("GC Score")) {
            headerMap.put("GC Score", "GC Score");
        }
        
        // getSamplesToParse must already be set; each sample gets a one-element list holding its
        // own file, created through sampleFile.
        final File tempDir = prepTmpDir();
        final List<File> result = new ArrayList<>(getSamplesToParse().size());
        final Map<String, List<File>> forTheSplitter = new HashMap<>(2 * getSamplesToParse().size());
        for (final String sampleName : getSamplesToParse()) {
            // define a target map (file per sample) for the splitter
            final File temp = sampleFile(tempDir, sampleName);
            result.add(temp);
            forTheSplitter.put(sampleName, Collections.singletonList(temp));
        }
        
        // now pass this info to the splitter        
        final RowBasedMappingSplitter splitter = 
                new RowBasedMappingSplitter(idCol, forTheSplitter, headerMap);
        splitter.split(stream, progr, false);
        
        return result;
    }
    
    /**
     * Same containment check as in the methylation splitter: names such as "../x" or "." are
     * rejected with CompletionException.
     */
    private static File sampleFile(final File dir, final String sampleName) {
        final Path base = dir.toPath().toAbsolutePath().normalize();
        final Path target = base.resolve(sampleName).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new CompletionException("Invalid sample name: " + sampleName);
        }
        return new File(dir, sampleName);
    }
}
