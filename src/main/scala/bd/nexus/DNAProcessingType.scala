package bd.nexus

import scala.collection.JavaConverters._

import bd.nexus.settings.ncn.{NCNParam, NCNProcessingStep, NCNProcessingType}
import legacy.bd.nexcommon.settings.AbstractProcessingType

/**
 * DNA processing settings of a platform. The systematic corrections are the correction choices the
 * platform offers; the file settings name names the file processing settings paired with these.
 */
class DNAProcessingType(name: String, val systematicCorrections: List[String]) extends AbstractProcessingType(name) {
  def this(name: String) = this(name, Nil)

  private var fileSettingsName: Option[String] = None

  def getFileSettingsName: Option[String] = fileSettingsName

  def setFileSettingsName(settingsName: String): Unit = fileSettingsName = Option(settingsName)

  /** The zygosity thresholds of the Analysis step, read as from NCN settings; empty when it has none. */
  def getZygosityThresholds: java.util.Map[String, String] = {
    def ncnParams(m: java.util.Map[String, String]) = m.asScala.toSeq.map { case (k, v) => NCNParam(k, v) }
    val ncnSteps = steps.asScala.map(s => NCNProcessingStep(s.name, ncnParams(s.commonParams), Option(s.operation), ncnParams(s.params)))
    NCNProcessingType(getName, ncnParams(params), ncnSteps).getZygosityThresholds().asJava
  }
}
