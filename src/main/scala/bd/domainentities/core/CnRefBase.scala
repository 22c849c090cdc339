package bd.domainentities.core

import java.io.File

import scala.collection.immutable.TreeMap

import bd.common.io.Outputable
import bd.dbentities.core.{DataStore, LPath}

/**
 * A copy number reference, kept under references:<kind>:<build>:<name>: its attributes as values
 * and its reference file.
 */
abstract class CnRefBase(store: DataStore, kind: String, build: String, name: String)
    extends StoredEntity(store, LPath(Seq(CnRefBase.REFERENCES, kind, build, name))) {

  def create(attributes: TreeMap[String, Any]): Unit = attributes.foreach { case (k, v) => setValue(k, v) }

  /** Reports 100 (percent) once stored. */
  def storeRefFile(refFile: File, progress: Int => Unit): Unit = {
    storeFile(CnRefBase.REF_FILE, refFile)
    progress(100)
  }

  def streamRefFile(): Option[Outputable] = file(CnRefBase.REF_FILE)

  def getName: String = name
}

object CnRefBase {
  val REFERENCES = "references"
  val NAME = "name"
  val UPLOADER = "uploader"
  val UPLOAD_DATE = "upload_date"
  val REF_FILE_FORMAT_VER = "ref_file_format_ver"
  private val REF_FILE = "ref_file"
}

/** A methylation copy number reference. */
class MethCnReference(store: DataStore, genomeBuild: String, name: String)
    extends CnRefBase(store, "meth_cn", genomeBuild, name)

object MethCnReference {
  val HEADER_DATA = "header_data"
}

/** A BAM (read count) copy number reference. */
class BamReference(store: DataStore, build: String, name: String) extends CnRefBase(store, "bam", build, name)
