/*
 * Turns a sample's experiment and control ImaGene channel files into log2 ratios placed on genome
 * regions, and records what share of probes was dropped. ImaGeneSingleChannelLoader reads both
 * channels, keeps rows with a gene ID and numeric signal and background, background-corrects them,
 * checks that the channels line up, and removes flagged spots. ImaGeneFileProcess then takes log2
 * of both channels and maps gene symbols to regions through the platform's probeMapper.txt file.
 * It normalizes, subtracts control from experiment and stores the combined discard percentage, so
 * discardedPercent is meaningful only after run.
 */
package bd.nexus.process.imagene

import java.io.InputStream

import bd.collections.genome.GenomeData
import bd.domainentities.core.{DNAFileType, NexusUser, Sample, SampleType}
import bd.nexus.process.FileProcess
import bd.nexus.resource.NexusResources
import legacy.bd.cgh.model.{OrganismInfo, ValuedRegionList, ValuedRegionLists}
import legacy.bd.nexcommon.io.ImaGeneKeyValueStream
import legacy.bd.nexcommon.operations.{BackgroundCorrection, Normalization, RemoveFlaggedSpots}
import legacy.bd.util.{Array => ArrayUtil, CompletionException, Fun, Lists, StringUtil}
import bd.nexus._

class ImaGeneFileProcess(sigCol: String, bgCol: String,
                         bgCorrection: BackgroundCorrection,
                         removeFlaggedSpots: RemoveFlaggedSpots,
                         normalization: Normalization[Array[legacy.bd.cgh.ChromosomeRegion]])
  extends FileProcess {

  /**
   * Overwritten by each loadProbes call and stays 0 until a run finishes.
   */
  var discardPrcnt = 0f

  /**
   * Only the first genome data is produced; the second element is always null.
   */
  override def run(sample: Sample, organism: OrganismInfo): (GenomeData, GenomeData) = {
    (TblValuedRegionConverter.fromDoubleAsFloat(loadProbes(organism, sample)), null)
  }

  private def loadProbes(org: OrganismInfo, sample: Sample): ValuedRegionList[java.lang.Double] = {
    val loader = new ImaGeneSingleChannelLoader(sigCol, bgCol, bgCorrection)
    val (symbols, experiment, control, prctDiscardedtDueToFlags) =
      loader.readValues(sample, removeFlaggedSpots)

    //noinspection ScalaStyle
    ArrayUtil.log2InPlace(experiment)
    //noinspection ScalaStyle
    ArrayUtil.log2InPlace(control)

    val st = new SampleType(NexusUser.user.systemStore.systemData, sample.sampleType)
    val resourceStore = NexusResources.getInstance().getStore
    val platformPath = NexusResources.pathToPlatform(st.getOrganism, st.getBuild,
      st.getManufacturer, st.getPlatform)

    // A platform without a probeMapper.txt resource stops the run with an error naming the path.
    val mapperStream = resourceStore.stream(platformPath + "/probeMapper.txt")
      .getOrElse(throw new CompletionException(platformPath + "/probeMapper doesn't exist"))
    val probeMapper = new ProbeMapper
    val mapperInput = mapperStream.toStreamable.inputStream
    // The finally block closes the mapper input even when buildMap throws.
    val map = try probeMapper.buildMap(org, mapperInput) finally mapperInput.close()

    // A null map means buildMap failed, so its own error text is reported.
    if (map == null) {
      throw new CompletionException(probeMapper.error)
    }
    // Unmapped symbols become null entries rather than being dropped, so indices stay aligned with
    // the experiment, control and diff arrays.
    val regions = symbols.map(s => map.get(s))

    // Fails only when no symbol maps at all; a partial mapping carries on.
    if (regions.forall(r => r == null)) {
      throw new CompletionException("Mapping doesn't match")
    }

    val normalized = normalization.execute(regions, experiment, control)
    // Both channels are already log2, so the difference is the log2 ratio of experiment to
    // control.
    val diff = ArrayUtil.subtract(normalized.first, normalized.second)

    val builder = ValuedRegionLists.create[java.lang.Double](org)
    var i = 0
    while (i < regions.length) {
      if (regions(i) != null)
        builder.add(legacy.bd.cgh.ValuedRegions.create(regions(i), diff(i)))
      i += 1
    }
    val result = builder.extract
    // For example, 800 stored regions out of 1000 probes gives 20 percent lost to mapping.
    val prctDiscardedDueToLackOfMapping = (1 - result.size().toFloat / diff.length) * 100


    // Mapping loss applies only to spots that survived flag removal: with 10 percent flagged and
    // 20 percent unmapped, 0.9 * 20 + 10 gives 28 percent.
    discardPrcnt = ((1 - prctDiscardedtDueToFlags / 100) * prctDiscardedDueToLackOfMapping +
        prctDiscardedtDueToFlags).toFloat

    return result
  }

  def discardedPercent(): Float = discardPrcnt

}

