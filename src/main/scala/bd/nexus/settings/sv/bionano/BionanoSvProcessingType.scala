/*
 * Defines the "OGM VCF" processing type, which the base class builds from the companion's name and
 * empty adapter array, and whose getProcess yields a new OgmSvProcess per call.
 */
package bd.nexus.settings.sv.bionano

import legacy.bd.nexcommon.settings.AbstractProcessingType
import legacy.bd.nexcommon.settings.StepAdapter
import bd.nexus.process.ogm.OgmSvProcess
import bd.nexus.SNVProcessingType

class BionanoSvProcessingType extends AbstractProcessingType(
  BionanoSvProcessingType.NAME,
  BionanoSvProcessingType.createAdapters) with SNVProcessingType {
  
  def getProcess: OgmSvProcess = new OgmSvProcess
}

object BionanoSvProcessingType {
  
  // No step adapters are registered for this processing type.
  def createAdapters(): Array[StepAdapter[_]] = Array.empty[StepAdapter[_]]
  
  /**
   * The base class receives this name during construction.
   */
  val NAME = "OGM VCF"
}
