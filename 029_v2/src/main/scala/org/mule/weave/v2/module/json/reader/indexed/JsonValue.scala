/*
 * Declares the contract for JSON values backed by a byte range of the source, and the factory that
 * builds the root value from an indexed token array. JsonRootValue picks the value class from the
 * first token's type and hands containers the tokens and location caches.
 */
package org.mule.weave.v2.module.json.reader.indexed

import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.reader.SourceReader
import org.mule.weave.v2.module.xml.reader.indexed.{LocationCaches, TokenArray}
import org.mule.weave.v2.parser.exception.WeaveRuntimeException
import org.mule.weave.v2.parser.location.LocationCapable

import java.io.OutputStream
import java.nio.charset.Charset

trait JsonStreamPointerValue extends JsonValue with LocationCapable {
  /**
   * Copies the value's raw source bytes without decoding them.
   */
  def writeTo(os: OutputStream): Unit = {
    sourceReader.copyBytesTo(getOffset(), getLength().toInt, os)
  }

  def charset: Charset = {
    // Fails, reporting this value's location, when the reader exposes no charset.
    sourceReader.charset.getOrElse(throw new WeaveRuntimeException("Source Reader doesn't have charset", this.location()))
  }

  def getOffset(): Long

  def getLength(): Long

  def sourceReader: SourceReader
}

object JsonRootValue {
  implicit def apply(tokens: TokenArray,
                     locationCaches: LocationCaches,
                     input: SourceReader,
                     inputName: String): Value[_] = {
    val token: Array[Long] = tokens(0)
    // lastLcIndex is the size of the cache at index 1 minus one, so 3 entries give 2; with no such
    // cache it is -1.
    val lastLcIndex = if (locationCaches.size > 1) {
      val childrenLC = locationCaches(1)
      childrenLC.size - 1
    } else {
      -1
    }

    // Containers start at token 0 and cache index 0, and scalars keep only the token; any other
    // type code, such as Key, ends in a MatchError.
    JsonTokenHelper.getTokenType(token) match {
      case JsonTokenType.ObjectStart => new JsonObject(0, 0, lastLcIndex, tokens, locationCaches, input, inputName, token)
      case JsonTokenType.ArrayStart => new JsonArray(0, 0, lastLcIndex, tokens, locationCaches, input, inputName, token)
      case JsonTokenType.String => new JsonString(token, input)
      case JsonTokenType.Number => new JsonNumber(token, input)
      case JsonTokenType.True => new JsonBoolean(true)
      case JsonTokenType.False => new JsonBoolean(false)
      case JsonTokenType.Null => new JsonNull(token)
    }
  }
}
