/*
 * Reads a whole manifest from a stream as US-ASCII text: the first line builds a MethLocusParser,
 * and each following line becomes one MethLocus in file order.
 */
package bd.nexus.io.idat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import legacy.bd.util.CompletionException;

public class MethManifestParser {
    public List<MethLocus> parse(InputStream inputStream) throws IOException {
        BufferedReader in = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.US_ASCII));

        String headerLine = in.readLine();
        // An empty stream has no header to index columns from, so it fails here instead of
        // returning an empty list.
        if (headerLine == null) {
            throw new CompletionException("Methylation IDAT manifest file is empty");
        }

        MethLocusParser locusParser = MethLocusParser.create(headerLine);

        ArrayList<MethLocus> loci = new ArrayList<>();
        String line;
        while ((line = in.readLine()) != null) {
            loci.add(locusParser.parseTsvLine(line));
        }

        return loci;
    }
}
