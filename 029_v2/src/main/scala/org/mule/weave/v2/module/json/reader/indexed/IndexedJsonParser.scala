package org.mule.weave.v2.module.json.reader.indexed

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.common.LocationCacheBuilder
import org.mule.weave.v2.module.json.reader.JsonTokenizer
import org.mule.weave.v2.module.reader.SourceReader
import org.mule.weave.v2.module.xml.reader.indexed.TokenArray

/**
 * Indexes JSON text instead of building values: one token per value or key (its byte offset,
 * length, type and depth) and the location caches that link each container to its entries. The
 * values read their text back from the input on demand.
 * A key sits one level below its object, with its value token right after it at the same depth; an
 * array element sits one level below its array. Keys and array elements get cache entries.
 */
class IndexedJsonParser(override val name: String, override val input: SourceReader)(implicit ctx: EvaluationContext) extends JsonTokenizer {

  private val tokens = ctx.registerCloseable(new TokenArray())
  private val cacheBuilder = new LocationCacheBuilder[Array[Long]](JsonTokenHelper)
  private var tokenCount = 0L

  def parse(): Value[_] = {
    ws()
    readValue(0, cached = true)
    ws()
    eof()
    val locationCaches = ctx.registerCloseable(cacheBuilder.build())
    JsonRootValue(tokens, locationCaches, input, name)
  }

  private def addToken(token: Array[Long], cached: Boolean): Long = {
    val index = tokenCount
    tokens += token
    tokenCount += 1
    if (cached) {
      cacheBuilder.addToken(index, JsonTokenHelper.getDepth(token))
    }
    index
  }

  private def readValue(depth: Int, cached: Boolean): Unit = {
    val offset = cursorOffset
    cursorChar match {
      case '{' =>
        val index = addToken(JsonTokenHelper.create(JsonTokenType.ObjectStart, depth, offset, 0), cached)
        advance()
        ws()
        if (cursorChar != '}') {
          readMembers(depth + 1)
        }
        ws()
        require('}')
        tokens(index) = JsonTokenHelper.create(JsonTokenType.ObjectStart, depth, offset, cursorOffset - offset)
      case '[' =>
        val index = addToken(JsonTokenHelper.create(JsonTokenType.ArrayStart, depth, offset, 0), cached)
        advance()
        ws()
        if (cursorChar != ']') {
          readElements(depth + 1)
        }
        ws()
        require(']')
        tokens(index) = JsonTokenHelper.create(JsonTokenType.ArrayStart, depth, offset, cursorOffset - offset)
      case '"' =>
        val (start, length, _) = readStringSpan()
        addToken(JsonTokenHelper.create(JsonTokenType.String, depth, start, length), cached)
      case 't' =>
        requireTrue()
        addToken(JsonTokenHelper.createTrue(depth, offset), cached)
      case 'f' =>
        requireFalse()
        addToken(JsonTokenHelper.createFalse(depth, offset), cached)
      case 'n' =>
        requireNull()
        addToken(JsonTokenHelper.createNull(depth, offset), cached)
      case '-' | '0' | '1' | '2' | '3' | '4' | '5' | '6' | '7' | '8' | '9' =>
        readNumber()
        addToken(JsonTokenHelper.create(JsonTokenType.Number, depth, offset, cursorOffset - offset), cached)
      case _ => fail("false or true or null or {...} or [...] or number but was " + cursorChar + ".")
    }
  }

  private def readMembers(depth: Int): Unit = {
    do {
      ws()
      if (cursorChar != '"') fail("'\"'")
      val (start, length, keyName) = readStringSpan()
      addToken(JsonTokenHelper.createKey(keyName, JsonTokenType.Key, depth, start, length), cached = true)
      ws()
      require(':')
      ws()
      readValue(depth, cached = false)
      ws()
    } while (advanceIf(','))
  }

  private def readElements(depth: Int): Unit = {
    do {
      ws()
      readValue(depth, cached = true)
      ws()
    } while (advanceIf(','))
  }

  /** The offset and byte length of a string's raw text (between its quotes) and its decoded text. */
  private def readStringSpan(): (Long, Long, String) = {
    advance()
    val start = cursorOffset
    val text = parseString()
    val length = cursorOffset - start
    require('"')
    (start, length, text)
  }

  private def readNumber(): Unit = {
    advanceIf('-')
    if (!advanceIf('0')) {
      readDigits()
    }
    if (advanceIf('.')) {
      readDigits()
    }
    if (advanceIf('e') || advanceIf('E')) {
      if (!advanceIf('-')) advanceIf('+')
      readDigits()
    }
  }

  private def readDigits(): Unit = {
    if (!isDigit) fail("readDigit")
    while (isDigit) advance()
  }

  private def isDigit: Boolean = cursorChar >= '0' && cursorChar <= '9'
}
