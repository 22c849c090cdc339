/*
 * Appends values to an array that doubles when full, and hands back a copy of the filled part.
 */
package bd.collections.primitive

import scala.reflect.ClassTag

/**
 * A growable buffer backed by an unboxed array of T.
 */
class PrimitiveBuffer[T: ClassTag](initialCapacity: Int) {
  /**
   * The array holds at least 1 slot, so doubling still grows it when the requested capacity is
   * zero or negative.
   */
  private var data = new Array[T](math.max(initialCapacity, 1))
  private var size = 0

  def +=(value: T): this.type = {
    if (size == data.length) {
      val bigger = new Array[T](size * 2)
      Array.copy(data, 0, bigger, 0, size)
      data = bigger
    }
    data(size) = value
    size += 1
    this
  }

  def extract(): IndexedSeq[T] = data.take(size)
}

object PrimitiveBuffer {
  def create[T: ClassTag](initialCapacity: Int): PrimitiveBuffer[T] = new PrimitiveBuffer[T](initialCapacity)
}
