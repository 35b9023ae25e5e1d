/*
 * Presents one parsed CSV record as an indexed object sequence, pairing each label in csv.labels
 * with the entry at the same position in valuePairs. Positional access (iteration, apply, size)
 * reads valuePairs, while lookups by key name get column positions from csv.headerIndex and read
 * csv.entries. A lookup with no matching header, or with a position past the row's entries, gives
 * None from allKeyValuesOf and null from the single-selection methods.
 */
package org.mule.weave.v2.module.csv.reader

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.IndexedObjectSeq
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.structure.QualifiedName
import org.mule.weave.v2.model.structure.SimpleObjectSeq
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.csv.reader.parser.CSVEntry
import org.mule.weave.v2.module.csv.reader.parser.CSVRecord

class CSVObjectSeq(csv: CSVRecord, val valuePairs: Array[_ <: CSVEntry]) extends SimpleObjectSeq with IndexedObjectSeq {

  /**
   * Each call builds a new iterator with its own cursor, so separate traversals do not affect each
   * other.
   */
  override def toIterator()(implicit ctx: EvaluationContext): Iterator[KeyValuePair] = new Iterator[KeyValuePair] {

    private var index = 0

    override def next(): KeyValuePair = {
      // Label and entry are read at the current cursor before it advances, so the first call
      // returns position 0.
      val result = new CSVKeyValuePairValue(csv.labels(index), valuePairs(index))
      index += 1
      result.evaluate
    }

    override def hasNext: Boolean = {
      index < valuePairs.length
    }
  }

  override def apply(index: Long)(implicit ctx: EvaluationContext): KeyValuePair = {
    // Out-of-range positions, such as -1 or size(), return null instead of throwing.
    if (index < 0 || index >= size()) {
      null
    } else {
      new KeyValuePair(csv.labels(index.toInt), new CSVStringValue(valuePairs(index.toInt)))
    }
  }

  override def allKeyValuesOf(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Option[ObjectSeq] = {
    val qualifiedName: QualifiedName = key.evaluate
    csv.headerIndex(qualifiedName.name) match {
      case Some(indexes) =>
        // Positions past the row's last entry are dropped. For example, positions 0 and 2 on a
        // two-entry row keep only 0, and if none are kept the result is still Some of an empty
        // sequence.
        val keyValuePairs = indexes.flatMap { index =>
          if (csv.entries.length > index) {
            val value = csv.entries(index)
            Some(KeyValuePair(key, new CSVStringValue(value)))
          } else {
            None
          }
        }
        Some(ObjectSeq(keyValuePairs))
      case None => None
    }
  }

  override def size()(implicit ctx: EvaluationContext): Long = valuePairs.length

  override def isEmpty()(implicit ctx: EvaluationContext): Boolean = valuePairs.isEmpty

  override def keyValueOfWithIndex(key: Value[QualifiedName])(implicit ctx: EvaluationContext): IndexedSelection[KeyValuePair] = {
    val qualifiedName: QualifiedName = key.evaluate
    csv.headerIndex(qualifiedName.name) match {
      case Some(indexes) =>
        // Only the first listed position is used, so a repeated header name selects its earliest
        // column.
        val index = indexes.head
        if (csv.entries.length > index) {
          val value = csv.entries(index)
          IndexedSelection(index, KeyValuePair(key, new CSVStringValue(value)))
        } else {
          null
        }
      case None => null
    }
  }

  override def selectValueWithIndex(key: Value[QualifiedName])(implicit ctx: EvaluationContext): IndexedSelection[Value[_]] = {
    val qualifiedName: QualifiedName = key.evaluate
    csv.headerIndex(qualifiedName.name) match {
      case Some(indexes) =>
        val index = indexes.head
        // A short row that lacks the column yields null, as does an unknown name.
        if (csv.entries.length > index) {
          val value = csv.entries(index)
          IndexedSelection(index, new CSVStringValue(value))
        } else {
          null
        }
      case None => null
    }
  }
}
