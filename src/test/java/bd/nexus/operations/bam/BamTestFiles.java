package bd.nexus.operations.bam;

import bd.domainentities.core.SimpleOrganismInfo;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMFileWriterImpl;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Small made inputs for the BAM tests: an organism of a few chromosomes and BAM/CRAM/SAM files of
 * 100-base reads.
 */
public class BamTestFiles {

    /** Human, build "hg0" (a build without PAR), chromosomes chr1, chr2, ... of the given sizes. */
    public static OrganismInfo organism(File dir, int... sizes) throws IOException {
        StringBuilder cytoband = new StringBuilder();
        for (int c = 0; c < sizes.length; c++) {
            cytoband.append("chr").append(c + 1).append("\t0\t").append(sizes[c]).append("\tp1\tgneg\n");
        }
        File file = new File(dir, "cytoband.txt");
        Files.write(file.toPath(), cytoband.toString().getBytes());
        return new SimpleOrganismInfo("Human", "hg0", ChromosomeInfo.loadChromosomeInfo(file));
    }

    public static SAMFileHeader header(OrganismInfo organism, SAMFileHeader.SortOrder sortOrder) {
        SAMFileHeader header = new SAMFileHeader();
        for (ChromosomeInfo chromosome : organism.chromosomes()) {
            header.addSequence(new SAMSequenceRecord(chromosome.name, chromosome.size));
        }
        header.setSortOrder(sortOrder);
        return header;
    }

    /**
     * Writes reads {chromIndex, start} of 100M, or {chromIndex, start, length} of lengthM, to file (.bam, .sam or .cram by its name), in the
     * order given, which need not follow the header's sort order. Bases are 'A', or {chromIndex, start, length, base};
     * values after the base are the OGM label starts of the ls tag.
     */
    public static File write(File file, SAMFileHeader header, List<int[]> reads, File referenceFasta) {
        try (SAMFileWriter writer = new SAMFileWriterFactory().makeWriter(header, true, file, referenceFasta)) {
            ((SAMFileWriterImpl) writer).setSortOrderChecking(false);
            for (int[] read : reads) {
                SAMRecord record = new SAMRecord(header);
                record.setReadName("r" + read[0] + "_" + read[1] + "_" + record.hashCode());
                record.setReferenceIndex(read[0]);
                record.setAlignmentStart(read[1]);
                int length = read.length > 2 ? read[2] : 100;
                record.setCigarString(length + "M");
                record.setMappingQuality(60);
                byte[] bases = new byte[length];
                Arrays.fill(bases, (byte) (read.length > 3 ? read[3] : 'A'));
                record.setReadBases(bases);
                byte[] qualities = new byte[length];
                Arrays.fill(qualities, (byte) 30);
                record.setBaseQualities(qualities);
                if (read.length > 4) {
                    record.setAttribute("ls", Arrays.copyOfRange(read, 4, read.length));
                }
                writer.addAlignment(record);
            }
        }
        return file;
    }
}
