/*
 * Groups table rows by chromosome into a GenomeData. Each add finds or creates a TblBuilder for
 * the chromosome, and extract turns every builder into a Tbl under one shared header.
 */
package bd.collections.genome

import scala.collection.immutable.ListMap
import scala.collection.mutable

import bd.collections.primitive.{FloatFormat, IntFormat, StringFormat}
import bd.collections.tbl.{Header, TblBuilder, Tuple}

/**
 * Collects rows per chromosome; chromosomes keep the order in which they were first added.
 */
class GenomeDataBuilder(header: Header) {
  private val chroms = mutable.LinkedHashMap[String, TblBuilder]()

  /**
   * A chromosome's builder is created on its first row, so a chromosome only appears once it has a
   * row.
   */
  def add(chrom: String, row: Tuple): Unit = chroms.getOrElseUpdate(chrom, new TblBuilder(header)).add(row)

  /**
   * Copying into a ListMap keeps the order in which chromosomes were first added.
   */
  def extract(): GenomeData = new GenomeData(header, ListMap(chroms.mapValues(_.extract()).toSeq: _*))
}

object GenomeDataBuilder {
  def singlePositionHeader(): Header = Header(("position", new IntFormat))
  def standardPositionHeader(): Header = Header(("start", new IntFormat), ("end", new IntFormat))
  def floatValuesBuilder(): GenomeDataBuilder = new GenomeDataBuilder(standardPositionHeader() :+ ("value", new FloatFormat))
  def stringValuesBuilder(): GenomeDataBuilder = new GenomeDataBuilder(standardPositionHeader() :+ ("value", new StringFormat))
}
