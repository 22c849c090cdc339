/*
 * Checks that GenomeDataBuilder groups rows by chromosome with a start, end, value header, and
 * that ChromRegion.parse accepts only chrom:start-end text.
 */
package bd.collections.genome

import bd.collections.tbl.Tuple
import org.junit.Assert._
import org.junit.Test

class GenomeDataBuilderTest {
  // rows packed as the Java callers do: ((start, end), value)
  private def row(start: Int, end: Int, value: Any) =
    Tuple.compound(Tuple.compound(Tuple.singleton(start), Tuple.singleton(end)), Tuple.singleton(value))

  /**
   * chr2 is added first, so it leads the keys even though chr1 would sort before it. Its second
   * row is the one added last, (7, 8, 0.25).
   */
  @Test def rowsAreGroupedPerChromosomeInFirstAddedOrder(): Unit = {
    val b = GenomeDataBuilder.floatValuesBuilder()
    b.add("chr2", row(5, 6, 0.5))
    b.add("chr1", row(1, 2, -1.0))
    b.add("chr2", row(7, 8, 0.25))
    val gd = b.extract()
    assertEquals(Seq("chr2", "chr1"), gd.chroms.keys.toSeq)
    assertEquals(3, gd.size)
    assertEquals(Seq("start", "end", "value"), gd.header.names)
    val chr2 = gd.chroms("chr2")
    assertEquals(2, chr2.length)
    // value(1, 0) reads row 1, column 0, which is the start 7 of chr2's second row.
    assertEquals(7, chr2.value(1, 0))
    assertEquals(0.25, chr2.rows(1).d(2), 0.0)
  }

  @Test def chromRegionParsesNamedRegionsOnly(): Unit = {
    val r = ChromRegion.parse("chr1:1000-1060").get
    assertEquals(("chr1", 1000, 1060), (r.chrom, r.start, r.end))
    // Text without a colon and a range gives None rather than throwing.
    assertEquals(None, ChromRegion.parse("ETG1_chr1"))
  }
}
