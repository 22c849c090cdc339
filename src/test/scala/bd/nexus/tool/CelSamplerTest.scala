/*
 * Runs CelSampler.main with no arguments on a CDF and a CEL written at the paths it reads, then
 * checks the sampled table it writes. The test is skipped, not failed, when any of those paths
 * already holds something or their folders cannot be made. It deletes the three files afterwards.
 */
package bd.nexus.tool

import java.io.File
import java.nio.file.Files

import bd.dbentities.big.StructuredIO
import bd.nexus.io.affycel.AffyFiles
import org.junit.Assert.assertEquals
import org.junit.Assume.{assumeFalse, assumeTrue}
import org.junit.Test

class CelSamplerTest {
  private val cdf = new File("/home/user/BD/Data/affy/supportFiles/GenomeWideSNP_6.cdf")
  private val cels = new File("/home/user/BD/Data/affy/hapmap/affymetrix_public_data/cel/GenomeWideSNP_6/hapmap")
  private val out = new File("/home/user/tmp/sampled_hap_map.str")

  /** CelSampler's paths are fixed: the test puts its input there, unless something is there already. */
  @Test def sampledSnpsGetTheValuesOfTheirFirstAAndBProbes(): Unit = {
    // cels.list gives null when the folder does not exist, which Option turns into "nothing
    // there".
    assumeFalse("input or output already in place", cdf.exists || out.exists || Option(cels.list).exists(_.nonEmpty))
    assumeTrue("cannot write under /home/user", Seq(cdf.getParentFile, cels, out.getParentFile).forall(d => d.isDirectory || d.mkdirs()))
    val cel = AffyFiles.cel(cels, "na1", 300, 300, 50, 0, 100, 100, 200, 210, 220, 230, 400, 400, 150, 160, 100, 0)
    try {
      // AffyFiles.cdf writes into the folder, and the file is then moved to the exact name the
      // tool reads.
      Files.move(AffyFiles.cdf(cdf.getParentFile).toPath, cdf.toPath)
      CelSampler.main(Array())
      val tbl = StructuredIO.read(out)
      // The table has a Probe column and one value column named after the CEL file.
      assertEquals(Seq("Probe", "na1.CEL"), tbl.header.names)
      // SNP_2 and SNP_X, fewer than the 1000 drawn, are all in the sample
      assertEquals(Seq("SNP_2_A" -> 200f, "SNP_2_B" -> 220f, "SNP_X_A" -> 150f, "SNP_X_B" -> 160f),
        (0 until tbl.length).map(r => tbl.value(r, 0) -> tbl.value(r, 1)).filterNot(_._1.toString.startsWith("SNP_1")))
    } finally Seq(cdf, cel, out).foreach(_.delete())
  }
}
