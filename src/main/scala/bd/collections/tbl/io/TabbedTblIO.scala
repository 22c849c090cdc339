package bd.collections.tbl.io

import java.io.BufferedReader

import bd.collections.primitive.StringFormat
import bd.collections.tbl.{Header, TblIterator, Tuple}

/**
 * Reads tab-separated tables, one row per line.
 */
object TabbedTblIO {
  /** Rows parsed with the formats of the given header; the reader is past any header lines. */
  def read(header: Header, in: BufferedReader): TblIterator = {
    val formats = header.formats
    val rows = Iterator.continually(in.readLine()).takeWhile(_ != null).map { line =>
      Tuple(line.split("\t", -1).zip(formats).map { case (text, format) => format.parse(text) }: _*)
    }
    new TblIterator(header, rows)
  }

  /** The first line names the columns; all values are read as strings. */
  def read(in: BufferedReader): TblIterator =
    read(Header(in.readLine().split("\t", -1).map(name => (name, new StringFormat)): _*), in)
}
