package bd.nexus.io;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is a hack to parse BEDGRAPH files, which have the same graph as BED, but are headed by these track lines. This
 * is somehow lost in the official bed codec, so we manually parse these headers
 */
public class BdBEDGraphCodec extends BdBEDCodec {

    /**
     * Lenient, so chromosome names are used as written, without the "chr" rewrite.
     */
    public BdBEDGraphCodec() {
        super(true);
    }

    BdBEDTrackDef currentTrackContext = null;


    @Override
    protected boolean readHeaderLine(String line) {
        if (line.startsWith("track")) {
            // A track line that is not bedGraph resets the context to null rather than keeping the
            // previous track.
            currentTrackContext = parseHeaderline(line);
            return true;
        } else
            return false;
    }

    public BdBEDTrackDef getCurrentTrackContext() {
        return currentTrackContext;
    }

    public static class BdBEDTrackDef {


        private Map<String, String> rawKeyVal;

        BdBEDTrackDef(Map<String, String> data) {
            rawKeyVal = data;
        }

        public Integer getInt(String key, Integer defaultVal) {
            String sv = rawKeyVal.get(key);
            try {
                return Integer.parseInt(sv);
            } catch (NumberFormatException| NullPointerException e) {
                return defaultVal;
            }
        }

        public String getString(String key) {
            return rawKeyVal.get(key);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof BdBEDTrackDef) {

                BdBEDTrackDef other = (BdBEDTrackDef) obj;
                return rawKeyVal.equals(other.rawKeyVal);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return rawKeyVal.hashCode();
        }
    }

    /**
     * Function that parses a headerline along the kv=v; or kv="v v" way. Only lines
     * with type bedGraph yield a track definition, otherwise null is returned.
     */
    private BdBEDTrackDef parseHeaderline(String line) {
        // Values are either a quoted run without quotes or an unquoted run up to whitespace.
        // Example: name="my track" type=bedGraph gives name to my track and type to bedGraph.
        Matcher m = Pattern.compile("(\\w+)=\"*((?<=\")[^\"]+(?=\")|([^\\s]+))\"*").matcher(line);
        Map<String, String> kv = new HashMap<>();
        while (m.find()) {
            kv.put(m.group(1), m.group(2));
        }
        // The type is matched ignoring case; no type key gives null.
        if ("bedGraph".equalsIgnoreCase(kv.getOrDefault("type", ""))) {
            return new BdBEDTrackDef(kv);
        } else
            return null;
    }
}
