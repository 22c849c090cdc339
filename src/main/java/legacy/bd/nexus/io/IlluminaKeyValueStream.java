package legacy.bd.nexus.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.util.CompletionException;

/**
 * Reads the data table of an Illumina final report: a "[Header]" section of report settings, then
 * a "[Data]" line, then the tab-separated table whose first line names the columns. Without a
 * "[Data]" line there are no columns and no rows.
 */
public class IlluminaKeyValueStream extends TabbedKeyValueStream {

    public IlluminaKeyValueStream(File file) {
        super(file.length(), openAtData(file), null, false);
    }

    private static BufferedReader openAtData(File file) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            do {
                line = reader.readLine();
            } while (line != null && !line.equals("[Data]"));
            return reader;
        } catch (IOException e) {
            throw new CompletionException(e);
        }
    }
}
