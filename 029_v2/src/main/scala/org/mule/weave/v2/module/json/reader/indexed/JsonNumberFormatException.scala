/*
 * Execution error raised when a JSON number token's text cannot be parsed; the message quotes that
 * text, and the location points at the token.
 */
package org.mule.weave.v2.module.json.reader.indexed

import org.mule.weave.v2.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class JsonNumberFormatException(invalidNumber: String, val location: Location) extends RuntimeException with ExecutionException {
  override def message: String = {
    s"Invalid number exception :'$invalidNumber'"
  }
}
