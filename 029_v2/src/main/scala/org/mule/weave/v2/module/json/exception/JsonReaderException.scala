/*
 * Holds a JSON parse failure with its location; the companion builds the readable message from the
 * offending character and the expected token.
 */
package org.mule.weave.v2.module.json.exception

import org.mule.weave.v2.exception.ReaderException
import org.mule.weave.v2.module.json.reader.JsonTokenizer
import org.mule.weave.v2.module.json.reader.indexed.JsonLocation

class JsonReaderException(val message: String, val location: JsonLocation) extends RuntimeException with ReaderException

object JsonReaderException {
  def apply(target: String, location: JsonLocation, errorChar: Char, inputName: String): JsonReaderException = {
    val index = location.index
    val line = location.line
    val col = location.column
    // EOI marks that the input ran out, not a real character.
    val isEOI = errorChar == JsonTokenizer.EOI
    val message =
      // Running out at index 0 means nothing could be read at all.
      if (isEOI && index == 0) "Unable to parse empty input"
      else {
        val unexpected =
          if (!isEOI) {
            val c = if (Character.isISOControl(errorChar)) "\\u%04x" format errorChar.toInt else errorChar
            s"character '$c'"
          } else "end-of-input"

        s"Unexpected $unexpected at $inputName@[$line:$col] (line:column), expected $target"
      }
    new JsonReaderException(message, location)
  }
}
