package bd.dbentities.big

import java.io._

import bd.collections.primitive.TypeFormat
import bd.collections.tbl.{Header, Tbl, Tuple}

/**
 * Binary table files: the column count, each column's name and format class, the row count,
 * then the rows, each value stored by its column's format.
 */
object StructuredIO {
  def write(file: File, tbl: Tbl): Unit = {
    val out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))
    try {
      val formats = tbl.header.formats
      out.writeInt(formats.length)
      for ((name, format) <- tbl.header.columns) {
        out.writeUTF(name)
        out.writeUTF(format.getClass.getName)
      }
      out.writeInt(tbl.length)
      for (row <- tbl.rows; c <- formats.indices) formats(c).write(out, row(c))
    } finally out.close()
  }

  def read(file: File): Tbl = {
    val in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))
    try {
      val columns = (0 until in.readInt()).map { _ =>
        (in.readUTF(), Class.forName(in.readUTF()).getDeclaredConstructor().newInstance().asInstanceOf[TypeFormat])
      }
      val rows = (0 until in.readInt()).map(_ => Tuple(columns.map(_._2.read(in)): _*))
      new Tbl(new Header(columns), rows)
    } finally in.close()
  }
}
