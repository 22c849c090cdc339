package bd.nexus

import scala.collection.JavaConverters._

import bd.collections.genome.{GenomeData, GenomeDataBuilder}
import bd.collections.tbl.Tuple
import legacy.bd.cgh.model.{OrganismInfo, ValuedRegionList, ValuedRegionLists}

/**
 * Converts between genome tables and valued region lists.
 */
object TblValuedRegionConverter {
  /** Rows of chromosomes the organism does not know are left out. */
  def toValuedRegionListIgnoreUnknownChromosomes[T](organism: OrganismInfo, data: GenomeData,
                                                    converter: RowConverter[T]): ValuedRegionList[T] = {
    val builder = ValuedRegionLists.create[T](organism)
    for ((chrom, tbl) <- data.chroms; index = organism.getChromosomeIndex(chrom) if index >= 0; row <- tbl.rows)
      builder.add(converter.convert(organism, index, row))
    builder.extract()
  }

  /** Rows (start, end, value) with the value stored as a float. */
  def fromDoubleAsFloat(regions: ValuedRegionList[java.lang.Double]): GenomeData = {
    val builder = GenomeDataBuilder.floatValuesBuilder()
    for (vr <- regions.asScala)
      builder.add(vr.getRegion.chromName, Tuple(vr.start.toInt, vr.end.toInt, vr.getValue.floatValue))
    builder.extract()
  }
}
