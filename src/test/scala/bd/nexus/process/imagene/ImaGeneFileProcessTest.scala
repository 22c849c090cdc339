/*
 * Runs an ImaGene two-channel process from end to end. A probe mapper resource, a sample type, a
 * sample and its experiment and control files are put into the system store of NexusUser.user. The
 * test then checks the log ratio of each probe and the percent of spots discarded. writeResource
 * is called before NexusUser.user is used, so the folder properties are set by then.
 */
package bd.nexus.process.imagene

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

import bd.dbentities.core.LPath
import bd.domainentities.core.{NexusUser, Sample, SimpleOrganismInfo}
import bd.nexus.TestUserDirs.writeResource
import legacy.bd.cgh.model.ChromosomeInfo
import legacy.bd.nexcommon.operations.{BackgroundCorrection, Normalization, RemoveFlaggedSpots}

class ImaGeneFileProcessTest {
  @Test def experimentAndControlToLogRatios(): Unit = {
    val cytoband = File.createTempFile("cytoband", ".txt")
    Files.write(cytoband.toPath, "chr1\t0\t100000\tp1\tgneg\n".getBytes)
    val organism = new SimpleOrganismInfo("Human", "hgS7", ChromosomeInfo.loadChromosomeInfo(cytoband))
    // g4 maps to chrUn, which the organism lacks, so it is the probe that is left unmapped.
    writeResource("Organisms/Human/hgS7/Manufacturers/MF/PLAT/probeMapper.txt",
      "ID\tName\ng1\tchr1:100-200\ng2\tchr1:300-400\ng3\tchr1:500-600\ng4\tchrUn:1-2\n")
    val store = NexusUser.user.systemStore.systemData
    // Stores a string value under a colon-separated LPath in the system data.
    def put(path: String, value: String) = store.update(LPath.toLPath(path), value)
    Seq("organism" -> "Human", "build" -> "hgS7", "manufacturer" -> "MF", "platform" -> "PLAT")
      .foreach { case (k, v) => put("sample_types:S7:" + k, v) }
    put("samples:s7:sample_type", "S7")
    // experiment: g3 flagged; background 10 everywhere
    put("samples:s7:dna:files:Experiment", "Begin Header\n\tVersion\t5\nEnd Header\nBegin Raw Data\n" +
      "Field\tGene ID\tFlag\tSignal Mean\tBackground Mean\n1\tg1\t0\t1010\t10\n1\tg2\t0\t2010\t10\n" +
      "1\tg3\t3\t500\t10\n1\tg4\t0\t4010\t10\nEnd Raw Data\n")
    put("samples:s7:dna:files:Control", "Gene ID\tFlag\tSignal Mean\tBackground Mean\n" +
      "g1\t0\t1010\t10\ng2\t0\t1010\t10\ng3\t0\t1010\t10\ng4\t0\t1010\t10\n")

    // The column names pick the signal and background fields in both files; the correction, flag
    // removal and normalization operations are passed in as the steps to run.
    val process = new ImaGeneFileProcess("Signal Mean", "Background Mean", new BackgroundCorrection,
      new RemoveFlaggedSpots, new Normalization[Array[legacy.bd.cgh.ChromosomeRegion]])
    val (ratios, _) = process.run(new Sample(store, "s7"), organism)
    // log2 experiment 1000, 2000, 4000 centred on 2000; g4 is on no known chromosome
    assertEquals(List((100, 200, -1.0), (300, 400, 0.0)),
      ratios.chroms("chr1").rows.toList.map(t => (t.i(0), t.i(1), math.round(t.d(2) * 1000) / 1000.0)))
    // 1 of 4 flagged, then 1 of the 3 left unmapped: 25 + 0.75 * 33.3
    assertEquals(50.0, process.discardedPercent(), 1e-3)
  }
}
