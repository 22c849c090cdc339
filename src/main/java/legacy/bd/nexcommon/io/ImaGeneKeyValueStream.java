package legacy.bd.nexcommon.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;

/**
 * Reads the spot table of an ImaGene text export: the first tab-separated line that holds all the
 * required column names heads the table (lines before it, such as the header section, are passed
 * over), and each following line with a value for every column is a row.
 */
public class ImaGeneKeyValueStream {
    private final InputStream in;
    private final String sourceId;

    public ImaGeneKeyValueStream(InputStream in, String sourceId) {
        this.in = in;
        this.sourceId = sourceId;
    }

    /**
     * @return the values of each required column, in row order, of the rows the filter accepts
     */
    public Map<String, List<String>> readStream(Set<String> required, Fun<Map<String, String>, Boolean> rowFilter) {
        Map<String, List<String>> columns = new HashMap<>();
        for (String key : required)
            columns.put(key, new ArrayList<>());
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            while (line != null && !Arrays.asList(line.split("\t", -1)).containsAll(required))
                line = reader.readLine();
            if (line == null)
                throw new CompletionException(sourceId + " has no table with the columns " + required);
            String[] keys = line.split("\t", -1);
            while ((line = reader.readLine()) != null) {
                String[] values = line.split("\t", -1);
                if (values.length < keys.length)
                    continue; // such as the closing "End Raw Data" line
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < keys.length; i++)
                    row.put(keys[i], values[i]);
                if (rowFilter.eval(row))
                    for (String key : required)
                        columns.get(key).add(row.get(key));
            }
        } catch (IOException e) {
            throw new CompletionException(e, "Unable to read " + sourceId);
        }
        return columns;
    }
}
