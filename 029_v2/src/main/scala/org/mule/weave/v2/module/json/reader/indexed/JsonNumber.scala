/*
 * Parses a JSON number token on demand: the token's offset and length locate its text in the
 * source reader, and that text is read as ASCII and parsed into a spire Number that evaluate and
 * toString share.
 */
package org.mule.weave.v2.module.json.reader.indexed

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.values.NumberValue
import org.mule.weave.v2.module.reader.SourceReader
import spire.math.Number

class JsonNumber(token: Array[Long], override val sourceReader: SourceReader) extends JsonStreamPointerValue with NumberValue with EmptyLocationCapable {

  override def evaluate(implicit ctx: EvaluationContext): Number = {
    value
  }

  /**
   * Computed once, on first use; text that does not parse is rethrown as JsonNumberFormatException
   * carrying the text and this value's location.
   */
  lazy private val value: Number = {
    val length: Long = getLength();
    val number = sourceReader.readAsciiString(getOffset(), length)
    try {
      Number(number)
    } catch {
      case e: NumberFormatException => throw new JsonNumberFormatException(number, this.location())
    }
  }

  override def getOffset(): Long = {
    JsonTokenHelper.getOffset(token)
  }

  override def getLength(): Long = {
    JsonTokenHelper.getValueLength(token)
  }

  override def toString(): String = {
    s"JsonNumber(${value})"
  }
}
