package bd.collections.genome

import scala.collection.JavaConverters._
import scala.collection.immutable.ListMap

import bd.collections.tbl.{Header, Tbl}

/**
 * A genome-wide table: one table per chromosome name, all with the same header. Rows hold the
 * region start and end followed by the values.
 */
class GenomeData(val header: Header, val chroms: Map[String, Tbl]) {
  /** Number of rows over all chromosomes. */
  def size: Int = chroms.values.map(_.length).sum
}

object GenomeData {
  def empty(): GenomeData = new GenomeData(Header(), ListMap.empty)
  def create(header: Header, chroms: java.util.Map[String, Tbl]): GenomeData =
    new GenomeData(header, ListMap(chroms.asScala.toSeq: _*))
}
