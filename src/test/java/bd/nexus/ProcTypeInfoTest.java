/*
 * Writes a default processing-type file for a platform path under the test resource directory. It
 * gives sample s3 a sample type naming that organism, build, manufacturer and platform. It then
 * stores the platform's first DNA processing type on the sample and a named file processing type
 * for the platform. Last, it checks ProcTypeInfo.create resolves the DNA and file types and leaves
 * the SNV type null.
 */
package bd.nexus;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.LPath;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.nexus.datatype.AgilentFEFileType;
import bd.nexus.resource.NexusResources;
import bd.nexus.settings.fe.FEProcessingType;
import bd.nexus.settings.io.DNAProcessingTypes;

public class ProcTypeInfoTest {
    @Test
    public void processingTypesOfASampleWithStoredSettings() throws Exception {
        // The path segments match the sample-type values stored below: Human, hgS3, MF and PLAT.
        String platform = "Organisms/Human/hgS3/Manufacturers/MF/PLAT";
        FileUtils.writeStringToFile(new File(TestUserDirs.resourceDir(), platform + "/default.xml"),
                "<ProcessingType name=\"Agilent FE\"/>", StandardCharsets.UTF_8);
        DataStore store = NexusUser.user().systemDataStore();
        String[][] sampleType = {{"organism", "Human"}, {"build", "hgS3"}, {"manufacturer", "MF"}, {"platform", "PLAT"}};
        for (String[] kv : sampleType)
            store.update(LPath.toLPath("sample_types:S3:" + kv[0]), kv[1]);
        // Sample s3 points at sample type S3, whose organism, build, manufacturer and platform
        // keys were just stored.
        store.update(LPath.toLPath("samples:s3:sample_type"), "S3");
        Sample sample = new Sample(store, "s3");

        DNAProcessingTypes.storeDNASettings(sample.dnaData(), NexusResources.getInstance().getProcessingTypes(platform).get(0));
        DNAProcessingTypes.saveNamedFileProcTypeForPlat(platform, "default", new AgilentFEFileType());
        ProcTypeInfo info = ProcTypeInfo.create(sample);
        assertTrue(info.dnaProcType instanceof FEProcessingType);
        assertTrue(info.fileProcType instanceof AgilentFEFileType);
        assertNull(info.snvProcType);
    }
}
