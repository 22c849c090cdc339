package bd.nexus.io

import bd.collections.primitive.{IntFormat, StringFormat}
import bd.collections.tbl.Header

/**
  * A helper trait for producing a common location header
  * and values.
  */
trait LocationHeader {

  /**
   * These are the default column names used by the standard dataset.
   */
  def locationHeader(): Header = locationHeader("chromosome", "start", "end")

  /**
    * Returns a location header with the given column names.
    * @param chromosomeHeader the name of the chromosome header.
    * @param startHeader the name of the start header.
    * @param endHeader the name of the end header.
    * @return the header.
    */
  def locationHeader(chromosomeHeader: String, startHeader: String, endHeader: String): Header = {
    // Column order is fixed as chromosome (string), start (int), end (int). Tuples built against
    // this header must supply values in that order.
    Header(
      (chromosomeHeader, new StringFormat),
      (startHeader, new IntFormat),
      (endHeader, new IntFormat)
    )
  }

}
