package org.mule.weave.v2.module.json.reader

import org.mule.weave.v2.module.json.exception.JsonReaderException
import org.mule.weave.v2.module.json.reader.indexed.JsonLocation
import org.mule.weave.v2.module.reader.{ReaderLocation, SourceReader}

import scala.annotation.switch

/**
 * Character-level reading of JSON text: one character of look-ahead (the cursor, '\uFFFF' at the
 * end), whitespace, literals, strings with their escapes, and errors that point at the cursor.
 */
trait JsonTokenizer {

  val name: String

  val input: SourceReader

  private var started = false
  private var cursor: Char = JsonTokenizer.EOI
  private var offset: Long = 0L

  def cursorChar: Char = {
    if (!started) {
      started = true
      offset = input.position()
      cursor = input.read()
    }
    cursor
  }

  /** The byte offset of the cursor character in the input. */
  def cursorOffset: Long = {
    cursorChar
    offset
  }

  def currentChar(): Char = cursorChar

  /** Moves to the next character; false when the cursor was already at the end. */
  def advance(): Boolean = {
    if (cursorChar == JsonTokenizer.EOI) {
      false
    } else {
      offset = input.position()
      cursor = input.read()
      true
    }
  }

  def advanceIf(c: Char): Boolean = {
    if (cursorChar == c) {
      advance()
      true
    } else {
      false
    }
  }

  def ws(): Unit = {
    while (cursorChar == ' ' || cursorChar == '\n' || cursorChar == '\r' || cursorChar == '\t') {
      advance()
    }
  }

  /** Skips whitespace and then the given character with the whitespace after it, if it is there. */
  def ws(c: Char): Boolean = {
    ws()
    val found = advanceIf(c)
    if (found) ws()
    found
  }

  def eof(): Unit = {
    if (cursorChar != JsonTokenizer.EOI) fail("end-of-input")
  }

  def require(c: Char): Unit = {
    if (!advanceIf(c)) fail(s"'$c'")
  }

  def requireChar(c: Char): Unit = require(c)

  private def requireWord(word: String): Unit = {
    val start = location()
    var i = 0
    while (i < word.length) {
      if (!advanceIf(word.charAt(i))) fail(word, if (i == 0) start else location())
      i += 1
    }
  }

  def requireTrue(): Unit = requireWord("true")

  def requireFalse(): Unit = requireWord("false")

  def requireNull(): Unit = requireWord("null")

  /**
   * Reads the characters of a string whose opening quote was consumed, decoding escapes; the
   * cursor is left on the closing quote.
   */
  def parseString(): String = {
    val builder = new java.lang.StringBuilder
    while (cursorChar != '"') {
      (cursorChar: @switch) match {
        case JsonTokenizer.EOI => fail("'\"'")
        case '\\' =>
          advance()
          (cursorChar: @switch) match {
            case '"' => builder.append('"')
            case '\\' => builder.append('\\')
            case '/' => builder.append('/')
            case 'b' => builder.append('\b')
            case 'f' => builder.append('\f')
            case 'n' => builder.append('\n')
            case 'r' => builder.append('\r')
            case 't' => builder.append('\t')
            case 'u' =>
              var code = 0
              var i = 0
              while (i < 4) {
                advance()
                val digit = Character.digit(cursorChar, 16)
                if (digit < 0) fail("hexadecimal digit")
                code = code * 16 + digit
                i += 1
              }
              builder.append(code.toChar)
            case _ => fail("JSON escape sequence")
          }
          advance()
        case c if c < ' ' => fail("'\"'")
        case c =>
          builder.append(c)
          advance()
      }
    }
    builder.toString
  }

  def location(): JsonLocation = new JsonLocation(name, ReaderLocation(cursorOffset, input))

  def fail(target: String): Nothing = fail(target, location())

  def fail(target: String, location: JsonLocation): Nothing = throw JsonReaderException(target, location, cursorChar, name)
}

object JsonTokenizer {
  final val EOI = '\uFFFF'
}
