package bd.common.io

import java.io.InputStream

/**
 * An open input stream as Outputable and Streamable; release closes it.
 */
class InputStreamStreamable(in: InputStream, length: Long) extends Outputable with Streamable {
  def toStreamable(): Streamable = this
  def inputStream(): InputStream = in
  def dataLength(): Long = length
  def release(): Unit = in.close()
}
