/*
 * A row is a left-leaning chain of compound tuples over one singleton per value, and indexing
 * walks down the chain. The typed getters take numbers directly and otherwise parse the value's
 * text.
 */
package bd.collections.tbl

/**
 * One table row: a sequence of values, read by column index and converted on access.
 */
abstract class Tuple {
  def length: Int
  def apply(index: Int): Any

  def s(index: Int): String = Option(apply(index)).map(_.toString).orNull
  def d(index: Int): Double = apply(index) match {
    case n: Number => n.doubleValue
    case v => v.toString.toDouble
  }
  def f(index: Int): Float = apply(index) match {
    case n: Number => n.floatValue
    case v => v.toString.toFloat
  }
  def i(index: Int): Int = apply(index) match {
    case n: Number => n.intValue
    case v => v.toString.toInt
  }
}

object Tuple {
  /**
   * Tuple(a, b, c) gives Compound(Compound(a, b), c); reduceLeft throws on no values, so an empty
   * row cannot be built.
   */
  def apply(values: Any*): Tuple = values.map(singleton).reduceLeft(compound)
  def singleton(value: Any): Tuple = new SingletonTuple(value)
  def compound(first: Tuple, second: Tuple): Tuple = new CompoundTuple(first, second)
}

class SingletonTuple(value: Any) extends Tuple {
  def length: Int = 1
  def apply(index: Int): Any = if (index == 0) value else throw new IndexOutOfBoundsException(index.toString)
}

/** The values of first followed by those of second. */
class CompoundTuple(first: Tuple, second: Tuple) extends Tuple {
  val length: Int = first.length + second.length
  /**
   * For Tuple(a, b, c) and index 2, first has length 2, so the value is read from second at index
   * 0.
   */
  def apply(index: Int): Any = if (index < first.length) first(index) else second(index - first.length)
}
