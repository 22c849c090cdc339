package bd.domainentities.core

import java.io.File

import bd.common.io.Outputable
import bd.dbentities.core.{DataStore, FileReference, LPath}
import legacy.bd.cgh.model.Gender

/** An entity kept in a DataStore under a path: text values under it, and files under its "files" node. */
abstract class StoredEntity(store: DataStore, protected val path: LPath) {
  protected def value(key: String): Option[String] = store(path ++ Seq(key)) match {
    case Some(Some(v: String)) => Some(v)
    case _ => None
  }

  /** A null value removes the key. */
  protected def setValue(key: String, v: Any): Unit =
    if (v == null) store.remove(path ++ Seq(key)) else store.update(path ++ Seq(key), v.toString)

  /** The values right under the node at key. */
  protected def values(key: String): Map[String, String] = store(path ++ Seq(key)) match {
    case Some(Some(m: Map[String, String] @unchecked)) => m
    case _ => Map.empty
  }

  protected def file(key: String): Option[Outputable] = store.stream(LPath.toPath(path ++ Seq(StoredEntity.FILES, key)))

  protected def storeFile(key: String, f: File): Unit =
    store.store(path ++ Seq(StoredEntity.FILES, key), Outputable.toOutputable(f), FileReference.SYS)
}

object StoredEntity {
  val FILES = "files"
}

/**
 * A sample, kept under samples:<name>. Its values are the sample type name, genders (Male or
 * Female), factor values, and under "phenotype_expressivity" the expressivity of each phenotype id.
 */
class Sample(store: DataStore, val name: String) extends StoredEntity(store, LPath(Seq(Sample.SAMPLES, name))) {
  def sampleType: String = value(Sample.SAMPLE_TYPE).orNull

  def gender: Option[Gender] = value(Sample.GENDER).map(Gender.valueOf)

  def controlGender: Option[Gender] = value(Sample.CONTROL_GENDER).map(Gender.valueOf)

  /** Null when the sample has no value for the factor. */
  def factorValue(factor: String): String = value(factor).orNull

  /** 1 when none is kept for the phenotype. */
  def getPhenotypeExpressivity(id: String): Integer =
    Integer.valueOf(values(Sample.PHENOTYPE_EXPRESSIVITY).getOrElse(id, "1"))

  lazy val dnaData: DNASampleData = new DNASampleData(store, this)
}

object Sample {
  val SAMPLES = "samples"
  val SAMPLE_TYPE = "sample_type"
  val GENDER = "gender"
  val CONTROL_GENDER = "control_gender"
  /** Factor holding the sample's phenotype ids, separated by commas. */
  val PHENOTYPES = "phenotypes"
  val PHENOTYPE_EXPRESSIVITY = "phenotype_expressivity"
}

/** A sample type, kept under sample_types:<name> with its organism, build, manufacturer and platform. */
class SampleType(systemData: DataStore, sampleType: String)
    extends StoredEntity(systemData, LPath(Seq(SampleType.SAMPLE_TYPES, sampleType))) {
  def getOrganism: String = value("organism").orNull
  def getBuild: String = value("build").orNull
  def getManufacturer: String = value("manufacturer").orNull
  def getPlatform: String = value("platform").orNull
}

object SampleType {
  val SAMPLE_TYPES = "sample_types"
}

/** Roles of a sample's DNA data files; the name is the file's key. */
object DNAFileType extends Enumeration {
  val Experiment, Control = Value
}
