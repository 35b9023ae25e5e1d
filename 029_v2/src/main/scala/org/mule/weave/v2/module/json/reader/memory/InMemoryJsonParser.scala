/*
 * Parses JSON text from a SourceReader into DataWeave values, using the cursor methods of
 * JsonTokenizer. parse reads one value through retrieveNextValue, which recurses into
 * retrieveArray and retrieveObject to build fully materialized containers, and then calls eof().
 * retrieveNextStreamingValue instead stops just inside an opening bracket or brace and hands this
 * parser, and so its shared cursor, to lazy iterators. Numbers are first collected as text in a
 * StringBuilder and then converted.
 */
package org.mule.weave.v2.module.json.reader.memory

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.module.json.reader.JsonSettings
import org.mule.weave.v2.module.json.reader.JsonTokenizer
import org.mule.weave.v2.module.json.reader.indexed.JsonNumberFormatException
import org.mule.weave.v2.module.reader.SourceReader
import org.mule.weave.v2.parser.location.DefaultLocationCapable
import spire.math.Number

import scala.annotation.switch
import scala.annotation.tailrec
import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable.ListBuffer

class InMemoryJsonParser(override val name: String, override val input: SourceReader, val settings: JsonSettings = new JsonSettings())(implicit ctx: EvaluationContext) extends JsonTokenizer {

  /**
   * Consumes c only when it is the cursor character, and appends it to builder only then, so
   * builder holds exactly the text that was read.
   */
  private def ch(c: Char, builder: StringBuilder): Boolean = {
    val ret = advanceIf(c)
    if (ret)
      builder.append(c)
    ret
  }

  private def readNumber(): Number = {
    // A fraction sets this flag and an exponent clears it: "-12.50" goes through BigDecimal, while
    // "1.5e3" goes straight to Number(numberStr).
    var bigDecimal = false
    val builder = new StringBuilder
    ch('-', builder)
    readInt(builder)
    bigDecimal = readFrac(builder)
    if (readExp(builder)) {
      bigDecimal = false
    }
    val numberStr = builder.toString()
    try {
      if (bigDecimal) {
        // If the BigDecimal route throws, the raw text is retried with Number. A
        // NumberFormatException from either route becomes a JsonNumberFormatException with the
        // current location.
        try {
          Number(BigDecimal(numberStr))
        } catch {
          case e: Exception =>
            Number(numberStr)
        }
      } else {
        Number(numberStr)
      }
    } catch {
      case e: NumberFormatException =>
        throw new JsonNumberFormatException(numberStr, location())
    }
  }

  private def readInt(builder: StringBuilder): Unit = {
    // A leading '0' is taken on its own, with no further integer digits. Any other start needs at
    // least one digit, or fail is called.
    if (!ch('0', builder)) {
      readOneOrMoreDigits(builder)
    }
  }

  private def readFrac(builder: StringBuilder): Boolean = {
    if (ch('.', builder)) {
      readOneOrMoreDigits(builder)
      true
    } else {
      false
    }
  }

  private def readExp(builder: StringBuilder): Boolean = {
    if (ch('e', builder) || ch('E', builder)) {
      // The empty block only moves an optional sign into builder; digits must follow.
      if (ch('-', builder) || ch('+', builder)) {}
      readOneOrMoreDigits(builder)
      true
    } else {
      false
    }
  }

  private def readOneOrMoreDigits(builder: StringBuilder): Unit = {
    if (readDigit(builder)) {
      readZeroOrMoreDigits(builder)
    } else {
      fail("readDigit")
    }
  }

  @tailrec
  protected final def readZeroOrMoreDigits(builder: StringBuilder): Unit = {
    if (readDigit(builder)) {
      readZeroOrMoreDigits(builder)
    }
  }

  protected def readDigit(builder: StringBuilder): Boolean = {
    // A non-digit is neither appended nor consumed. For a digit, the result of advance decides
    // whether reading goes on.
    cursorChar >= '0' && cursorChar <= '9' && advance(builder)
  }

  private def advance(builder: StringBuilder): Boolean = {
    builder.append(cursorChar)
    advance()
  }

  def readString(): String = {
    requireChar('"')
    val str = parseString()
    require('"')
    str
  }