class ImaGeneSingleChannelLoader(signalColumn: String,
                                 backgroundColumn: String,
                                 bgCorrection: BackgroundCorrection) {

  import ImaGeneSingleChannelLoader._

  def readValues(sample: Sample, rmFlaggedSpots: RemoveFlaggedSpots) = {
    def inputStream(role: String): InputStream =
      sample.dnaData.stream(role)
        .getOrElse(throw new RuntimeException(role + " is absent"))
        .toStreamable.inputStream

    val (expGenes, expFlags, expValues) =
      getChannelProbeValues(inputStream(EXP_CH), EXP_CH)
    val (contGenes, contFlags, contValues) =
      getChannelProbeValues(inputStream(CNT_CH), CNT_CH);

    val errStart = "sources " + EXP_CH + " and " + CNT_CH + " are incompatible: "
    // Both channels must list the same gene IDs in the same order and count.
    if (!expGenes.corresponds(contGenes)(_ == _)) {
      throw new CompletionException(errStart + GENE_ID + " mismatch.");
    }
    var len: Int = expGenes.length
    // Each flag and value array must be at least as long as the gene list, or indexing would run
    // past a channel's data.
    if (len > expFlags.length || len > expValues.length || len > contFlags.length
      || len > contValues.length) {
      throw new CompletionException(errStart + "Undefined cells");
    }

    val afterRFS = rmFlaggedSpots.execute(expGenes, expFlags, contFlags,
      expValues, contValues, false)
    (afterRFS.first, afterRFS.second, afterRFS.third, (1 - rmFlaggedSpots.getUnflaggedRatio) * 100)
  }

  private def getChannelProbeValues(stream: InputStream, sourceId: String) = {
    val requiredColumns = new java.util.HashSet[String];
    requiredColumns.add(GENE_ID)
    requiredColumns.add(signalColumn)
    requiredColumns.add(backgroundColumn)
    requiredColumns.add(FLAG)
    val columns = readStream(stream, sourceId, requiredColumns)

    val signal = Lists.stringToDoubleArray(columns.get(signalColumn))
    val background = Lists.stringToDoubleArray(columns.get(backgroundColumn))
    val values = bgCorrection.execute(signal, background)
    val genes = columns.get(GENE_ID).toArray(Array.empty[String])
    val flags = columns.get(FLAG).toArray(Array.empty[String])
    (genes, flags, values)
  }

  private def readStream(stream: InputStream, sourceId: String,
                         requiredColumns: java.util.Set[String]) = {
    val imaGeneStream = new ImaGeneKeyValueStream(stream, sourceId)
    // The caller's stream is closed after reading, even when reading fails.
    try imaGeneStream.readStream(requiredColumns, validFilter) finally stream.close()
  }

  private def validFilter: Fun[java.util.Map[String, String], java.lang.Boolean] = {
    new Fun[java.util.Map[String, String], java.lang.Boolean]() {
      override def eval(mapArg: java.util.Map[String, String]): java.lang.Boolean = {
        // Rows are kept only when the gene ID is not empty and both the signal and background
        // cells are numeric.
        !"".equals(mapArg.get(GENE_ID)) &&
          StringUtil.isNum(mapArg.get(signalColumn)) &&
          StringUtil.isNum(mapArg.get(backgroundColumn))
      }
    }
  }
}

object ImaGeneSingleChannelLoader {
  val GENE_ID = "Gene ID"
  val FLAG = "Flag"
  def EXP_CH = DNAFileType.Experiment.toString
  val CNT_CH = DNAFileType.Control.toString
}
