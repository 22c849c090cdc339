/*
 * Parses a Bionano sample report in which every value, nested sections included, is wrapped as an
 * object with a single value field, and checks the job id and each text field.
 */
package bd.nexus.io.bionano;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class BnSampleReportParserTest {

    @Test
    public void readsEveryWrappedValueOfTheReport() {
        String json = "{\"job\":{\"value\":{\"jobpk\":{\"value\":17},\"samplename\":{\"value\":\"S1\"},"
                + "\"reference\":{\"value\":\"hg38\"},\"access\":{\"value\":\"1.7\"},\"solve\":{\"value\":\"3.7\"},"
                + "\"operationname\":{\"value\":\"Rare Variant\"}}},\"CNV Statistics\":{\"value\":{\"Sex\":{\"value\":\"male\"}}}}";
        BnSampleInfo info = new BnSampleReportParser().parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        assertEquals(17, info.getJobId());
        // The sex comes from the CNV Statistics section; the other fields come from the job
        // section.
        assertEquals("S1|hg38|male|1.7|3.7|Rare Variant", String.join("|", info.getSampleName(), info.getReference(),
                info.getSex(), info.getAccessVersion(), info.getSolveVersion(), info.getJobType()));
    }
}
