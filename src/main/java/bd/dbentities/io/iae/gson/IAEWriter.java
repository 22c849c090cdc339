/*
 * Writes one JSON object holding a positions array to a gzip stream. The calls must come in this
 * order: beginPositions opens the file and the array, writePosition adds each position in turn,
 * endPositions closes the array and the object, and close flushes the data and finishes the gzip.
 * The writer and gson fields exist only after beginPositions.
 */
package bd.dbentities.io.iae.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

/**
 * Writes positions to a gzip-compressed IAE JSON file, {"positions":[...]}, which the two-argument
 * IAEParser.beginPositions reads back.
 */
public class IAEWriter implements AutoCloseable {

    private JsonWriter writer;
    private Gson gson;

    public void beginPositions(Path path, ExclusionStrategy exclusionStrategy) throws IOException {
        gson = new GsonBuilder().setExclusionStrategies(exclusionStrategy).create();
        // Files.newOutputStream without options creates the file or truncates an existing one.
        writer = new JsonWriter(new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(path)), StandardCharsets.UTF_8));
        writer.beginObject();
        writer.name("positions");
        writer.beginArray();
    }

    public void writePosition(IAEPosition position) {
        // Gson writes the position as the next element of the array, straight into the shared
        // JsonWriter, and leaves out null fields.
        gson.toJson(position, IAEPosition.class, writer);
    }

    public void endPositions() throws IOException {
        writer.endArray();
        writer.endObject();
    }

    @Override
    public void close() throws IOException {
        // Closing the JsonWriter closes the whole stream chain, which finishes the gzip data.
        // JsonWriter.close throws on an incomplete document, so endPositions must run first.
        writer.close();
        // A null writer is what tells ensureClosed that closing is done.
        writer = null;
    }

    /** Closes the file if close has not run, e.g. after a failure; errors are dropped. */
    public void ensureClosed() {
        if (writer != null) {
            try {
                close();
            } catch (IOException e) {
                // When close fails, the writer stays set, so it is cleared here and another
                // ensureClosed call does nothing.
                writer = null;
            }
        }
    }
}
