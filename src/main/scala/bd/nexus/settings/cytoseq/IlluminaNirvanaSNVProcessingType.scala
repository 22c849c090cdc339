/*
 * Gives a processing type for IAE/Nirvana JSON variant files and the process that filters their
 * positions into a temporary file. The type carries two step adapters, a VCF prefilter and a
 * variant filter, and getProcess builds a process from their current operation settings. The
 * process streams positions from the sample's source file, records the file's Nirvana header on
 * the sample and checks its version. It then writes each position that passes both filters. Any
 * failure during reading or filtering becomes a CompletionException naming the last position read.
 */
package bd.nexus.settings.cytoseq

import java.nio.file.Path
import java.util.logging.{Level, Logger}

import scala.collection.JavaConversions.{iterableAsScalaIterable, collectionAsScalaIterable}

import bd.dbentities.io.iae.gson._
import bd.domainentities.core.{NirvanaHeader, Sample}
import bd.nexus.operations.snv._
import bd.nexus.platform.PlatformURIMapper
import bd.nexus.settings.StepAdapterBuilder.{variantFilterStepAdapter, vcfPreFilterStepAdapter}
import bd.nexus.settings.{AbstractSNVProcess, AbstractSNVProcessingType}
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.nexcommon.settings.StepAdapter
import legacy.bd.util.CompletionException

object IlluminaNirvanaSNVProcessingType{
  val NAME = "NirvanaJSON"
  val OLD_NAME = "CytoSeqSNVProcessing"
  val GZ_FILE_EXT = ".json.gz"
  
  val GZ_VCF_FILE_EXT = ".vcf.json.gz"
  
  /**
   * Builds a new array on each call, with the VCF prefilter adapter first and the variant filter
   * adapter second.
   */
  def createAdapters() : Array[StepAdapter[_]] = Array[StepAdapter[_]](
      vcfPreFilterStepAdapter,
      variantFilterStepAdapter)
      
}

class IlluminaNirvanaSNVProcessingType
    extends AbstractSNVProcessingType(IlluminaNirvanaSNVProcessingType.NAME, IlluminaNirvanaSNVProcessingType.createAdapters()) {
  
  setId("Example Nirvana SNV")
  
  override def getProcess(sample: Sample): IlluminaNirvanaSNVProcess = {
    val filterOp: VariantFilterOperation = getFilterOpParams()
    val prefilterOp: VcfFilterLabelOperation = getVcfPrefilterOpParams()
    new IlluminaNirvanaSNVProcess(prefilterOp, filterOp)
  }
}

class IlluminaNirvanaSNVProcess(
  val prefilterOp: VcfFilterLabelOperation,
  filterOperation: VariantFilterOperation)
    extends AbstractSNVProcess {

  private val logger: Logger = Logger.getLogger(this.getClass.getPackage.getName)

  /**
   * Needs ngsDataProvider to be set before it is called.
   */
  override def run(sample: Sample, organism: OrganismInfo, seqVarTempFile: Path): Unit = {
    logger.log(Level.INFO, "Process IAE/Nirvana JSON file")

    val srcFileDbURI = sample.dnaData.seqvarData.getSrcFileURI
    val srcFileClientURI = PlatformURIMapper.clientUri(srcFileDbURI)
    val exclusionStrategy = IAEExclusionStrategy.newDefaultExclusionStrategy
    val parser = new IAEParser
    val writer = new IAEWriter
    
    if(ngsDataProvider.isEmpty) throw new IllegalStateException("ngsDataProvider must be specified to read JSON")

    // The stream is opened outside the try, so an error while opening it reaches the caller
    // without the position suffix.
    val jsonStream = ngsDataProvider.get.createInputStream(srcFileClientURI);
    // last position read, reported in the error message if processing fails
    var previousPosition: Option[IAEPosition] = None
    try {
      val positions = parser.beginPositions(jsonStream, exclusionStrategy)
      val header = parser.getHeader
      
      val nirvanaHeader = new NirvanaHeader(header.getAnnotator, header.getDataVersion, header.getDataSources)
      // The header must be saved before checkVersion, which reads it back from the sample, not
      // from the local value.
      sample.dnaData.seqvarData.saveNirvanaHeader(nirvanaHeader)
      
      val verErrOpt = filterOperation.checkVersion(sample.dnaData.seqvarData.getNirvanaHeader())
      if(verErrOpt.isDefined){
		  // This exception is caught below and rethrown with the position suffix appended to its
		  // message.
		  throw new CompletionException(verErrOpt.get)
      }

      writer.beginPositions(seqVarTempFile, exclusionStrategy);
      val helper = new AbstractSNVProcess.PositionTransformer(organism, filterOperation)
      
      positions.toIterable.foreach {
        position =>
          {
        	val isFilterOk = prefilterOp.acceptFilterLabel(position)
            // The && short-circuits, so a position rejected by its filter label is never passed to
            // processPosition or written.
            if (isFilterOk && helper.processPosition(position))
              writer.writePosition(position)
            // Updated for every position read, whether or not it was written, so an error message
            // points just after the last position read.
            previousPosition = Some(position)
          }
      }

      parser.endPositions();
      writer.endPositions();
      writer.close();
      helper.logSkippedChromosome(logger);
      helper.validateConsequences();
    } catch {
      // Catches every Exception, including the version error above, so callers only ever see a
      // CompletionException from this block.
      case e: Exception => {
    	throw new CompletionException(e.getMessage() + positionMessage(previousPosition))
      }
    } finally {
      parser.close();
      // Runs on success and failure, so the writer is finished even when writePosition or
      // endPositions threw.
      writer.ensureClosed();
    }
  }
}
