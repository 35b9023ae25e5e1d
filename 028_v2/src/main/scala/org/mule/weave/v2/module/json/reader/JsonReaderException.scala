/*
 * Builds JSON reader errors from a JsonLocation. The message names the unexpected character or
 * end-of-input, the input name, the line:column position and what was expected.
 */
package org.mule.weave.v2.module.json.reader

import org.mule.weave.v2.exception.ReaderException
import org.mule.weave.v2.module.json.reader.indexed.JsonLocation

class JsonReaderException(val message: String, val location: JsonLocation) extends Exception with ReaderException

object JsonReaderException extends Serializable {

  def apply(target: String, location: JsonLocation, errorChar: Char, inputName: String): JsonReaderException = {
    val index: Long = location.index
    val line: Int = location.line
    val col: Int = location.column
    // '\uffff' marks the end of the input
    val isEOI = errorChar == '\uffff'
    val message =
      // End-of-input at index 0 means nothing was read, so a plain empty-input message replaces
      // the positional one.
      if (isEOI && index == 0) {
        s"Unable to parse empty input"
      } else {
        val unexpected = if (!isEOI) {
          val c = if (Character.isISOControl(errorChar)) "\\u%04x".format(errorChar.toInt) else errorChar
          s"character '$c'"
        } else "end-of-input"
        s"Unexpected $unexpected at $inputName@[$line:$col] (line:column), expected $target"
      }
    new JsonReaderException(message, location)
  }
}
