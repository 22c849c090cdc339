/*
 * Builds a one-chromosome organism with genes SCN1A at 100..200 and MECP2 at 300..400. It checks
 * how EvidenceScore counts the overlapped genes against the sample's HPO phenotypes, loaded from
 * the test ontology.
 */
package bd.nexus.hpo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import bd.domainentities.core.SimpleOrganismInfo;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;

public class EvidenceScoreTest {
    @Test
    public void countsOverlappingGenesWithSamplePhenotypes() throws Exception {
        File cytoband = File.createTempFile("cytoband", ".txt");
        cytoband.deleteOnExit();
        Files.writeString(cytoband.toPath(), "chr1\t0\t1000\tp1\tgneg\n");
        OrganismInfo org = new SimpleOrganismInfo("Human", "hg38", ChromosomeInfo.loadChromosomeInfo(cytoband));
        ValuedRegionListBuilder<String> genes = ValuedRegionLists.create(org);
        genes.add(ValuedRegions.create(org, 0, 100, 200, "SCN1A"));
        genes.add(ValuedRegions.create(org, 0, 300, 400, "MECP2"));
        // an id unknown to the ontology is left out
        EvidenceScore score = new EvidenceScore("HP:0001250,HP:9999999", HpoTestFiles.load(), new ValuedGenome<>(org, genes.extract()));
        // 150..350 overlaps both genes but scores 1.
        assertEquals(1, score.calculateScore(new ChromosomeRegion(org, 0, 150, 350)));
        // 250..450 overlaps MECP2 alone and scores 0, so the gene counted above is SCN1A.
        assertEquals(0, score.calculateScore(new ChromosomeRegion(org, 0, 250, 450)));
    }
}
