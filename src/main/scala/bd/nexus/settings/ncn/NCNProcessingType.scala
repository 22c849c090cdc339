/*
 * Holds a named processing type with its parameters and ordered steps, renders it as indented
 * text, and pulls zygosity thresholds out of steps named "Analysis". The companion object supplies
 * the labels and match names both uses rely on.
 */
package bd.nexus.settings.ncn

case class NCNProcessingType(name: String, params: Seq[NCNParam], steps: Seq[NCNProcessingStep]) {

  import NCNProcessingType._

  @Override
  override def toString(): String = {
    // Output is the header line, then the type's parameters at two tabs, then each step at one tab
    // followed by its operation parameters; stepParams are never printed.
    val strBuilder = new StringBuilder()
    strBuilder.append(PROCESSING_TYPE)
    strBuilder.append(": ")
    strBuilder.append(name)
    strBuilder.append(paramsToString(params))

    steps.foreach(step => {
      strBuilder.append(NEWLINE)
      strBuilder.append(TAB)
      strBuilder.append(step.name)
      if (step.operation.isDefined) {
        strBuilder.append(": ")
        strBuilder.append(step.operation.get)
      }

      strBuilder.append(paramsToString(step.operationParams))
    })

    strBuilder.toString
  }

  /**
   * Each parameter starts with its own newline, so an empty sequence adds nothing.
   */
  private def paramsToString(params: Seq[NCNParam]): String = {
    val strBuilder = new StringBuilder()
    params.foreach(param => {
      strBuilder.append(NEWLINE)
      strBuilder.append(TAB)
      strBuilder.append(TAB)
      strBuilder.append(param.name)
      strBuilder.append(" = ")
      strBuilder.append(param.value)
    })

    strBuilder.toString
  }

  /**
    * Gets the zygosity thresholds from the processing parameters if the thresholds are present.
    *
    * @return Map of zygosity thresholds if present, otherwise an empty Map
    */
  def getZygosityThresholds(): Map[String, String] = {
    // Names match case-insensitively; with repeated Analysis steps or parameters, the last one
    // seen wins.
    val result = scala.collection.mutable.Map[String, String]()

    steps.foreach(step => {
      if (ANALYSIS_STEP.equalsIgnoreCase(step.name)) {
        step.operationParams.foreach(ncnParam => {
          if (HOMOZYGOUS_THRESHOLD.equalsIgnoreCase(ncnParam.name)) {
            result("Homozygous High") = ncnParam.value
            // Low is the complement of High, e.g. 0.8 gives 0.19999999999999996 from double
            // arithmetic; a non-numeric value throws NumberFormatException.
            result("Homozygous Low") = (1 - ncnParam.value.toDouble).toString
          } else if (IMBALANCE_THRESHOLD.equalsIgnoreCase(ncnParam.name)) {
            result("Imbalance") = ncnParam.value
          }
        })
      }
    })

    result.toMap
  }

}

case class NCNParam(name: String, value: String)

case class NCNProcessingStep(name: String, stepParams: Seq[NCNParam], operation: Option[String], operationParams: Seq[NCNParam])

object NCNProcessingType {

  val PROCESSING_TYPE = "Processing Type"
  val NEWLINE = "\n"
  val TAB = "\t"
  private val ANALYSIS_STEP = "Analysis"
  private val HOMOZYGOUS_THRESHOLD = "Homozygous Value Threshold"
  private val IMBALANCE_THRESHOLD = "Heterozygous Imbalance Threshold"

}
