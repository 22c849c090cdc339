/*
 * Reads two array file formats from in-memory text, Agilent Feature Extraction and NimbleGen
 * normalized. Each is converted to a standard table of chromosome, start, end and value for an
 * organism that has only chr1. rows turns a TblIterator into lists of cell values so whole rows
 * can be compared at once.
 */
package bd.nexus.io

import java.io.{BufferedReader, File, StringReader}
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

import bd.collections.primitive.{FloatFormat, IntFormat}
import bd.collections.tbl.TblIterator
import bd.dbentities.io.UserInputException
import bd.domainentities.core.SimpleOrganismInfo
import legacy.bd.cgh.model.ChromosomeInfo

class TableParsersTest {
  private val organism = {
    val cytoband = File.createTempFile("cytoband", ".txt")
    Files.write(cytoband.toPath, "chr1\t0\t100000\tp1\tgneg\n".getBytes)
    new SimpleOrganismInfo("Human", "hgT", ChromosomeInfo.loadChromosomeInfo(cytoband))
  }

  /**
   * Joins the lines with newlines into one reader; there is no trailing newline.
   */
  private def reader(lines: String*) = new BufferedReader(new StringReader(lines.mkString("\n")))

  private def rows(iter: TblIterator) = iter.iter.map(t => (0 until t.length).map(t(_)).toList).toList

  @Test def agilentFeatureExtractionFile(): Unit = {
    val fe = AgilentFE.read(reader("FEPARAMS\tx", "TYPE\ttext\ttext\ttext\tinteger\tfloat",
      "FEATURES\tFeatureNum\tProbeName\tSystematicName\tControlType\tLogRatio",
      "DATA\t1\tA_1\tchr1:1000-1060\t0\t0.301", "DATA\t2\tA_2\tchr9:1-60\t0\t0.1", "DATA\t3\tA_3\tchr1:2000-2060\t0\t-0.602"))
    // The integer and float entries of the TYPE line set the formats of the last two columns,
    // ControlType and LogRatio.
    assertEquals(List(classOf[IntFormat], classOf[FloatFormat]), fe.header.formats.takeRight(2).map(_.getClass))
    // Even with a filter that accepts every row, the chr9 probe drops out, since the organism
    // knows only chr1.
    val (standard, _) = AgilentFE.toStandard(organism, fe, false, _ => true, Map.empty, None, None)
    val result = rows(standard)
    assertEquals(List(List("chr1", 1000, 1060), List("chr1", 2000, 2060)), result.map(_.take(3)))
    // The expected values match dividing the log10 ratios by log10(2): 0.301 gives 1.0 and -0.602
    // gives -2.0.
    assertEquals(1.0, result.head(3).asInstanceOf[Number].doubleValue, 1e-3)
    assertEquals(-2.0, result(1)(3).asInstanceOf[Number].doubleValue, 1e-3)
    // Text with a TYPE line but no FEATURES line is refused with UserInputException.
    assertThrows(classOf[UserInputException], () => AgilentFE.read(reader("TYPE\ttext", "DATA\t1")))
  }

  @Test def nimbleGenNormalizedFile(): Unit = {
    // The chromosome written as chr01 comes out as chr1, and each single position becomes a region
    // that starts and ends at that position.
    val file = NimbleGenNormalized.read(reader("CHROMOSOME\tCHR_POSITION\tRATIO_CORRECTED", "chr01\t500\t0.5", "chr01\t900\t-0.25"))
    // The filter drops the row whose second column is "900", so only the row at 500 is left.
    val (standard, _) = NimbleGenNormalized.toStandard(organism, file, _.s(1) != "900")
    assertEquals(Seq("chromosome", "start", "end", "value"), standard.header.names)
    assertEquals(List(List("chr1", 500, 500, 0.5f)), rows(standard))
  }
}
