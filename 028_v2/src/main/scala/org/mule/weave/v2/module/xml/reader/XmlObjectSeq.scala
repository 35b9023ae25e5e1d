/*
 * Presents one contiguous run of entries in the per-depth location cache of an XML ParseResult as
 * an indexed object sequence of key-value pairs. Positions 0 to size-1 map onto cache entries
 * firstLcIndex to lastLcIndex inclusive. Each entry's token index goes to getKvpValue, which wraps
 * it in an XmlKeyValuePairValue that is evaluated on access. Iteration, positional lookup and key
 * lookup all go through getKvpValue. Key lookup first narrows the entries with a
 * FilteredIndexedIterator given XML-specific hashing and name-length hooks.
 */
package org.mule.weave.v2.module.xml.reader

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{IndexedObjectSeq, KeyValuePair, ObjectSeq, QualifiedName}
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.reader.ILongArray

class XmlObjectSeq(depth: Int,
                   firstLcIndex: Long,
                   lastLcIndex: Long,
                   pr: ParseResult,
                   retriever: TokenValueRetriever) extends ObjectSeq with IndexedObjectSeq {

  import TokenHelpers._

  /**
   * Only the cache for this sequence's depth is read; firstLcIndex and lastLcIndex are positions
   * within it.
   */
  private val locationCache: ILongArray = pr.locationCaches(depth)
  /**
   * The cursor starts one before firstLcIndex so the first advance() lands on firstLcIndex. It
   * belongs to the sequence and is moved only by advance(); each iterator from toIterator keeps its own cursor.
   */
  private var currentLcIndex: Long = firstLcIndex - 1

  /**
   * Does not check against lastLcIndex, so callers must stop at the end of the range themselves.
   */
  def advance(): Long = {
    currentLcIndex = currentLcIndex + 1
    currentLcIndex
  }

  /**
   * index is an absolute location-cache position, not a 0-based position in this sequence.
   */
  def getKvpValue(index: Long): XmlKeyValuePairValue = {
    val entry = locationCache(index)
    val tokenIndex = entry.getTokenIndex
    new XmlKeyValuePairValue(tokenIndex, index, pr, retriever)
  }

  override def materialize()(implicit ctx: EvaluationContext): ObjectSeq = this

  override def toIterator()(implicit ctx: EvaluationContext): Iterator[KeyValuePair] = {
    new Iterator[KeyValuePair] {
      // Starts one before the range so that hasNext and the increment in next() line up.
      private var iteratorLcIndex: Long = firstLcIndex - 1

      override def hasNext: Boolean = iteratorLcIndex < lastLcIndex

      override def next(): KeyValuePair = {
        if (hasNext) {
          iteratorLcIndex = iteratorLcIndex + 1
          getKvpValue(iteratorLcIndex).evaluate()
        } else {
          // Past the end this throws NoSuchElementException, like any exhausted Scala iterator.
          Iterator.empty.next()
        }

      }
    }
  }

  override def apply(index: Long)(implicit ctx: EvaluationContext): Option[KeyValuePair] = {
    if (index < 0 || index >= this.size) {
      None
    } else {
      // Converts to an absolute position: with firstLcIndex 5, apply(0) reads entry 5 and apply(2)
      // reads entry 7.
      Some(getKvpValue(firstLcIndex + index).evaluate())
    }
  }

  private def filter(key: Value[QualifiedName])(implicit ctx: EvaluationContext): ObjectSeq = ObjectSeq(createFilteredIterator(key), true)

  private def createFilteredIterator(k: Value[QualifiedName])(implicit ctx: EvaluationContext): FilteredIndexedIterator = {

    // The overrides below supply XML token hashing, key hashing and QName length so the generic
    // iterator can work on this cache range.
    new FilteredIndexedIterator(k, pr.tokens, locationCache, firstLcIndex, lastLcIndex) {

      override def hashCodeCalculator(): (String) => Int = {
        str: String =>
          XmlTokenHelper.hash(str)
      }

      override def getTokenIndex(lCEntry: Long): Long = lCEntry.getTokenIndex

      override def getKeyLength(token: Array[Long]): Long = XmlTokenHelper.getQnameLength(token)

      override def getTokenHash(token: Array[Long]): Int = XmlTokenHelper.get16BitHashCode(token)

      override def getKvpValue(index: Long): KeyValuePair = {
        XmlObjectSeq.this.getKvpValue(index).evaluate()
      }
    }
  }

  override def allKeyValuesOf(key: Value[QualifiedName])(implicit ctx: EvaluationContext): Option[ObjectSeq] = {
    val objectSeq: ObjectSeq = filter(key)
    // Callers get None rather than an empty sequence when no key matches.
    if (objectSeq.isEmpty) {
      None
    } else {
      Some(objectSeq)
    }
  }

  /**
   * Counts an inclusive range: first 5 and last 7 give 7 - 4 = 3, while last equal to first - 1
   * gives 0.
   */
  override def size()(implicit ctx: EvaluationContext): Long = lastLcIndex - (firstLcIndex - 1L)

  override def isEmpty()(implicit ctx: EvaluationContext): Boolean = size == 0

  override def keyValueOfWithIndex(key: Value[QualifiedName])(implicit ctx: EvaluationContext): (Int, KeyValuePair) = {
    val iterator = createFilteredIterator(key)
    // When nothing matches, the result is null rather than an Option.
    if (iterator.isEmpty) {
      null
    } else {
      val keyValuePair: KeyValuePair = iterator.next()
      //it must exist
      val index = iterator.elementIndex
      (index, keyValuePair)
    }
  }
}
