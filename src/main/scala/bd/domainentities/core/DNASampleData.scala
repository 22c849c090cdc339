package bd.domainentities.core

import java.io.File

import scala.collection.JavaConverters._

import com.google.gson.{Gson, JsonParser}

import bd.collections.genome.GenomeDataBuilder
import bd.collections.primitive.{FloatFormat, IntFormat}
import bd.collections.tbl.Header
import bd.common.io.Outputable
import bd.dbentities.core.{DataStore, LPath, ResourceStore}
import bd.dbentities.io.NotFoundException

/**
 * A sample's DNA data, kept under samples:<name>:dna: values such as its status and processing
 * setting, and files by role (experiment and control data, settings, NCN settings, SNP probes).
 */
class DNASampleData(store: DataStore, sample: Sample)
    extends StoredEntity(store, LPath(Seq(Sample.SAMPLES, sample.name, DNASampleData.KEY))) {
  import DNASampleData._

  def stream(role: String): Option[Outputable] = file(role)

  /** Throws NotFoundException when the sample has no such file. */
  def streamFile(name: String): Outputable = file(name).getOrElse(throw new NotFoundException)

  def storeSettings(settings: File): Unit = storeFile(SETTINGS, settings)

  def streamSettings: Option[Outputable] = file(SETTINGS)

  def hasNCNSettings: Boolean = file(NCN_SETTINGS).isDefined

  def streamNCNSettings: Option[Outputable] = file(NCN_SETTINGS)

  def hasSNPProbes: Boolean = file(SNP_PROBES).isDefined

  def storeOgmDepth(depth: File): Unit = storeFile(OGM_DEPTH, depth)

  /** A null value removes the attribute. */
  def updateAttributes(attributes: Map[String, Any]): Unit = attributes.foreach { case (k, v) => setValue(k, v) }

  def getProcessingSettingName: String = value(PROCESSING_SETTING).orNull

  /** Organisms/<organism>/<build>/Manufacturers/<manufacturer>/<platform> of the sample type. */
  def getPathToPlatform: String = {
    val st = new SampleType(store, sample.sampleType)
    s"${ResourceStore.ORGANISMS_DIR}/${st.getOrganism}/${st.getBuild}/Manufacturers/${st.getManufacturer}/${st.getPlatform}"
  }

  lazy val bamData: BAMData = new BAMData(store, path ++ Seq(BAMData.KEY))

  lazy val seqvarData: SeqvarData = new SeqvarData(store, path ++ Seq(SeqvarData.KEY))
}

object DNASampleData {
  val KEY = "dna"
  val STATUS = "status"
  val UNPROCESSED = "unprocessed"
  val WF_STAGE = "wf_stage"
  val PROCESSING_SETTING = "processing_setting"
  private val SETTINGS = "settings"
  private val NCN_SETTINGS = "ncn_settings"
  private val SNP_PROBES = "snp_probes"
  private val OGM_DEPTH = "ogm_depth"

  /** Region start and end, then a floating point value. */
  def doubleHeader: Header = GenomeDataBuilder.standardPositionHeader() :+ ("value", new FloatFormat)

  /** Region start and end, then an integer value. */
  def intHeader: Header = GenomeDataBuilder.standardPositionHeader() :+ ("value", new IntFormat)
}

/** A sample's sequence variant data: the source file's URI and the annotator header. */
class SeqvarData(store: DataStore, node: LPath) extends StoredEntity(store, node) {
  def getSrcFileURI: DbURI = value(SeqvarData.SRC_FILE_URI).map(DbURI).orNull

  /** Replaces the saved header; the data sources are kept as JSON. */
  def saveNirvanaHeader(header: NirvanaHeader): Unit = {
    val node = path ++ Seq(SeqvarData.NIRVANA_HEADER)
    store.remove(node)
    Seq("annotator" -> header.annotator, "data_version" -> header.dataVersion,
      "data_sources" -> new Gson().toJson(Option(header.dataSources).getOrElse(Nil).toSeq.asJava))
      .foreach { case (k, v) => if (v != null) store.update(node ++ Seq(k), v) }
  }

  /** Null when none was saved. */
  def getNirvanaHeader(): NirvanaHeader = {
    val saved = values(SeqvarData.NIRVANA_HEADER)
    if (saved.isEmpty) null
    else new NirvanaHeader(saved.get("annotator").orNull, saved.get("data_version").orNull,
      saved.get("data_sources").map(JsonParser.parseString(_).getAsJsonArray.asScala).getOrElse(Nil))
  }
}

object SeqvarData {
  val KEY = "seqvar"
  val SRC_FILE_URI = "src_file_uri"
  private val NIRVANA_HEADER = "nirvana_header"
}

/** A sample's BAM data: the BAM file's URI, processing statistics and the read depth file. */
class BAMData(store: DataStore, node: LPath) extends StoredEntity(store, node) {
  def fileDbURI: Option[DbURI] = value(BAMData.FILE_URI).map(DbURI)

  def processingStats: Map[String, String] = values(BAMData.PROCESSING_STATS)

  /** Reports 100 (percent) once stored. */
  def storeDepthFile(depth: File, progress: Int => Unit): Unit = {
    storeFile(BAMData.READ_DEPTH, depth)
    progress(100)
  }
}

object BAMData {
  val KEY = "bam"
  val FILE_URI = "file_uri"
  val PROCESSING_STATS = "processing_stats"
  val READ_DEPTH = "read_depth"
  val TOTAL_READS = "total_reads"
  val DUPLICATE_READS = "duplicate_reads"
  val SECONDARY_READS = "secondary_reads"
  val UNMAPPED_READS = "unmapped_reads"
  val INVALID_READS = "invalid_reads"
  val QC_MAPQ_LT_30 = "qc_mapq_lt_30"
  val QC_MAPQ_TOTAL = "qc_mapq_total"
  val QC_BASEQ_LT_30 = "qc_baseq_lt_30"
  val QC_BASEQ_TOTAL = "qc_baseq_total"
  val USABLE_READS = "usable_reads"
  val AVG_COVERAGE_DEPTH = "avg_coverage_depth"
  val AVG_MOLECULE_LENGTH = "avg_molecule_length"
  val CN_READS = "cn_reads"
  val DEPTH_READS = "depth_reads"
  val BAF_READS = "baf_reads"
}

/** Where a stored data file is, as the data store names it. */
case class DbURI(uri: String)

/** The header of an annotator's output: the annotator, its data version and its data sources. */
class NirvanaHeader(val annotator: String, val dataVersion: String, val dataSources: Iterable[_])
