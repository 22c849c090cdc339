/*
 * Writes a four-column table of string, float, int and boolean cells to a temp file with
 * StructuredIO. It reads the table back and checks the names, the format classes and every cell.
 */
package bd.dbentities.big

import java.io.File

import bd.collections.primitive.{BooleanFormat, FloatFormat, IntFormat, StringFormat}
import bd.collections.tbl.{Header, Tbl}
import org.junit.Assert._
import org.junit.Test

class StructuredIOTest {
  @Test def writtenTableReadsBackWithHeaderAndValues(): Unit = {
    val header = Header.create(Seq(("Probe", new StringFormat), ("s1", new FloatFormat), ("n", new IntFormat), ("ok", new BooleanFormat)))
    // Values are given column by column, and the second float is NaN.
    val cols = IndexedSeq[IndexedSeq[Any]](IndexedSeq("p_A", "p_B"), IndexedSeq(1.5f, Float.NaN), IndexedSeq(3, -4), IndexedSeq(true, false))
    val file = File.createTempFile("tbl", ".str")
    file.deleteOnExit()
    StructuredIO.write(file, Tbl.createFromCols(header, cols))
    val back = StructuredIO.read(file)
    assertEquals(header.names, back.header.names)
    assertEquals(header.formats.map(_.getClass), back.header.formats.map(_.getClass))
    assertEquals(2, back.length)
    // cols is indexed column first and back.value row first. The NaN cell passes because the boxed
    // Float's equals treats NaN as equal to itself.
    for (r <- 0 until 2; c <- 0 until 4) assertEquals(cols(c)(r), back.value(r, c))
  }
}
