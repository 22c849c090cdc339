package bd.nexus;

import bd.dbentities.core.LPath;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.SimpleOrganismInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * A made Human organism of chr1 and chr2 (1 Mb each) under a given build, and its region files in
 * the test data store.
 */
public class RegionTestFiles {
    public static OrganismInfo organism(String build) throws IOException {
        TestUserDirs.dataDir();
        File cytoband = File.createTempFile("cytoband", ".txt");
        cytoband.deleteOnExit();
        Files.writeString(cytoband.toPath(), "chr1\t0\t1000000\tp1\tgneg\nchr2\t0\t1000000\tp1\tgneg\n");
        return new SimpleOrganismInfo("Human", build, ChromosomeInfo.loadChromosomeInfo(cytoband));
    }

    /** text: a header line naming the columns (chromosome, start, end, ...), then the rows. */
    public static void writeRegions(String build, String name, String text) {
        NexusUser.user().systemDataStore().update(LPath.toLPath("regions:Human:" + build + ":" + name), text);
    }
}
