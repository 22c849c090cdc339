package bd.nexus.io.bionano;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Parses the JSON of a sample (BXDxxxxx) report into a {@link BnSampleInfo}.
 */
public class BnSampleReportParser {

    public BnSampleInfo parse(InputStream inStream) {
        final GsonBuilder gbDeserialize = new GsonBuilder();
        Gson gsonDeserialize = gbDeserialize.create();
        // The reader uses the platform default charset; malformed JSON makes Gson throw, and empty
        // input yields null, which then fails in the BnSampleInfo constructor.
        BnReportJsonObject deserializedReport = gsonDeserialize.fromJson(new InputStreamReader(inStream), BnReportJsonObject.class);

        return new BnSampleInfo(deserializedReport);
    }
}
