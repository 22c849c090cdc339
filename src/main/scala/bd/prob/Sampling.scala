package bd.prob

import scala.util.Random

object Sampling {

  /**
   * Draws k of the values uniformly without replacement, in one pass (reservoir sampling); with
   * fewer than k values all of them are returned.
   */
  def reservoirSample[T](k: Int, xs: Iterable[T]): IndexedSeq[T] = {
    val random = new Random
    val reservoir = collection.mutable.ArrayBuffer[T]()
    var seen = 0
    xs.foreach(x => {
      seen += 1
      if (reservoir.size < k) reservoir += x
      else {
        val j = random.nextInt(seen)
        if (j < k) reservoir(j) = x
      }
    })
    reservoir.toIndexedSeq
  }
}
