/*
 * Converts table rows of genome data into a list of ValuedRegion and back again. It uses an
 * organism made from a two-chromosome cytoband file and a RowConverter that reads start, end and
 * value from columns 0 to 2. A row on a chromosome the organism lacks is dropped. The test checks
 * the chromosome indices and the float values after the round trip.
 */
package bd.nexus

import java.io.File
import java.nio.file.Files

import bd.collections.genome.GenomeDataBuilder
import bd.collections.tbl.{Header, Tuple}
import bd.domainentities.core.SimpleOrganismInfo
import legacy.bd.cgh.{ValuedRegion, ValuedRegions}
import legacy.bd.cgh.model.{ChromosomeInfo, OrganismInfo}
import org.junit.Assert._
import org.junit.Test

class TblValuedRegionConverterTest {
  /**
   * The cytoband file knows only chr1 and chr2, so the chrUn row is the one that must be ignored;
   * the file is deleted when the JVM exits.
   */
  private def organism(): OrganismInfo = {
    val cytoband = File.createTempFile("cytoband", ".txt")
    cytoband.deleteOnExit()
    Files.write(cytoband.toPath, "chr1\t0\t5000\tp11\tgneg\nchr2\t0\t4000\tp11\tgneg\n".getBytes)
    new SimpleOrganismInfo("Human", "hg19", ChromosomeInfo.loadChromosomeInfo(cytoband))
  }

  private val doubleConverter = new RowConverter[java.lang.Double] {
    // Columns 0, 1 and 2 of a row become start, end and a boxed Double value on the given
    // chromosome index.
    def convert(org: OrganismInfo, chrom: Int, row: Tuple): ValuedRegion[java.lang.Double] =
      ValuedRegions.create(org, chrom, row.d(0), row.d(1), java.lang.Double.valueOf(row.d(2)))
    def convert(region: ValuedRegion[java.lang.Double]): Tuple = null
    def header(): Header = null
    def valueHeader(): Header = null
  }

  @Test def tableRowsOfKnownChromosomesBecomeRegionsAndGoBack(): Unit = {
    val org = organism()
    val b = GenomeDataBuilder.floatValuesBuilder()
    b.add("chr2", Tuple(10, 20, 0.5))
    b.add("chrUn", Tuple(1, 2, 9.0))
    b.add("chr1", Tuple(30, 40, -1.0))
    val list = TblValuedRegionConverter.toValuedRegionListIgnoreUnknownChromosomes(org, b.extract(), doubleConverter)
    assertEquals(2, list.size())
    // Regions keep the order in which they were added, chr2 first; in the cytoband order chr1 is
    // index 0 and chr2 is index 1.
    assertEquals(1, list.get(0).chromosome())
    assertEquals(0, list.get(1).chromosome())

    val back = TblValuedRegionConverter.fromDoubleAsFloat(list)
    // The converted-back table keeps the same chromosome order as the region list, chr2 then chr1.
    assertEquals(Seq("chr2", "chr1"), back.chroms.keys.toSeq)
    val chr1 = back.chroms("chr1")
    // Row 0 of chr1 holds start 30, end 40 and the value -1.0 narrowed to a float.
    assertEquals((30, 40, -1.0f), (chr1.value(0, 0), chr1.value(0, 1), chr1.value(0, 2)))
  }
}
