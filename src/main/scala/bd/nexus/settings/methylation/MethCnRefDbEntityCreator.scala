/*
 * Registers a methylation copy-number reference file as a database entity. It reads the file's
 * format and header text from a short-lived stream, then parses the header to get the genome
 * build. It then creates a MethCnReference with an attribute map and stores the file itself with
 * progress reporting. The companion object supplies the reference name, taken from the file's base
 * name, and the upload date string.
 */
package bd.nexus.settings
package methylation

import java.io.{FileInputStream, File}
import java.text.SimpleDateFormat
import java.util.Calendar

import bd.LegacyImplicits._
import bd.dbentities.core.{IData, DataStore}
import bd.domainentities.core.{CnRefBase, MethCnReference}
import bd.nexus.methcn.{RefHeader, RefFileFormat, RefFileReader}
import legacy.bd.framework.ProgressDone

import legacy.bd.util.CompletionException
import org.apache.commons.io.FilenameUtils

import scala.collection.immutable.TreeMap

/**
 * Creates a new reference database entity
 */
class MethCnRefDbEntityCreator(username: String, refFile: File) {
  def createRef(systemDataStore: DataStore, progress: ProgressDone): (MethCnReference, RefHeader) = {
    try {
      val name           = MethCnRefDbEntityCreator.getRefName(refFile)
      val fileIs         = new FileInputStream(refFile)
      val refReader      = new RefFileReader
      // The stream is closed in finally as soon as the format and header text are read; parsing
      // happens afterwards, and storeRefFile reads the file again from the File.
      val (actualFileFormat, headerJson) = try {
        val format = refReader.readFileFormat(fileIs)
        (format, refReader.readHeaderText(fileIs, format))
      } finally {
        fileIs.close()
      }
      val header           = refReader.readHeader(headerJson, actualFileFormat)
      val ref              = new MethCnReference(systemDataStore, header.getConfig.getGenomeBuild,name)
      // The entity's attributes are created before the file content is stored.
      ref.create(makeAttributeTreeMap(name, headerJson, actualFileFormat))
      ref.storeRefFile(refFile,progress)
      (ref, header)
    }
    catch {
      // Any exception from reading, parsing, creating or storing is rethrown as a
      // CompletionException with the file path and the original message.
      case ex: Exception =>
        throw new CompletionException(s"Could not create reference file ${refFile.getPath}: ${ex.getMessage}")
    }
  }

  private def makeAttributeTreeMap(name: String, headerJson: String, format: RefFileFormat) = {
    TreeMap[String, Any](
      CnRefBase.NAME -> name,
      CnRefBase.UPLOADER -> username,
      CnRefBase.UPLOAD_DATE ->  MethCnRefDbEntityCreator.dateNow,
      CnRefBase.REF_FILE_FORMAT_VER -> format.getMagicHeaderLine,
      MethCnReference.HEADER_DATA -> IData.parse(headerJson)
    )
  }

}

object MethCnRefDbEntityCreator {
  /**
   * The date is formatted with the default locale and time zone, using day, month, day-of-month
   * and year joined by hyphens.
   */
  private def dateNow: String = new SimpleDateFormat("EEE-MMM-d-yyyy").format(Calendar.getInstance.getTime)

  /**
   * Only the last extension is dropped, so "sample.v2.ref" gives the name "sample.v2".
   */
  def getRefName(f: File): String = FilenameUtils.getBaseName(f.getName)

}
