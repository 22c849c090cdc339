/*
 * Decodes BED and bedGraph lines with the project's codecs and checks coordinates, names, strands,
 * exons and track headers. BdBEDCodec takes a line already split into fields; BdBEDGraphCodec
 * takes the raw line and keeps track-line settings as its current context.
 */
package bd.nexus.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import htsjdk.tribble.bed.BEDFeature;

public class BdBEDCodecTest {
    @Test
    public void bedLine() {
        // Start 100 is 0-based and shows as 101, contig "1" gains the chr prefix, the quotes
        // around the name are dropped, and the block count 2 gives two exons.
        BEDFeature f = new BdBEDCodec().decode(new String[]{"1", "100", "200", "\"nm\"", "5", "-", "100", "200", "255,0,0", "2", "10,20", "0,80"});
        assertEquals("chr1:101-200 nm - 2", f.getContig() + ":" + f.getStart() + "-" + f.getEnd() + " " + f.getName()
                + " " + f.getStrand() + " " + f.getExons().size());
        BdBEDCodec.BedCodecException e = assertThrows(BdBEDCodec.BedCodecException.class,
                () -> new BdBEDCodec().decode(new String[]{"scaffold1", "1", "2"}));
        assertEquals(BdBEDCodec.Field.REQUIRED_FIELDS, e.getCauseField());
    }

    @Test
    public void bedGraphLines() {
        BdBEDGraphCodec codec = new BdBEDGraphCodec();
        // A track line yields no feature; its key=value pairs, the quoted value with its space
        // intact, become the current track context.
        assertNull(codec.decode("track type=bedGraph name=\"my track\" priority=3"));
        assertEquals("my track", codec.getCurrentTrackContext().getString("name"));
        assertEquals(Integer.valueOf(3), codec.getCurrentTrackContext().getInt("priority", 0));
        // The fourth bedGraph column shows up as the feature name, and the scaffold contig keeps
        // its name unprefixed.
        BEDFeature f = codec.decode("scaffold1\t0\t100\t1.5");
        assertEquals("scaffold1:1-100 1.5", f.getContig() + ":" + f.getStart() + "-" + f.getEnd() + " " + f.getName());
    }
}
