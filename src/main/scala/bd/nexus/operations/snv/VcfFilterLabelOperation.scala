package bd.nexus.operations.snv

import scala.collection.JavaConverters._

import bd.dbentities.io.iae.gson.IAEPosition
import bd.nexus.VcfFilterTag
import htsjdk.variant.variantcontext.VariantContext

/**
 * Keeps the records whose FILTER labels are all accepted; a record without labels (".") is kept.
 * PASS is a label like any other, so it must be accepted for passing records to be kept.
 */
class VcfFilterLabelOperation(val acceptedLabels: Set[String]) {

  // htsjdk reads PASS as no filters, with filters applied.
  def acceptFilterLabel(vc: VariantContext): Boolean =
    accept(if (vc.filtersWereApplied && !vc.isFiltered) Seq(VcfFilterTag.serialize(VcfFilterTag.PASS)) else vc.getFilters.asScala)

  def acceptFilterLabel(position: IAEPosition): Boolean =
    accept(Option(position.getFilters).map(_.asScala).getOrElse(Nil))

  private def accept(labels: Iterable[String]): Boolean = labels.forall(acceptedLabels.contains)
}
