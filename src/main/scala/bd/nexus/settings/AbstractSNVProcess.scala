package bd.nexus.settings

import java.nio.file.Path
import java.util.logging.{Level, Logger}

import scala.collection.JavaConverters._
import scala.collection.mutable

import bd.dbentities.io.iae.gson.{IAEPosition, IAETranscript}
import bd.domainentities.core.{Sample, SimpleOrganismInfo}
import bd.nexus.operations.snv.VariantFilterOperation
import bd.nexus.platform.NgsDataProvider
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.util.CompletionException

/**
 * Turns a sample's sequence-variant source file into the positions written to seqVarTempFile.
 */
abstract class AbstractSNVProcess {

  /** Opens the sample's source file; the caller sets it before run. */
  var ngsDataProvider: Option[NgsDataProvider] = None

  def run(sample: Sample, organism: OrganismInfo, seqVarTempFile: Path): Unit

  /** Names the last position read, for error messages; empty when none was read. */
  def positionMessage(position: Option[IAEPosition]): String =
    position.map(p => " (after position " + p.getChromosome + ":" + p.getPosition + ")").getOrElse("")
}

object AbstractSNVProcess {

  /**
   * Gives positions the organism's chromosome names and applies the variant filter. Positions on
   * chromosomes the organism lacks are skipped and counted.
   */
  class PositionTransformer(organism: OrganismInfo, filterOperation: VariantFilterOperation) {
    private val skippedChromosomes = mutable.TreeMap[String, Int]()
    private val transcriptsWithoutConsequence = mutable.ArrayBuffer[String]()

    def processPosition(position: IAEPosition): Boolean = {
      val chromosome = SimpleOrganismInfo.getCanonicalChromName(position.getChromosome)
      if (!organism.isValidChromosomeName(chromosome)) {
        skippedChromosomes(position.getChromosome) = skippedChromosomes.getOrElse(position.getChromosome, 0) + 1
        false
      } else {
        position.setChromosome(chromosome)
        val accepted = filterOperation.acceptPosition(position)
        if (accepted) {
          for (variant <- position.getVariants.asScala if variant.hasTranscripts;
               transcripts = variant.getTranscripts;
               transcript <- list(transcripts.getEnsembl) ++ list(transcripts.getRefSeq) if !transcript.hasConsequence)
            transcriptsWithoutConsequence += chromosome + ":" + position.getPosition + " " + transcript.getTranscript
        }
        accepted
      }
    }

    private def list(transcripts: java.util.List[IAETranscript]) =
      Option(transcripts).map(_.asScala).getOrElse(Nil)

    def logSkippedChromosome(logger: Logger): Unit =
      for ((chromosome, count) <- skippedChromosomes)
        logger.log(Level.INFO, s"Skipped $count positions on chromosome $chromosome, which the organism lacks")

    /** Every transcript of the kept positions must carry a consequence. */
    def validateConsequences(): Unit =
      if (transcriptsWithoutConsequence.nonEmpty)
        throw new CompletionException("Transcripts without consequence: " + transcriptsWithoutConsequence.mkString(", "))
  }
}
