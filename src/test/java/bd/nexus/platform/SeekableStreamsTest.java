/*
 * Checks that two SeekableStream implementations, one over an S3 client and one over a
 * folder-backed DataStore, let htsjdk read a coordinate-sorted BAM with the same records in the
 * same order as reading the file directly. The test writes one BAM at bucket/dir/s.bam under a
 * temporary root and expects both the S3 URI and the DataStore path to resolve to it. readNames
 * gives the list from the plain file, and each stream must reproduce that list exactly.
 */
package bd.nexus.platform;

import static org.junit.Assert.assertEquals;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.LPath;
import bd.nexus.operations.bam.BamTestFiles;

import com.amazonaws.services.s3.AmazonS3URI;

import htsjdk.samtools.SAMFileHeader.SortOrder;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.seekablestream.SeekableStream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.model.OrganismInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import s3server.LocalFileAmazonS3;

/** M8: a BAM read by htsjdk in ranges over S3 (a local-file stand-in) and over a folder-backed DataStore. */
public class SeekableStreamsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Turns every record into "readName@alignmentStart", so comparing lists checks record order
     * and positions as well as names.
     */
    private static List<String> readNames(SamInputResource input) throws IOException {
        List<String> names = new ArrayList<>();
        try (SamReader reader = SamReaderFactory.makeDefault().open(input)) {
            for (SAMRecord record : reader) {
                names.add(record.getReadName() + "@" + record.getAlignmentStart());
            }
        }
        return names;
    }

    @Test
    public void s3AndDataStoreStreamsReadTheWholeBam() throws IOException {
        OrganismInfo organism = BamTestFiles.organism(tmp.getRoot(), 50000);
        List<int[]> reads = new ArrayList<>();
        // Gives 250 entries with starts 1, 201, … 49801, each paired with 0. All of them lie
        // inside the 50000-long organism built above.
        for (int start = 1; start < 49900; start += 200) {
            reads.add(new int[] {0, start});
        }
        File root = tmp.newFolder();
        // Because root is a direct child of the temporary folder, passing its name makes the BAM
        // land at root/bucket/dir/s.bam.
        File bam = BamTestFiles.write(new File(tmp.newFolder(root.getName(), "bucket", "dir"), "s.bam"),
                BamTestFiles.header(organism, SortOrder.coordinate), reads, null);
        List<String> expected = readNames(SamInputResource.of(bam));
        // Confirms that every one of the 250 reads was written, so the stream checks below can't
        // pass on an empty list.
        assertEquals(reads.size(), expected.size());

        SeekableStream s3 = new S3SeekableStream(new LocalFileAmazonS3(root), new AmazonS3URI("s3://bucket/dir/s.bam"));
        // The S3 stream must report the object's full byte size.
        assertEquals(bam.length(), s3.length());
        assertEquals(expected, readNames(SamInputResource.of(s3)));

        // The colon-separated path bucket:dir:s.bam names the same file under root.
        SeekableStream dataStore = new DataStoreSeekableStream(new DataStore(root), LPath.toPath(LPath.toLPath("bucket:dir:s.bam")));
        // getSource gives only the final name, not the whole path.
        assertEquals("s.bam", dataStore.getSource());
        assertEquals(expected, readNames(SamInputResource.of(dataStore)));
    }
}
