/*
 * Writes an SvEvents collection as gzip-compressed, pretty-printed UTF-8 JSON and reads such a
 * stream back into events, using Gson in both directions. Reading registers a deserializer that
 * builds VendorSvInfo values as BnSvInfo. The two methods share only the buffer size.
 */
package bd.nexus.io.bionano;

import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.io.sv.SvEvent;
import bd.nexus.io.sv.SvEvents;
import bd.nexus.io.sv.SvVendorInfoDeserializer;
import bd.nexus.io.sv.VendorSvInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class implements GZIP codec for serialization and deserialization
 * of SvEvents
 */
public class SvEventsCodec {
    /**
     * 1024 * 1024 * 4 = 4,194,304 bytes, used as the buffer for both the gzip writer and the gzip
     * reader.
     */
    private static final int GZIP_BUFFER_SIZE = 1024 * 1024 * 4;

    public static void write(SvEvents allEvents, OutputStream targetStream) throws IOException {
        GsonBuilder gbSerialize = new GsonBuilder();
        // serializeSpecialFloatingPointValues lets NaN and infinite doubles be written instead of
        // making Gson throw.
        Gson gsonSerialize = gbSerialize.setPrettyPrinting().serializeSpecialFloatingPointValues().create();
        // Resources close in reverse order, so the gzip stream closes last, writing its trailer
        // and closing targetStream.
        try(GZIPOutputStream gzos = new GZIPOutputStream(targetStream, GZIP_BUFFER_SIZE);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(gzos, StandardCharsets.UTF_8);
            JsonWriter writer = gsonSerialize.newJsonWriter(outputStreamWriter)) {
                gsonSerialize.toJson(allEvents, SvEvents.class, writer);
        }
    }

    public static Iterable<SvEvent> readOgm(InputStream is) throws IOException {
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(VendorSvInfo.class, new SvVendorInfoDeserializer<>(BnSvInfo.class))
                .create();

        // This method does not close the reader chain, so closing is remains the caller's job.
        GZIPInputStream gzis = new GZIPInputStream(is, GZIP_BUFFER_SIZE);
        InputStreamReader isr = new InputStreamReader(gzis, StandardCharsets.UTF_8);
        // The whole document is parsed into memory before the list is returned.
        SvEvents events = gson.fromJson(new BufferedReader(isr), SvEvents.class);
        return events.getSvEventList();
    }
}
