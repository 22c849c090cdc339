package bd.nexus.io

import java.io.BufferedReader

import bd.collections.genome.ChromRegion
import bd.collections.primitive.FloatFormat
import bd.collections.tbl.{TblIterator, Tuple}
import bd.collections.tbl.io.TabbedTblIO
import bd.common.util.Counter
import legacy.bd.cgh.model.OrganismInfo

/**
  * A parser for normalized NimbleGen data files.
  */
object NimbleGenNormalized extends DataFileParser {
  /**
    * Read an aCGH nimblegen data file and return
    * an iterator in the representative format.
    *
    * @param in the input stream reader.
    * @return the typed iterator.
    */
  override def read(in: BufferedReader): TblIterator = TabbedTblIO.read(in)

  /**
    * Return a standard location dataset tbl iterator for the given file data.
    *
    * @param organism the organism
    * @param iter     the iterator
    * @param keep a function that given a tuple returns true if the probe is to be used,
    *             false otherwise.
    * @return the tbl iterator and a counter of the results.
    */
  override def toStandard(organism: OrganismInfo, iter: TblIterator, keep: Tuple => Boolean): (TblIterator, Counter) = {

    // indexOf returns -1 for a name missing from the header. These three columns must exist in the
    // file.
    val logRatioCol = iter.header.names.indexOf("RATIO_CORRECTED")
    val chrCol = iter.header.names.indexOf("CHROMOSOME")
    val positionCol = iter.header.names.indexOf("CHR_POSITION")

    // The value column comes fourth, matching the Tuple order below.
    val header = locationHeader() :+ ("value", new FloatFormat)

    val result = iter.flatMapTable(header, row => {
      for{
        // A probe covers a single position, so start and end are equal.
        r <- Some(new ChromRegion(standardize(row.s(chrCol)), row.i(positionCol), row.i(positionCol)))
        value = row.f(logRatioCol)
        // Rows rejected by keep yield None and are dropped.
        if keep(row)
      } yield Tuple(r.chrom, r.start, r.end, value)
    })

    (result, new Counter(0))
  }

  // replaces a "chr0" prefix with "chr"
  private def standardize(chrom: String): String = if (chrom.startsWith("chr0")) "chr"+chrom.substring(4) else chrom
}
