/*
 * Exposes the records of an IndexedCSVParser as a lazy array of CSVObjectValue, one per record
 * index starting at zero. Iteration, size and emptiness each walk a fresh iterator that asks the
 * parser whether the next index exists, while apply fetches one index directly.
 */
package org.mule.weave.v2.module.csv.reader

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ArraySeq, IteratorHelper}
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.csv.reader.parser.{CSVRecord, IndexedCSVParser}

import scala.util.Try

class CSVIndexedArraySeq(indexedParser: IndexedCSVParser) extends ArraySeq {

  override def materialize()(implicit ctx: EvaluationContext): ArraySeq = this

  override def toIterator(): Iterator[Value[_]] = {
    new Iterator[Value[_]]() {

      private var index: Long = 0

      override def hasNext: Boolean = {
        // Iteration stops at the first index the parser reports as absent.
        indexedParser.contains(index)
      }

      override def next(): Value[_] = {
        val result = new CSVObjectValue(indexedParser.get(index))
        index += 1
        result
      }
    }
  }

  override def toSeq(): Seq[Value[_]] = {
    toIterator().toSeq
  }

  override def apply(index: Long)(implicit ctx: EvaluationContext): Option[Value[_]] = {
    // Any exception from get, such as for an index past the last record, becomes None instead of
    // propagating.
    val record: Option[CSVRecord] = Try(indexedParser.get(index)).toOption
    record.map(x => new CSVObjectValue(x))
  }

  override def size()(implicit ctx: EvaluationContext): Long = {
    // Counts by walking every record from index zero, so each call costs a full pass.
    IteratorHelper.sizeOf(toIterator())
  }

  override def isEmpty()(implicit ctx: EvaluationContext): Boolean = {
    toIterator().isEmpty
  }
}
