/*
 * Adds one INFO field parser for each (id, type) pair to a VCF 4.2 parser. It then feeds in a
 * one-record VCF with two ALT alleles and checks the custom annotations each variant gets. The
 * header declares a field of each type, including A, which has Number=A, so the two variants
 * differ only in A. A field missing from the header makes parsing fail with CompletionException.
 */
package bd.nexus.io.vcf.custom

import java.io.ByteArrayInputStream

import scala.collection.JavaConverters._

import bd.dbentities.io.iae.gson.{IAEExclusionStrategy, IAEPosition}
import bd.nexus.io.vcf.VcfCoreParser
import bd.nexus.operations.snv.VcfFilterLabelOperation
import legacy.bd.util.CompletionException
import org.junit.Assert.{assertEquals, assertTrue, fail}
import org.junit.Test

class InfoFieldParserFactoryTest {
  private val header = Seq(
    "##fileformat=VCFv4.2",
    "##INFO=<ID=S,Number=1,Type=String,Description=\"s\">",
    "##INFO=<ID=C,Number=1,Type=Character,Description=\"c\">",
    "##INFO=<ID=F,Number=1,Type=Float,Description=\"f\">",
    "##INFO=<ID=I,Number=.,Type=Integer,Description=\"i\">",
    "##INFO=<ID=G,Number=0,Type=Flag,Description=\"g\">",
    "##INFO=<ID=A,Number=A,Type=Integer,Description=\"per alt\">",
    "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1")

  /** The custom annotations of the variants of the record, read with a parser per field. */
  private def annotations(fields: Seq[(String, String)], info: String): Seq[String] = {
    val parser = VcfCoreParser.Type.STANDARD_42.newParser(null)
    // Each field uses its id both as the INFO key and as the annotation name.
    for ((id, typeStr) <- fields) parser.addInfoParser(InfoFieldParserFactory.getInfoParser(new InfoFieldParameter(id, id, typeStr)))
    // The record has ALT G,T, so the first position has two variants; the trailing newline ends
    // the record line.
    val vcf = (header :+ s"1\t100\t.\tA\tG,T\t50\t.\t$info\tGT\t1/2").mkString("", "\n", "\n")
    val positions = parser.beginPositions(new ByteArrayInputStream(vcf.getBytes), new VcfFilterLabelOperation(Set()),
      IAEExclusionStrategy.newDefaultExclusionStrategy).asScala.toList
    positions.head.getVariants.asScala.map(_.getCustomAnnotations.asScala.mkString(" ")).toList
  }

  @Test
  def eachFieldTypeIsReadAndWrittenToTheVariants(): Unit = {
    val fields = Seq("S" -> "STRING", "C" -> "CHAR", "F" -> "FLOAT", "I" -> "INTEGER", "G" -> "FLAG", "A" -> "INTEGER")
    assertEquals(Seq("S -> ab C -> x F -> 0.5 I -> [1, 2] G -> true A -> 3", "S -> ab C -> x F -> 0.5 I -> [1, 2] G -> true A -> 4"),
      annotations(fields, "S=ab;C=xy;F=0.5;I=1,2;G;A=3,4"))
    // an absent flag is false; values that do not parse are left out
    assertEquals(Seq("G -> false", "G -> false"), annotations(Seq("F" -> "FLOAT", "G" -> "FLAG"), "F=abc"))
  }

  @Test
  def aFieldMissingFromTheHeaderIsRefused(): Unit = {
    try {
      // "." is an empty INFO column; the failure comes only from Z not being declared in the
      // header.
      annotations(Seq("Z" -> "STRING"), ".")
      fail()
    } catch {
      case e: CompletionException => assertTrue(e.getMessage, e.getMessage.contains("expected Info Field: Z"))
    }
  }
}
