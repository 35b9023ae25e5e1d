/*
 * Lazily yields JSON array elements from a shared parser: hasNext parses one value ahead into a
 * cache, next returns that value and clears the cache, and a closing bracket or end of input stops
 * iteration for good.
 */
package org.mule.weave.v2.module.json.reader.memory

import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.json.exception.JsonReaderException
import org.mule.weave.v2.module.json.reader.JsonTokenizer

class StreamingJsonValueIterator(parser: InMemoryJsonParser) extends Iterator[Value[_]] {

  private var finished: Boolean = false
  /**
   * Holds at most one value parsed ahead; None means the next hasNext call must parse.
   */
  private var _next: Option[Value[_]] = None

  override def hasNext(): Boolean = {

    if (finished)
      false
    else {
      if (_next.isEmpty) {
        _next = parseNext()
      }
      _next.isDefined
    }
  }

  def parseNext(): Option[Value[_]] = {
    parser.ws()
    parser.currentChar() match {
      case ']' =>
        parser.advance()
        finished = true
        None
      // End of input
      case JsonTokenizer.EOI =>
        finished = true
        None
      case _ =>
        val value: Value[_] = parser.retrieveNextValue()
        //Consume every whitespace until , or ]
        parser.ws()
        // Skips the comma separator so the following parse starts at the next element or at the
        // bracket.
        parser.ws(',')
        Some(value)
    }
  }

  override def next(): Value[_] = {
    if (hasNext) {
      val value = _next.get
      _next = None
      value
    } else {
      // Reached once the closing bracket or end of input has been seen.
      throw new JsonReaderException("No more JSON Array values.", parser.location())
    }
  }
}

object StreamingJsonValueIterator {

  def apply(parser: InMemoryJsonParser) = new StreamingJsonValueIterator(parser)
}
