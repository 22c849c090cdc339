package bd.collections.tbl

/**
 * An in-memory table: a header and its rows.
 */
class Tbl(val header: Header, val rows: IndexedSeq[Tuple]) {
  def length: Int = rows.length
  def value(row: Int, col: Int): Any = rows(row)(col)
}

object Tbl {
  def createFromCols(header: Header, cols: IndexedSeq[IndexedSeq[Any]]): Tbl =
    new Tbl(header, cols.head.indices.map(r => Tuple(cols.map(_(r)): _*)))
}

class TblBuilder(header: Header) {
  private val rows = Vector.newBuilder[Tuple]
  def add(row: Tuple): Unit = rows += row
  def extract(): Tbl = new Tbl(header, rows.result())
}

/** A table read one row at a time. */
class TblIterator(val header: Header, val iter: Iterator[Tuple]) {
  def flatMapTable(newHeader: Header, f: Tuple => Option[Tuple]): TblIterator =
    new TblIterator(newHeader, iter.flatMap(row => f(row)))
}
