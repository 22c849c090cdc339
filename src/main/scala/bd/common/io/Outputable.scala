package bd.common.io

import java.io.{File, FileInputStream, InputStream}

/**
 * Data held somewhere, such as in a file or a store, that can be opened for reading.
 */
trait Outputable {
  def toStreamable(): Streamable

  /** The number of bytes, or -1 when unknown. */
  def dataLength(): Long

  /** Frees what this holds once the caller is done with it. */
  def release(): Unit
}

object Outputable {
  /** A file as Outputable; each stream opens the file anew. */
  implicit def toOutputable(file: File): Outputable = new Outputable with Streamable {
    def toStreamable(): Streamable = this
    def inputStream(): InputStream = new FileInputStream(file)
    def dataLength(): Long = file.length
    def release(): Unit = {}
  }
}
