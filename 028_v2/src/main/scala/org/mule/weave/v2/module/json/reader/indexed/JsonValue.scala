/*
 * Turns one entry of an indexed JSON token array into a DataWeave value. apply reads the token at
 * the given index and dispatches on its type code. Strings, numbers, booleans and null are wrapped
 * directly. Objects and arrays first look up the range of their children in the location caches.
 * That range comes from the start token's depth and from a location-cache index, which the caller
 * either passes in or which is looked up from the position just before the start token.
 */
package org.mule.weave.v2.module.json.reader.indexed

import org.mule.weave.v2.model.values._
import org.mule.weave.v2.module.reader.SourceReader
import org.mule.weave.v2.module.xml.reader.indexed.{LocationCaches, TokenArray}

trait JsonValue

object JsonValue {

  implicit def apply(index: Long, tokens: TokenArray, locationCaches: LocationCaches, input: SourceReader, lcIndexMaybe: Option[Long] = None, inputName: String): Value[_] = {
    val token = tokens(index)
    // Only value-start types have a case, so Key, ObjectEnd or ArrayEnd tokens raise a MatchError.
    // The index must therefore point at the start of a value.
    IndexedJsonReaderToken.getTokenType(token) match {
      case JsonTokenType.ObjectStart => createJsonObject(index, lcIndexMaybe, tokens, locationCaches, input, inputName, token)
      case JsonTokenType.String => new JsonString(token, input)
      case JsonTokenType.ArrayStart => createJsonArray(index, lcIndexMaybe, tokens, locationCaches, input, inputName, token)
      case JsonTokenType.Number => new JsonNumber(token, input)
      case JsonTokenType.True => new JsonBoolean(true)
      case JsonTokenType.False => new JsonBoolean(false)
      case JsonTokenType.Null => new JsonNull(token)
    }
  }

  def createJsonArray(index: Long, lcIndexMaybe: Option[Long], tokens: TokenArray, locationCaches: LocationCaches, input: SourceReader, inputName: String, startToken: Array[Long]): Value[_] = {
    val (firstLcIndex, lastLcIndex) = getFirstAndLastLcIndex(index, lcIndexMaybe, tokens, locationCaches)
    new JsonArray(index, firstLcIndex, lastLcIndex, tokens, locationCaches, input, inputName, startToken)
  }

  def createJsonObject(index: Long, lcIndexMaybe: Option[Long], tokens: TokenArray, locationCaches: LocationCaches, input: SourceReader, inputName: String, startToken: Array[Long]): Value[_] = {
    val (firstLcIndex, lastLcIndex) = getFirstAndLastLcIndex(index, lcIndexMaybe, tokens, locationCaches)
    new JsonObject(index, firstLcIndex, lastLcIndex, tokens, locationCaches, input, inputName, startToken)
  }

  def getFirstAndLastLcIndex(startTokenIndex: Long, lcIndexMaybe: Option[Long], tokens: TokenArray, locationCaches: LocationCaches): (Long, Long) = {
    val depth = IndexedJsonReaderToken.getDepth(tokens(startTokenIndex))
    // When no cache index is supplied, the lookup uses the token position just before the
    // container's start token, at the container's own depth.
    val lcIndex = lcIndexMaybe.getOrElse(locationCaches.indexOf(startTokenIndex - 1, depth))
    locationCaches.getFirstAndLastChildren(lcIndex, depth)
  }

}
