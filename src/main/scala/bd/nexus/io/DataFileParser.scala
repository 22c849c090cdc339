package bd.nexus.io

import java.io.BufferedReader

import bd.collections.tbl.{TblIterator, Tuple}
import bd.common.util.Counter
import legacy.bd.cgh.model.OrganismInfo

/**
  * A data file parser reads a particular type of aCGH file format and returns a [[TblIterator]]
  * that represents the data.
  *
  * Additionally, the parser provides means of returning the data as a standardized [[TblIterator]] which
  * can be pipelined into other workflows such as  normalization or surrogation.
  *
  */
abstract class DataFileParser() extends LocationHeader {

  /**
    * Read an aCGH data file of the specific format and return
    * an iterator in the representative format.
    *
    * @param in the input stream reader.
    * @return the typed iterator.
    */
  def read(in: BufferedReader): TblIterator

  /**
    * Return a standard location dataset tbl iterator for the given file data.
    * @param organism the organism
    * @param iter the iterator
    * @param keep a function that given a tuple returns true if the probe is to be used,
    *             false otherwise.
    * @return the tbl iterator and a counter of the results.
    */
  def toStandard(organism: OrganismInfo, iter: TblIterator, keep: Tuple => Boolean) : (TblIterator, Counter)
}
