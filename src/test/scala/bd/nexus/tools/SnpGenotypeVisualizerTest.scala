package bd.nexus.tools

import java.io.{DataInputStream, DataOutputStream, File, FileInputStream, FileOutputStream}

import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Assume.{assumeFalse, assumeTrue}
import org.junit.Test

class SnpGenotypeVisualizerTest {
  private val alleles = new File("/home/user/tmp/alleles.dat")
  private val est = new File("/home/user/tmp/scala.est")

  /** The paths are fixed in SnpGenotypeVisualizer: the test puts its input there, unless something is there already. */
  @Test def eachRowGetsAThreeClusterFit(): Unit = {
    assumeFalse("input or output already in place", alleles.exists || est.exists)
    assumeTrue("cannot write under /home/user", alleles.getParentFile.isDirectory || alleles.getParentFile.mkdirs())
    try {
      // the allele values layout of CelReferenceCreatorCore: samples, rows, then an (a, b) pair per sample
      val out = new DataOutputStream(new FileOutputStream(alleles))
      out.writeInt(9)
      out.writeInt(2)
      for (_ <- 0 until 2; ab <- Seq((1000f, 100f), (550f, 550f), (100f, 1000f)).flatMap(Seq.fill(3)(_))) {
        out.writeFloat(ab._1)
        out.writeFloat(ab._2)
      }
      out.close()
      SnpGenotypeVisualizer.main(Array())
      val in = new DataInputStream(new FileInputStream(est))
      try {
        assertEquals((9, 2), (in.readInt, in.readInt))
        for (_ <- 0 until 2) {
          assertEquals((3, 6), (in.readInt, in.readInt))
          val meanVars = Seq.fill(6)(in.readDouble)
          assertTrue(meanVars.toString, meanVars(0) < meanVars(2) && meanVars(2) < meanVars(4))
        }
      } finally in.close()
    } finally Seq(alleles, est).foreach(_.delete())
  }
}
