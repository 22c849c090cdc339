package bd.nexus.settings

import bd.nexus.VcfFilterTag
import bd.nexus.operations.snv.{VariantFilterOperation, VcfFilterLabelOperation}
import legacy.bd.nexcommon.settings.StepAdapter

/**
 * The steps of SNV processing with their default parameters; each call gives a new step, since
 * restoring settings changes it.
 */
object StepAdapterBuilder {
  val VCF_PREFILTER_STEP = "VCF Pre-filter"
  /** The accepted FILTER labels, joined as by VcfFilterTag.serializeSetWithAddition. */
  val ACCEPTED_FILTER_LABELS = "Accepted Filter Labels"

  val VARIANT_FILTER_STEP = "Variant Filter"
  /** Inclusive range of the third part of the annotation data version. */
  val MIN_DATA_VERSION = "Minimum Data Version"
  val MAX_DATA_VERSION = "Maximum Data Version"
  val MIN_QUALITY = "Minimum Quality"

  def vcfPreFilterStepAdapter: StepAdapter[VcfFilterLabelOperation] =
    step(VCF_PREFILTER_STEP, classOf[VcfFilterLabelOperation], ACCEPTED_FILTER_LABELS -> VcfFilterTag.serialize(VcfFilterTag.PASS))

  def variantFilterStepAdapter: StepAdapter[VariantFilterOperation] =
    step(VARIANT_FILTER_STEP, classOf[VariantFilterOperation],
      MIN_DATA_VERSION -> "0", MAX_DATA_VERSION -> Int.MaxValue.toString, MIN_QUALITY -> "0")

  private def step[T](name: String, operation: Class[T], params: (String, String)*): StepAdapter[T] = {
    val adapter = new StepAdapter[T](name)
    adapter.operation = operation.getSimpleName
    params.foreach { case (k, v) => adapter.params.put(k, v) }
    adapter
  }
}
