/*
 * Builds the SNV filter operations from the string parameters of the steps named in
 * StepAdapterBuilder.
 */
package bd.nexus.settings

import scala.collection.JavaConverters._

import bd.domainentities.core.Sample
import bd.nexus.{SNVProcessingType, VcfFilterTag}
import bd.nexus.operations.snv.{VariantFilterOperation, VcfFilterLabelOperation}
import bd.nexus.settings.StepAdapterBuilder._
import legacy.bd.nexcommon.settings.{AbstractProcessingType, StepAdapter}

/**
 * SNV processing settings: the steps of StepAdapterBuilder, from whose parameters the filter
 * operations are made.
 */
abstract class AbstractSNVProcessingType(name: String, adapters: Array[StepAdapter[_]])
    extends AbstractProcessingType(name, adapters) with SNVProcessingType {

  def getProcess(sample: Sample): AbstractSNVProcess

  /**
   * Known tags are serialized back to label text and joined with the free-text labels into one
   * accepted set. With the default of PASS alone, only passing records and records without labels
   * are kept.
   */
  def getVcfPrefilterOpParams(): VcfFilterLabelOperation = {
    val labels = VcfFilterTag.deserializeSet(stepParam(VCF_PREFILTER_STEP, ACCEPTED_FILTER_LABELS))
    new VcfFilterLabelOperation(labels.getAcceptedTags.asScala.map(VcfFilterTag.serialize).toSet ++ labels.getRemainingTags.asScala)
  }

  /**
   * Each parameter is parsed from text, so a non-numeric value throws. The defaults 0,
   * Int.MaxValue and 0 accept every version and every quality of at least zero.
   */
  def getFilterOpParams(): VariantFilterOperation = new VariantFilterOperation(
    stepParam(VARIANT_FILTER_STEP, MIN_DATA_VERSION).toInt,
    stepParam(VARIANT_FILTER_STEP, MAX_DATA_VERSION).toInt,
    stepParam(VARIANT_FILTER_STEP, MIN_QUALITY).toDouble)

  /**
   * get throws when no step has this name. A missing parameter gives null, which then fails in the
   * parsing above.
   */
  private def stepParam(step: String, param: String): String =
    steps.asScala.find(_.name == step).get.params.get(param)
}
