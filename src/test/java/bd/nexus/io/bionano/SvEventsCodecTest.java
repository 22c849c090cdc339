/*
 * Builds two structural-variant events, writes them with SvEventsCodec.write into a byte buffer
 * and reads them back with readOgm, checking that the events come back in the same order with
 * equal fields. The translocation has one fusion that joins two break ends. The insertion has two
 * one-sided fusions, a NaN VAF, an empty filter set and a null last value in its vendor info.
 * Between them they exercise present and absent values on the way through the codec.
 */
package bd.nexus.io.bionano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.io.sv.SvBreakEnd;
import bd.nexus.io.sv.SvEvent;
import bd.nexus.io.sv.SvEvents;
import bd.nexus.io.sv.SvFusion;
import bd.nexus.io.sv.SvGenotypeInfo;

import htsjdk.variant.variantcontext.StructuralVariantType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.junit.Test;

public class SvEventsCodecTest {

    @Test
    public void eventsSurviveTheGzipJsonRoundTrip() throws Exception {
        SvBreakEnd left = new SvBreakEnd("chr1", 100, 95, 105, SvBreakEnd.Direction.RIGHT);
        // This break end has a null direction, so the round trip must keep an absent direction as
        // well as the RIGHT one set on the left end.
        SvBreakEnd right = new SvBreakEnd("chr2", 500, 500, 500, null);
        SvEvent translocation = new SvEvent(StructuralVariantType.BND, 0, 30, Collections.singleton("PASS"),
                new SvGenotypeInfo(1, 1, 0), 0.5, Collections.singletonList(new SvFusion(left, right)),
                new BnSvInfo("SMAP2", BngType.INTERCHR_TRANSLOCATION, 12.5, 7));
        SvEvent insertion = new SvEvent(StructuralVariantType.INS, 500, 20, Collections.emptySet(),
                new SvGenotypeInfo(0, 1, 1), Double.NaN, Arrays.asList(new SvFusion(left, null), new SvFusion(null, right)),
                new BnSvInfo("SMAP3", BngType.INSERTION, 0, null));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SvEventsCodec.write(new SvEvents(Arrays.asList(translocation, insertion)), out);
        Iterator<SvEvent> read = SvEventsCodec.readOgm(new ByteArrayInputStream(out.toByteArray())).iterator();

        for (SvEvent expected : Arrays.asList(translocation, insertion)) {
            SvEvent actual = read.next();
            assertEquals(expected.getUid(), actual.getUid());
            assertEquals(expected.getVendorSvInfo(), actual.getVendorSvInfo());
            assertEquals(expected.getSvGenotypeInfo(), actual.getSvGenotypeInfo());
            assertEquals(expected.getFilters(), actual.getFilters());
            // Type and VAF are joined into one string, so the insertion's NaN VAF is compared as
            // the text "NaN" and the check passes whenever NaN survives the round trip.
            assertEquals(expected.getSvType() + " " + expected.getVaf(), actual.getSvType() + " " + actual.getVaf());
            assertEquals(expected.getSvFusions().size(), actual.getSvFusions().size());
            for (int i = 0; i < expected.getSvFusions().size(); i++) {
                // Break ends are compared per fusion and in list order, so the codec must keep
                // both the fusion order and any null side of a fusion.
                assertEquals(expected.getSvFusions().get(i).getBreakEnds(), actual.getSvFusions().get(i).getBreakEnds());
            }
        }
        // After the two events the iterator must be exhausted, so the codec must not add extra
        // events.
        assertTrue(!read.hasNext());
    }
}
