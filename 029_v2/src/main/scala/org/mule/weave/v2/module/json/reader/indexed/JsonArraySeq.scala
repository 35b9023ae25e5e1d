/*
 * Presents a JSON array inside an indexed token stream as a lazily read sequence of values. Its
 * elements are the entries firstLcIndex through lastLcIndex, inclusive, of the location cache one
 * level deeper than the array's start token. Size comes from that range, and each element is built
 * as a JsonValue only when it is read. headTail and iteration share the same tokens, caches and
 * input.
 */
package org.mule.weave.v2.module.json.reader.indexed

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.reader.ILongArray
import org.mule.weave.v2.module.reader.SourceReader
import org.mule.weave.v2.module.xml.reader.indexed.LocationCaches
import org.mule.weave.v2.module.xml.reader.indexed.TokenArray
import org.mule.weave.v2.module.xml.reader.indexed.TokenHelpers.LocationCacheEntryWrapper

class JsonArraySeq(startTokenIndex: Long,
                   firstLcIndex: Long,
                   lastLcIndex: Long,
                   tokens: TokenArray,
                   locationCaches: LocationCaches,
                   input: SourceReader,
                   inputName: String,
                   startToken: Array[Long]) extends ArraySeq {

  /**
   * The children's entries are kept in the location cache one depth below the array's own start
   * token.
   */
  private val depth = JsonTokenHelper.getDepth(tokens(startTokenIndex))
  private val childrenLC: ILongArray = locationCaches(depth + 1)

  override def materialize()(implicit ctx: EvaluationContext): ArraySeq = this

  override def toIterator(): Iterator[Value[_]] = {
    new Iterator[Value[_]] {
      var index: Long = 0L

      override def hasNext: Boolean = {
        // The size is recomputed on each call; index counts from the range start, not from the
        // cache's start.
        calculateSize() - index > 0L
      }

      override def next(): Value[_] = {
        val result = elementAt(index)
        index = index + 1
        result
      }
    }
  }

  /**
   * The tail shares all state and only moves the range start by one. For example, range 5..7
   * (three elements) gives a tail of 6..7.
   */
  override def headTail()(implicit ctx: EvaluationContext): (Value[_], ArraySeq) = {
    (elementAt(0), JsonArraySeq(startTokenIndex, firstLcIndex + 1, lastLcIndex, tokens, locationCaches, input, inputName, startToken))
  }

  override def toSeq(): Seq[Value[_]] = toIterator().toSeq

  override def apply(index: Long)(implicit ctx: EvaluationContext): Option[Value[_]] = {
    val theSize = calculateSize()

    // For range 5..7 the size is 3, so index 3 gives None.
    if (theSize - index > 0) {
      Some(elementAt(index))
    } else {
      None
    }
  }

  private def elementAt(index: Long): Value[Any] = {
    // The element index is relative, so element 2 of range 5..7 reads cache entry 7.
    val lcCursor = firstLcIndex + index
    val lcEntry = childrenLC(lcCursor)
    val tokenIndex = LocationCacheEntryWrapper(lcEntry).getTokenIndex
    val token = tokens(tokenIndex)

    // Object and array starts get their cache position, which the nested value needs to find its
    // own children. Scalars get None.
    val isStartToken = JsonTokenHelper.getTokenType(token) == JsonTokenType.ObjectStart || JsonTokenHelper.getTokenType(token) == JsonTokenType.ArrayStart
    //Create with LC
    val value = if (isStartToken) JsonValue(tokenIndex, tokens, locationCaches, input, Some(lcCursor), inputName) else {
      //Create without LC
      JsonValue(tokenIndex, tokens, locationCaches, input, None, inputName)
    }
    value
  }

  override def size()(implicit ctx: EvaluationContext): Long = {
    calculateSize()
  }

  private def calculateSize(): Long = {
    // The range is inclusive: 5..7 gives 3, and lastLcIndex equal to firstLcIndex - 1 gives 0.
    lastLcIndex + 1 - firstLcIndex
  }

  override def isEmpty()(implicit ctx: EvaluationContext): Boolean = size() == 0
}

object JsonArraySeq {
  def apply(startTokenIndex: Long, firstLcIndex: Long, lastLcIndex: Long, tokens: TokenArray, locationCaches: LocationCaches, input: SourceReader, inputName: String, startToken: Array[Long]): JsonArraySeq = new JsonArraySeq(startTokenIndex, firstLcIndex, lastLcIndex, tokens, locationCaches, input, inputName, startToken)
}
