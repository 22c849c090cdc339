package bd.dbentities.io.iae.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;

/**
 * Streams an IAE (Nirvana) JSON document, {"header":{...},"positions":[{...},...]}: the header is
 * read by beginPositions, the positions one at a time through the returned iterable.
 */
public class IAEParser implements AutoCloseable {

    private JsonReader reader;
    private Gson gson;
    private IAEHeader header;

    /** Reads a gzip-compressed document, as IAE files are stored. */
    public Iterable<IAEPosition> beginPositions(InputStream in, ExclusionStrategy exclusionStrategy) throws IOException {
        return beginPositions(in, exclusionStrategy, true);
    }

    public Iterable<IAEPosition> beginPositions(InputStream in, ExclusionStrategy exclusionStrategy, boolean gzipped) throws IOException {
        gson = new GsonBuilder().setExclusionStrategies(exclusionStrategy).create();
        reader = new JsonReader(new InputStreamReader(gzipped ? new GZIPInputStream(in) : in, StandardCharsets.UTF_8));
        reader.beginObject();
        // members before "positions" other than the header are skipped
        String name;
        while (!(name = reader.nextName()).equals("positions")) {
            if (name.equals("header")) {
                header = gson.fromJson(reader, IAEHeader.class);
            } else {
                reader.skipValue();
            }
        }
        reader.beginArray();
        Iterator<IAEPosition> iterator = new Iterator<IAEPosition>() {
            @Override
            public boolean hasNext() {
                try {
                    return reader.hasNext();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public IAEPosition next() {
                if (!hasNext()) throw new NoSuchElementException();
                return gson.fromJson(reader, IAEPosition.class);
            }
        };
        return () -> iterator;
    }

    /** Null when the document has no header before its positions. */
    public IAEHeader getHeader() {
        return header;
    }

    /**
     * Checks that every position was read and the document ends properly.
     */
    public void endPositions() throws IOException {
        if (reader.hasNext()) {
            throw new IllegalStateException("endPositions(): positions remain unread");
        }
        reader.endArray();
        while (reader.hasNext()) {
            reader.skipValue();
        }
        reader.endObject();
    }

    @Override
    public void close() throws IOException {
        if (reader != null) {
            reader.close();
        }
    }
}
