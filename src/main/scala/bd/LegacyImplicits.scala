package bd

import legacy.bd.framework.Progress
import legacy.bd.util.{Pair, Triple}

object LegacyImplicits {
  /**
    * Converts legacy Progress to a callback that takes a percentage.
    */
  implicit def progressToNotifier(progress: Progress): Int => Unit = {
    // Converting to Double before dividing avoids integer division, so 50 becomes 0.5 rather than
    // 0.
    pr => progress.setProgress(pr.toDouble / 100)
  }

  /**
    * Converts legacy Pair to Scala Tuple.
    */
  implicit def pairImplicit[U,V](pair: Pair[U,V]): (U,V) = (pair.first, pair.second)

  /**
    * Converts legacy Triple to Scala Tuple.
    */
  implicit def tripleImplicit[U,V,W](triple: Triple[U,V,W]): (U,V,W) = (triple.first, triple.second, triple.third)

}
