/*
 * Round-trips a BinaryPlainRegions through the writer and the stream reader. Notes, chromosome
 * order and the packed region arrays must all survive when the input stream's available() always
 * returns 0. This shows the reader doesn't take zero available bytes to mean the end of data.
 */
package bd.nexus.srbam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BinaryPlainRegionsStreamReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsToEndOfStreamThatReportsNothingAvailable() throws Exception {
        BinaryPlainRegions written = new BinaryPlainRegions();
        written.setNotes("notes");
        written.setChromosomeOrder(Arrays.asList("chr1", "chr2"));
        HashMap<String, int[]> regions = new HashMap<>();
        // Each array holds start/end pairs: chr1 has 1–10 and 21–30, and chr2 has 5–6.
        regions.put("chr1", new int[] {1, 10, 21, 30});
        regions.put("chr2", new int[] {5, 6});
        written.setRawPackedRegions(regions);
        Path file = tmp.getRoot().toPath().resolve("x.bpr");
        new BinaryPlainRegionsWriter(written).write(file);

        // Like a network stream, this one reports 0 available bytes before its end.
        FilterInputStream in = new FilterInputStream(new ByteArrayInputStream(Files.readAllBytes(file))) {
            @Override
            public int available() {
                return 0;
            }
        };
        BinaryPlainRegions read = new BinaryPlainRegions();
        new BinaryPlainRegionsStreamReader(read).readStream(in, "x.bpr");

        assertEquals("notes", read.getNotes());
        assertEquals(Arrays.asList("chr1", "chr2"), read.getChromosomeOrder());
        assertArrayEquals(new int[] {1, 10, 21, 30}, read.getRawPackedRegions().get("chr1"));
        assertArrayEquals(new int[] {5, 6}, read.getRawPackedRegions().get("chr2"));
    }
}
