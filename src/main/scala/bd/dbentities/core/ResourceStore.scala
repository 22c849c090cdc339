package bd.dbentities.core

import java.io.File

import bd.common.io.Outputable

import ResourceStore._

/**
 * Read-only resources in a local folder, laid out as Organisms/<species>/<build>/... Paths are
 * relative to the folder, with '/' between names.
 */
class ResourceStore(root: File) {

  /** None when there is no file at the path. */
  def stream(path: String): Option[Outputable] = Some(new File(root, path)).filter(_.isFile).map(Outputable.toOutputable)

  /** Sorted names of the files in the folder; empty when there is no such folder. */
  def getFileNames(dir: String): IndexedSeq[String] = list(dir, _.isFile)

  def getSubDirectoryNames(dir: String): IndexedSeq[String] = list(dir, _.isDirectory)

  private def list(dir: String, keep: File => Boolean): IndexedSeq[String] =
    Option(new File(root, dir).listFiles).toIndexedSeq.flatten.filter(keep).map(_.getName).sorted

  /**
   * Species to build to manufacturer to platform names, from the folders
   * Organisms/<species>/<build>/Manufacturers/<manufacturer>/<platform>.
   */
  def getPlatformsMap: Map[String, Map[String, Map[String, IndexedSeq[String]]]] =
    getSubDirectoryNames(ORGANISMS_DIR).map { species =>
      species -> getSubDirectoryNames(s"$ORGANISMS_DIR/$species").map { build =>
        val dir = s"$ORGANISMS_DIR/$species/$build/Manufacturers"
        build -> getSubDirectoryNames(dir).map(mf => mf -> getSubDirectoryNames(s"$dir/$mf")).toMap
      }.toMap
    }.toMap

  /**
   * Bytes offset until offset+length of a chromosome's sequence, read from the file
   * Organisms/<species>/<build>/reference_sequence/<chrom> holding one byte per base.
   */
  def streamReferenceSequence(species: String, build: String, chrom: String, offset: Long, length: Int): Option[Outputable] = {
    val file = new File(root, s"$ORGANISMS_DIR/$species/$build/$REFERENCE_SEQUENCE/$chrom")
    if (file.isFile) Some(DataStore.streamRange(file, offset, length)) else None
  }

  /** Names of the CRAM reference and index files in Organisms/<species>/<build>/cram_reference. */
  def getCramReferenceFilenames(species: String, build: String): Array[String] =
    getFileNames(s"$ORGANISMS_DIR/$species/$build/$CRAM_REFERENCE").toArray

  def streamCramReference(species: String, build: String, filename: String): Option[Outputable] =
    stream(s"$ORGANISMS_DIR/$species/$build/$CRAM_REFERENCE/$filename")
}

object ResourceStore {
  val ORGANISMS_DIR = "Organisms"
  val CRAM_REFERENCE = "cram_reference"
  val AGILENT_REF_DIR = "AgilentReferenceGenotypes"
  private val REFERENCE_SEQUENCE = "reference_sequence"
}
