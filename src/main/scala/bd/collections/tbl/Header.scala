/*
 * Holds a table's ordered columns; index i of names and of formats describes column i.
 */
package bd.collections.tbl

import bd.collections.primitive.TypeFormat

/**
 * Column names and types of a table.
 */
class Header(val columns: IndexedSeq[(String, TypeFormat)]) {
  def names: IndexedSeq[String] = columns.map(_._1)
  def formats: IndexedSeq[TypeFormat] = columns.map(_._2)
  def :+(column: (String, TypeFormat)): Header = new Header(columns :+ column)
}

object Header {
  def apply(columns: (String, TypeFormat)*): Header = new Header(columns.toIndexedSeq)
  def create(columns: Seq[(String, Any)]): Header =
    // Each format is cast to TypeFormat, so a value of any other type throws ClassCastException
    // here.
    new Header(columns.map { case (name, format) => (name, format.asInstanceOf[TypeFormat]) }.toIndexedSeq)
}
