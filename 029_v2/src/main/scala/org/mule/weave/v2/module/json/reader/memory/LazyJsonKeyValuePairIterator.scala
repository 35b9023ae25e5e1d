package org.mule.weave.v2.module.json.reader.memory

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.values.KeyValue
import org.mule.weave.v2.model.values.ObjectSeqObjectValue
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.json.exception.JsonReaderException
import org.mule.weave.v2.module.json.reader.JsonTokenizer
import org.mule.weave.v2.parser.location.DefaultLocationCapable

/**
 * Yields one JSON object's members as the shared parser reaches them, so pairs come strictly in
 * input order.
 */
class LazyJsonKeyValuePairIterator(parser: InMemoryJsonParser)(implicit ctx: EvaluationContext) extends Iterator[KeyValuePair] {

  var finished = false

  /**
    * Holds the next JSON KVP Value once it has been parsed
    */
  private var _next: Option[KeyValuePair] = None

  /**
    * Value that represents the previous retrieve value for the previous key
    */
  private var _previousValue: Option[Value[_]] = None

  override def hasNext(): Boolean = {
    if (!finished) {
      // Caching the parsed pair keeps repeated hasNext calls from advancing the parser.
      if (_next.isEmpty) {
        _next = parseNext()
      }
      _next.isDefined
    } else {
      false
    }
  }

  def parseNext(): Option[KeyValuePair] = {
    consumePreviousValue()
    parser.ws()
    val nextChar = parser.currentChar()
    nextChar match {
      // The closing brace is consumed so parsing continues after this object.
      case '}' =>
        parser.advance()
        finished = true
        None
      // end of input
      case JsonTokenizer.EOI =>
        finished = true
        None
      case _ =>
        val keyValuePair = parseNextKeyValuePair()
        Some(keyValuePair)
    }
  }

  /**
   * Before the next key can be read, a nested array or object value must be iterated to its end so
   * the shared parser sits past it; then whitespace and one separating comma are skipped.
   */
  def consumePreviousValue(): Unit = {
    _previousValue match {
      case Some(value) =>
        value.evaluate match {
          case arr: ArraySeq =>
            consumeIterator(arr.toIterator)
          case obj: ObjectSeq =>
            consumeIterator(obj.toIterator)
          case _ =>
        }
        parser.ws()
        parser.ws(',')
      case None =>
    }
  }

  def consumeIterator(it: Iterator[_]) = {
    while (it.hasNext) {
      it.next()
    }
  }

  def parseNextKeyValuePair(): KeyValuePair = {
    val keyStartLocation = parser.location()
    val keyName = parser.readKey()
    val value = parser.retrieveNextStreamingValue()
    _previousValue = Some(value)
    KeyValuePair(KeyValue(keyName, DefaultLocationCapable(keyStartLocation)), value)
  }

  override def next(): KeyValuePair = {
    // Once exhausted, next throws rather than returning a pair.
    if(hasNext) {
      val value = _next.get
      _next = None
      value
    } else {
      throw new JsonReaderException("No more JSON Key Value Pairs.", parser.location())
    }
  }
}

object LazyJsonObjectValue {
  def apply(kvps: Iterator[KeyValuePair], locationCapable: DefaultLocationCapable): ObjectSeqObjectValue = {
    //The behavior of the Object is not the one applied in memory, where if you duplicate a key you override the first value
    //In this case the same key is allowed twice.
    new ObjectSeqObjectValue(ObjectSeq(kvps), locationCapable)
  }
}
