package bd.dbentities.core

import java.io.{File, FileInputStream}
import java.nio.charset.StandardCharsets

import org.apache.commons.io.FileUtils
import org.apache.commons.io.input.BoundedInputStream

import bd.common.io.{InputStreamStreamable, Outputable, UserMessageException}

/** A key path into a DataStore. */
case class LPath(keys: Seq[String]) {
  def ++(more: Seq[String]): LPath = LPath(keys ++ more)
}

object LPath {
  /** "a:b:c" gives the keys a, b, c. */
  def toLPath(colonJoined: String): LPath = LPath(colonJoined.split(":").toSeq)

  def toPath(path: LPath): Path = Path(path.keys.map(PathElement))
}

/** A DataStore path as its elements. */
case class Path(entries: Seq[PathElement])

case class PathElement(key: String)

/** How a DataStore holds a stored file; SYS: as its own copy. */
object FileReference extends Enumeration {
  val SYS = Value
}

/**
 * A hierarchical key/value and file store in a local folder. Each key of a path is a folder level;
 * a value (text) or a stored file is a file named by the last key.
 */
class DataStore(root: File) {
  private def file(keys: Seq[String]) = new File(root, keys.mkString(File.separator))

  private def file(path: Path): File = file(path.entries.map(_.key))

  private def read(file: File) = FileUtils.readFileToString(file, StandardCharsets.UTF_8)

  /**
   * None when nothing is at the path. Otherwise, for a value, Some(Some(value)); for a node,
   * Some(Some(Map(key -> value))) of the values right under it, or Some(None) when it has none.
   */
  def apply(path: LPath): Option[Option[Any]] = {
    val f = file(path.keys)
    if (f.isFile) Some(Some(read(f)))
    else if (!f.isDirectory) None
    else {
      val values = f.listFiles.filter(_.isFile).map(v => v.getName -> read(v)).toMap
      Some(if (values.isEmpty) None else Some(values))
    }
  }

  /** Sorted keys right under the path; empty when there are none. */
  def keys(path: LPath): Seq[String] = Option(file(path.keys).list).toSeq.flatten.sorted

  def update(path: LPath, value: String): Unit = FileUtils.writeStringToFile(file(path.keys), value, StandardCharsets.UTF_8)

  /** Removes the value, file or node with everything under it. */
  def remove(path: LPath): Unit = FileUtils.deleteQuietly(file(path.keys))

  def store(path: LPath, data: Outputable, reference: FileReference.Value): Unit = {
    val streamable = data.toStreamable()
    try FileUtils.copyInputStreamToFile(streamable.inputStream(), file(path.keys))
    finally streamable.release()
  }

  /** None when no file or value is at the path. */
  def stream(path: Path): Option[Outputable] = Some(file(path)).filter(_.isFile).map(Outputable.toOutputable)

  /** The bytes start until start+length of the file at the path. */
  def stream(path: Path, start: Long, length: Long): Option[Outputable] =
    Some(file(path)).filter(_.isFile).map(DataStore.streamRange(_, start, length))

  def streamLength(path: Path): Long = {
    val f = file(path)
    if (!f.isFile) throw new UserMessageException("Not in the data store: " + path.entries.map(_.key).mkString(":"))
    f.length
  }
}

object DataStore {
  private[core] def streamRange(file: File, start: Long, length: Long): Outputable = {
    val in = new FileInputStream(file)
    in.getChannel.position(start)
    new InputStreamStreamable(new BoundedInputStream(in, length), math.min(length, file.length - start))
  }
}
