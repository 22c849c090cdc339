package bd.dbentities.core

import bd.domainentities.core.{DNASampleData, Sample}

/** Usage counts of the samples kept in a DataStore. */
class UsageAPI(store: DataStore) {
  /** Samples whose data of the class has a status other than unprocessed. */
  def currentlyProcessedSampleCount(sampleClass: String): Int =
    store.keys(LPath(Seq(Sample.SAMPLES))).count { name =>
      store(LPath(Seq(Sample.SAMPLES, name, sampleClass, DNASampleData.STATUS))) match {
        case Some(Some(status)) => status != DNASampleData.UNPROCESSED
        case _ => false
      }
    }
}

object UsageAPI {
  /** The sample classes: the kinds of sample data that are processed. */
  val allClasses: Array[String] = Array(DNASampleData.KEY)
}
