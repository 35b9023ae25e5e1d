package org.mule.weave.v2.module.csv.reader.parser

import org.mule.weave.v2.model.values.KeyValue
import org.mule.weave.v2.module.csv.reader.CSVKeyValue
import org.mule.weave.v2.parser.location.Location

/** One field of a record, with where it starts in the input. */
class CSVEntry(val value: String, loc: Location) {
  def location(): Location = loc

  override def toString: String = value
}

/**
 * The column names of the input. Names may repeat; without a header the columns are named
 * column_0, column_1 and so on.
 */
class CSVHeader(val names: IndexedSeq[String]) {
  private val keys: IndexedSeq[KeyValue] = names.map(name => new CSVKeyValue(name))
  private val indexes: Map[String, Seq[Int]] = names.zipWithIndex.groupBy(_._1).map(e => (e._1, e._2.map(_._2).sorted))

  def label(index: Int): KeyValue = if (index < keys.length) keys(index) else new CSVKeyValue(CSVHeader.COLUMN_PREFIX + index)

  def headerIndex(name: String): Option[Seq[Int]] = {
    indexes.get(name).orElse {
      if (name.startsWith(CSVHeader.COLUMN_PREFIX) && name.length > CSVHeader.COLUMN_PREFIX.length && name.substring(CSVHeader.COLUMN_PREFIX.length).forall(_.isDigit)) {
        val index = name.substring(CSVHeader.COLUMN_PREFIX.length).toInt
        if (index >= names.length) Some(Seq(index)) else None
      } else {
        None
      }
    }
  }
}

object CSVHeader {
  val COLUMN_PREFIX = "column_"
}

/** A record: its fields, labelled by the header. */
class CSVRecord(header: CSVHeader, val entries: Array[CSVEntry]) {

  def labels(index: Int): KeyValue = header.label(index)

  /** The positions of the columns with this name, in order. */
  def headerIndex(name: String): Option[Seq[Int]] = header.headerIndex(name)
}
