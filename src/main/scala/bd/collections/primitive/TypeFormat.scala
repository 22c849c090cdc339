/*
 * One format per value type: each parses text into a value and moves values through DataOutput and
 * DataInput. A value must be read back by the format that wrote it.
 */
package bd.collections.primitive

import java.io.{DataInput, DataOutput}

/**
 * The type of a table column: how its values are parsed from text and stored in binary.
 */
abstract class TypeFormat {
  def parse(text: String): Any
  def write(out: DataOutput, value: Any): Unit
  def read(in: DataInput): Any
}

class IntFormat extends TypeFormat {
  def parse(text: String): Any = text.toInt
  /**
   * Any Number is accepted, so a Long or Double is narrowed to an int before it is written.
   */
  def write(out: DataOutput, value: Any): Unit = out.writeInt(value.asInstanceOf[Number].intValue)
  def read(in: DataInput): Any = in.readInt()
}

class FloatFormat extends TypeFormat {
  def parse(text: String): Any = text.toFloat
  def write(out: DataOutput, value: Any): Unit = out.writeFloat(value.asInstanceOf[Number].floatValue)
  def read(in: DataInput): Any = in.readFloat()
}

class StringFormat extends TypeFormat {
  def parse(text: String): Any = text
  def write(out: DataOutput, value: Any): Unit = out.writeUTF(value.toString)
  def read(in: DataInput): Any = in.readUTF()
}

class BooleanFormat extends TypeFormat {
  /**
   * Only "1" or "true" in any case give true; any other text, such as "0" or "yes", gives false.
   */
  def parse(text: String): Any = text == "1" || text.equalsIgnoreCase("true")
  def write(out: DataOutput, value: Any): Unit = out.writeBoolean(value.asInstanceOf[Boolean])
  def read(in: DataInput): Any = in.readBoolean()
}