  /**
   * Arrays and objects are not read here. The opening bracket is consumed, the location is taken
   * just after it, and the container reads its members later through this parser.
   */
  def retrieveNextStreamingValue(): Value[_] = {
    ws()
    (cursorChar: @switch) match {
      case '"' =>
        val jsonLocation = location()
        val str = readString()
        StringValue(str, DefaultLocationCapable(jsonLocation))
      case '[' =>
        advance()
        val jsonLocation = location()
        StreamingJsonArrayValue(StreamingJsonValueIterator(this), DefaultLocationCapable(jsonLocation))
      case '{' =>
        advance()
        val jsonLocation = location()
        LazyJsonObjectValue(new LazyJsonKeyValuePairIterator(this), DefaultLocationCapable(jsonLocation))
      case 'f' =>
        requireFalse()
        BooleanValue.FALSE_BOOL
      case 'n' =>
        requireNull()
        NullValue
      case 't' =>
        requireTrue()
        BooleanValue.TRUE_BOOL
      case '-' | '0' | '1' | '2' | '3' | '4' | '5' | '6' | '7' | '8' | '9' =>
        val jsonLocation = location()
        val number = readNumber()
        NumberValue(number, DefaultLocationCapable(jsonLocation))
      case _ => fail("false or true or null or {...} or [...] or number but was " + cursorChar + ".", location())
    }
  }

  def parse(): Value[_] = {
    // Trailing whitespace is skipped, and eof() then checks what remains after the single
    // top-level value.
    val value = retrieveNextValue()
    ws()
    eof()
    value
  }

  def retrieveNextValue(): Value[_] = {
    ws()
    (cursorChar: @switch) match {
      case '"' =>
        val jsonLocation = location()
        val str = readString()
        StringValue(str, DefaultLocationCapable(jsonLocation))
      case '[' => retrieveArray()
      case '{' => retrieveObject()
      case 'f' =>
        requireFalse()
        BooleanValue.FALSE_BOOL
      case 'n' =>
        requireNull()
        NullValue
      case 't' =>
        requireTrue()
        BooleanValue.TRUE_BOOL
      case '-' | '0' | '1' | '2' | '3' | '4' | '5' | '6' | '7' | '8' | '9' =>
        val jsonLocation = location()
        val number = readNumber()
        NumberValue(number, DefaultLocationCapable(jsonLocation))
      case _ => fail("false or true or null or {...} or [...] or number but was " + cursorChar + ".", location())
    }
  }

  private def retrieveArray(): ArrayValue = {
    val values = new ListBuffer[Value[_]]
    advance() // skip '['
    ws()
    // An immediate ']' is an empty array, so no member is read.
    if (cursorChar != ']') {
      readArrayMembers(values)
    }
    ws()
    require(']')
    // location() is taken after the closing bracket, so it points at the end of the array.
    new InMemoryJsonArray(ArraySeq(values, cachedSize = true), location())
  }

  @tailrec
  private def readArrayMembers(values: ListBuffer[Value[_]]): Unit = {
    val value: Value[_] = retrieveNextValue()
    values += value
    ws()
    // Recursion goes on only while ws(',') returns true. Otherwise the caller's require(']')
    // checks the close.
    if (ws(',')) {
      readArrayMembers(values)
    }
  }

  private def retrieveObject(): ObjectValue = {
    // ArrayBuffer keeps pairs in input order, and a repeated key is appended again rather than
    // replacing the earlier pair.
    val kvps = new ArrayBuffer[KeyValuePair]()
    //we skip the read of {
    advance()
    ws()
    if (cursorChar != '}') {
      readObjectMembers(kvps)
    }
    ws()
    require('}')
    new InMemoryJsonObject(ObjectSeq.createSimpleObject(kvps, cachedSize = true), location())
  }

  @tailrec
  private def readObjectMembers(kvps: ArrayBuffer[KeyValuePair]): Unit = {
    val keyStr = readKey()
    val value: Value[_] = retrieveNextValue()
    kvps += KeyValuePair(KeyValue(keyStr), value)
    ws()
    if (ws(',')) {
      readObjectMembers(kvps)
    }
  }

  /**
   * Reads the quoted key and its colon; retrieveNextValue skips any whitespace before the value
   * itself.
   */
  def readKey(): String = {
    val keyStr = readString()
    ws()
    require(':')
    keyStr
  }

  def appendCharAndAdvance(builder: StringBuilder): Boolean = {
    builder.append(cursorChar)
    advance()
  }

  // Bit-mask quick check for plain characters (no control chars, quote or backslash among them)
  def canReadChar: Boolean = ((1L << cursorChar) & ((31 - cursorChar) >> 31) & 0x7ffffffbefffffffL) != 0L
}
