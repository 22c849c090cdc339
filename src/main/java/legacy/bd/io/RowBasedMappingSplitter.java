package legacy.bd.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import legacy.bd.framework.Progress;
import legacy.bd.util.CompletionException;

/**
 * Splits the rows of a table into files by the value of an id column: each row goes to the files
 * of its id, as tab-separated text with the mapped columns renamed. Rows of other ids are skipped.
 */
public class RowBasedMappingSplitter {
    private final String idColumn;
    private final Map<String, List<File>> idToFiles;
    private final Map<String, String> inToOutHeader;

    /**
     * @param inToOutHeader the input columns to keep, each mapped to its name in the output
     */
    public RowBasedMappingSplitter(String idColumn, Map<String, List<File>> idToFiles, Map<String, String> inToOutHeader) {
        this.idColumn = idColumn;
        this.idToFiles = idToFiles;
        this.inToOutHeader = inToOutHeader;
    }

    /**
     * Reads the stream until it ends or progress is cancelled. Output columns keep the input
     * order. Ids are compared trimmed.
     *
     * @param append whether to add to the files rather than replace them; no header is written then
     */
    public void split(TabbedKeyValueStream stream, Progress progress, boolean append) {
        List<String> columns = new ArrayList<>();
        List<String> outHeader = new ArrayList<>();
        for (String key : stream.keys())
            if (inToOutHeader.containsKey(key)) {
                columns.add(key);
                outHeader.add(inToOutHeader.get(key));
            }
        Map<String, List<BufferedWriter>> writers = new HashMap<>();
        boolean completed = false;
        try {
            for (Map.Entry<String, List<File>> e : idToFiles.entrySet()) {
                List<BufferedWriter> list = new ArrayList<>();
                writers.put(e.getKey(), list);
                for (File f : e.getValue()) {
                    BufferedWriter w = new BufferedWriter(new FileWriter(f, append));
                    list.add(w);
                    if (!append) {
                        w.write(String.join("\t", outHeader));
                        w.newLine();
                    }
                }
            }
            Iterator<Map<String, String>> rows = stream.iterator();
            while (!progress.isCancelled() && rows.hasNext()) {
                Map<String, String> row = rows.next();
                String id = row.get(idColumn);
                List<BufferedWriter> targets = id == null ? null : writers.get(id.trim());
                if (targets != null) {
                    List<String> values = new ArrayList<>(columns.size());
                    for (String c : columns)
                        values.add(row.getOrDefault(c, ""));
                    String line = String.join("\t", values);
                    for (BufferedWriter w : targets) {
                        w.write(line);
                        w.newLine();
                    }
                }
                progress.setProgress(stream.getProgress());
            }
            completed = true;
        } catch (IOException e) {
            throw new CompletionException(e);
        } finally {
            IOException closeError = null;
            for (List<BufferedWriter> list : writers.values())
                for (BufferedWriter w : list)
                    try {
                        w.close();
                    } catch (IOException e) {
                        if (closeError == null)
                            closeError = e;
                    }
            if (closeError != null && completed)
                throw new CompletionException(closeError);
        }
    }
}
