/*
 * Presents a JSON array from an indexed token stream as a lazy ArraySeq. Its elements are the
 * location cache entries from firstLcIndex to lastLcIndex inclusive, taken from the cache one
 * level below the array's start-token depth. Each element becomes a JsonValue only when it is
 * read, and headTail builds its tail by moving the start of that window forward by one.
 */
package org.mule.weave.v2.module.json.reader

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.reader.SourceReader
import org.mule.weave.v2.module.xml.reader.LocationCaches
import org.mule.weave.v2.module.xml.reader.TokenArray

object JsonArraySeq {

  def apply(startTokenIndex: Int, firstLcIndex: Long, lastLcIndex: Long, tokens: TokenArray, locationCaches: LocationCaches, input: SourceReader, inputName: String, startToken: Array[Long]): JsonArraySeq = {
    new JsonArraySeq(startTokenIndex, firstLcIndex, lastLcIndex, tokens, locationCaches, input, inputName, startToken)
  }

}

class JsonArraySeq(startTokenIndex: Int,
                   firstLcIndex: Long,
                   lastLcIndex: Long,
                   tokens: TokenArray,
                   locationCaches: LocationCaches,
                   input: SourceReader,
                   inputName: String,
                   startToken: Array[Long]) extends ArraySeq {

  import org.mule.weave.v2.module.xml.reader.TokenHelpers._

  private val depth = IndexedJsonReaderToken.getDepth(tokens(startTokenIndex))
  private val cacheLevel = depth - 1
  /**
   * cacheLevel + 1 equals depth, so this is the cache at the array's own depth, holding the
   * entries for its direct children.
   */
  private val childrenLC = locationCaches(cacheLevel + 1)

  override def materialize()(implicit ctx: EvaluationContext): ArraySeq = this

  override def toIterator(): Iterator[Value[_]] = {
    return new Iterator[Value[_]] {

      private var index: Int = 0

      override def next(): Value[_] = {
        val result = elementAt(index)
        index = index + 1
        result
      }

      override def hasNext: Boolean = {
        calculateSize() - index > 0
      }
    }
  }

  override def headTail()(implicit ctx: EvaluationContext): (Value[_], ArraySeq) = {
    (elementAt(0), JsonArraySeq(startTokenIndex, firstLcIndex + 1, lastLcIndex, tokens, locationCaches, input, inputName, startToken))
  }

  override def toSeq(): Seq[Value[_]] = {
    toIterator().toSeq
  }

  override def apply(index: Int)(implicit ctx: EvaluationContext): Option[Value[_]] = {
    if (calculateSize() - index > 0) {
      Some(elementAt(index))
    } else {
      None
    }
  }

  // Objects and arrays get their location cache cursor so their own children can be resolved
  private def elementAt(index: Int): Value[Any] = {
    // Positions are relative to the window: with firstLcIndex 5, index 2 reads cache entry 7.
    val lcCursor = firstLcIndex + index
    val lcEntry = childrenLC(lcCursor)
    val tokenIndex = lcEntry.getTokenIndex
    val token = tokens(tokenIndex)
    val isStartToken = (IndexedJsonReaderToken.getTokenType(token) == JsonTokenType.ObjectStart || IndexedJsonReaderToken.getTokenType(token) == JsonTokenType.ArrayStart)
    val value = if (isStartToken) {
      JsonValue(tokenIndex, tokens, locationCaches, input, Some(lcCursor), inputName)
    } else {
      JsonValue(tokenIndex, tokens, locationCaches, input, None, inputName)
    }
    value
  }

  override def size()(implicit ctx: EvaluationContext): Int = {
    calculateSize()
  }

  /**
   * The range is inclusive: first 5 and last 7 give 3, while last = first - 1 gives 0. The Long
   * difference is narrowed to Int.
   */
  private def calculateSize() = (lastLcIndex + 1 - firstLcIndex).asInstanceOf[Int]

  override def isEmpty()(implicit ctx: EvaluationContext): Boolean = size() == 0

}
