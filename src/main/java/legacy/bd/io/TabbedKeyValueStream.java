package legacy.bd.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import legacy.bd.framework.Progress;
import legacy.bd.util.CompletionException;

/**
 * Reads tab-separated text whose first line names the columns, row by row, each row as a map from
 * column name to value. Empty lines are skipped. Read errors are thrown as CompletionException.
 */
public class TabbedKeyValueStream implements Iterable<Map<String, String>> {
    private final long dataLength;
    private final BufferedReader reader;
    private final Progress progress;
    private final boolean skipComments;
    private final String[] keys;
    private long charsRead;

    /**
     * @param dataLength the length of the data, for progress, or -1 when unknown
     * @param progress receives the fraction read, if not null
     * @param skipComments whether lines starting with '#' are skipped
     */
    public TabbedKeyValueStream(long dataLength, Reader reader, Progress progress, boolean skipComments) {
        this.dataLength = dataLength;
        this.reader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
        this.progress = progress;
        this.skipComments = skipComments;
        String header = readLine();
        keys = header == null ? new String[0] : header.split("\t", -1);
    }

    /**
     * @return the column names, in file order
     */
    public Set<String> keys() {
        return new LinkedHashSet<>(java.util.Arrays.asList(keys));
    }

    /**
     * @return the fraction of the data read so far, or 0 when the length is unknown
     */
    public double getProgress() {
        return dataLength > 0 ? (double) charsRead / dataLength : 0;
    }

    /**
     * Rows continue from where the previous iterator stopped: the data is read only once.
     * Fields beyond the header are ignored, and missing trailing fields are absent from the map.
     */
    @Override
    public Iterator<Map<String, String>> iterator() {
        return new Iterator<Map<String, String>>() {
            private String line = readLine();

            @Override
            public boolean hasNext() {
                return line != null;
            }

            @Override
            public Map<String, String> next() {
                if (line == null)
                    throw new NoSuchElementException();
                String[] values = line.split("\t", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < Math.min(keys.length, values.length); i++)
                    row.put(keys[i], values[i]);
                line = readLine();
                return row;
            }
        };
    }

    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
            throw new CompletionException(e);
        }
    }

    private String readLine() {
        try {
            String line = reader.readLine();
            while (line != null && (line.isEmpty() || (skipComments && line.startsWith("#")))) {
                charsRead += line.length() + 1;
                line = reader.readLine();
            }
            if (line != null) {
                charsRead += line.length() + 1;
                if (progress != null && dataLength > 0)
                    progress.setProgress(getProgress());
            }
            return line;
        } catch (IOException e) {
            throw new CompletionException(e);
        }
    }
}
