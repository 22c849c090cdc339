/*
 * Tests the two ways TabbedTblIO reads tab-separated text. With a typed header, every line is data
 * and each cell is parsed by its column format. Untyped, the first line names the columns and
 * cells convert only when read. The last test covers flatMapTable.
 */
package bd.collections.tbl

import java.io.{BufferedReader, StringReader}

import bd.collections.primitive.{BooleanFormat, FloatFormat, IntFormat, StringFormat}
import bd.collections.tbl.io.TabbedTblIO
import org.junit.Assert._
import org.junit.Test

class TabbedTblIOTest {
  private def reader(text: String) = new BufferedReader(new StringReader(text))

  @Test def readsRowsWithTheHeaderFormats(): Unit = {
    val header = Header(("name", new StringFormat), ("pos", new IntFormat), ("ratio", new FloatFormat), ("flag", new BooleanFormat))
    val rows = TabbedTblIO.read(header, reader("a\t10\t0.5\t1\nb\t20\t-1.5\tfalse\n")).iter.toList
    assertEquals(2, rows.size)
    assertEquals(10, rows.head(1))
    assertEquals(-1.5f, rows(1)(2))
    // The boolean format reads 1 as true and false as false.
    assertEquals(true, rows.head(3))
    assertEquals(false, rows(1)(3))
  }

  @Test def untypedTableTakesNamesFromFirstLineAndConvertsOnAccess(): Unit = {
    val it = TabbedTblIO.read(reader("CHROMOSOME\tCHR_POSITION\tRATIO\nchr01\t100\t0.25\n"))
    assertEquals(Seq("CHROMOSOME", "CHR_POSITION", "RATIO"), it.header.names)
    val row = it.iter.toList.head
    assertEquals("chr01", row.s(0))
    // s, f and i convert the raw cell text on access. A zero tolerance holds because 0.25 is exact
    // as a float.
    assertEquals(0.25f, row.f(2), 0f)
    assertEquals(100, row.i(1))
  }

  @Test def flatMapTableDropsRowsMappedToNone(): Unit = {
    val it = TabbedTblIO.read(reader("v\n1\n2\n3\n"))
    // Values 1 and 3 are odd and kept, while 2 maps to None and is dropped.
    val odd = it.flatMapTable(it.header, row => if (row.i(0) % 2 == 1) Some(Tuple(row.i(0), "x")) else None)
    assertEquals(List(1, 3), odd.iter.map(_.i(0)).toList)
  }
}
