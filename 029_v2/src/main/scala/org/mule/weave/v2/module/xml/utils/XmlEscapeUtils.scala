/*
 * Decodes XML escapes into plain text: the five named entities and decimal or hexadecimal numeric
 * character references. Strings and other char sequences are decoded at once, while a
 * BufferedCharSequence is wrapped in a reader that decodes lazily on each read. Both paths go
 * through unescapeCharsUntilSize, which tries the named entities first and numeric references
 * second, and copies any '&' that matches neither as a literal character. The reader keeps only a
 * raw source index, which each read moves to one past the last source character it consumed.
 */
package org.mule.weave.v2.module.xml.utils

import org.mule.weave.v2.model.structure.BufferedCharSequence
import org.mule.weave.v2.model.structure.StreamSourceBufferedCharSequence
import org.mule.weave.v2.model.structure.StreamSourceBufferedCharSequencePosition
import org.mule.weave.v2.model.structure.StreamSourceBufferedCharSequenceReader
import org.mule.weave.v2.module.json.reader.indexed.UnescapeChars

object XmlEscapeUtils {

  def unescapeXml(input: String): CharSequence = {
    unescapeCharsUntilSize(0, input.length, input).unescaped
  }

  def unescapeXml(input: CharSequence): CharSequence = {
    input match {
      case s: String          => unescapeCharsUntilSize(0, s.length, s).unescaped
      // The buffered input is never turned into a String here; decoding happens only as the
      // returned sequence pulls characters through the reader.
      case s: BufferedCharSequence => StreamSourceBufferedCharSequence(UnescapedXmlBufferedCharSequenceReader(s))
      case chars => {
        val source = chars.toString
        unescapeCharsUntilSize(0, source.length, source).unescaped
      }
    }
  }

  /**
   * length counts output characters, not source characters: an entity or a surrogate pair counts
   * as one. For "a&lt;b" with length 2 the result is "a<" and lastIndexRead is 4, the ';'.
   */
  def unescapeCharsUntilSize(offset: Int, length: Int, source: CharSequence): UnescapeChars = {
    var charsCounter = 0
    var index = offset
    val builder = new StringBuilder
    // charsCounter counts output units. A decoded entity or a copied surrogate pair adds one,
    // however many source characters it used.
    while (charsCounter < length) {
      try {
        val charAt = source.charAt(index)
        var consumed = 0
        if (charAt == '&') {
          consumed = unescapeEntity(source, index, builder)
          if (consumed != 0) {
            index += consumed
          } else {
            builder.append(charAt)
            index += 1
            if (Character.isHighSurrogate(charAt)) {
              val char2 = source.charAt(index)
              if (Character.isLowSurrogate(char2)) {
                builder.append(char2)
                index += 1
              }
            }
          }
        } else {
          builder.append(charAt)
          index += 1
          // A high surrogate followed by a low surrogate is copied as one unit, so a read of a
          // given length never splits the pair.
          if (Character.isHighSurrogate(charAt)) {
            val char2 = source.charAt(index)
            if (Character.isLowSurrogate(char2)) {
              builder.append(char2)
              index += 1
            }
          }
        }
        charsCounter += 1
      } catch {
        // Running past the end of source ends the loop early with whatever was built. If offset is
        // already at the end, the result is empty and lastIndexRead is offset - 1.
        case _: IndexOutOfBoundsException =>
          return UnescapeChars(index - 1, builder.toString())
      }
    }
    // index has moved past the last consumed character, so index - 1 is the last source position
    // read.
    UnescapeChars(index - 1, builder.toString())
  }

  private def unescapeEntity(source: CharSequence, index: Int, builder: StringBuilder): Int = {
    // A return of 0 means no match and nothing was appended to builder, so the numeric attempt
    // starts from a clean state.
    var consumed = tryToUnescapeBasicEntity(source, index, builder)
    if (consumed == 0) {
      consumed = tryToUnescapeNumericEntity(source, index, builder)
    }
    consumed
  }

  /**
   * Characters are read only as far as each candidate needs. A short entity such as "&lt;" still
   * matches near the end of input, where a fixed five-character lookahead would throw.
   */
  private def tryToUnescapeBasicEntity(source: CharSequence, index: Int, builder: StringBuilder): Int = {
    var consumed = 0
    try {
      val chars = new Array[Char](5)
      chars(0) = source.charAt(index + 1)
      chars(1) = source.charAt(index + 2)
      chars(2) = source.charAt(index + 3)
      if (chars(0) == 'l' && chars(1) == 't' && chars(2) == ';') {
        builder.append("<")
        consumed = 4
      } else if (chars(0) == 'g' && chars(1) == 't' && chars(2) == ';') {
        builder.append(">")
        consumed = 4
      } else {
        chars(3) = source.charAt(index + 4)
        if (chars(0) == 'a' && chars(1) == 'm' && chars(2) == 'p' && chars(3) == ';') {
          builder.append("&")
          consumed = 5
        } else {
          chars(4) = source.charAt(index + 5)
          if (chars(0) == 'a' && chars(1) == 'p' && chars(2) == 'o' && chars(3) == 's' && chars(4) == ';') {
            builder.append("'")
            consumed = 6
          } else if (chars(0) == 'q' && chars(1) == 'u' && chars(2) == 'o' && chars(3) == 't' && chars(4) == ';') {
            builder.append("\"")
            consumed = 6
          }
        }
      }
      consumed
    } catch {
      case _: IndexOutOfBoundsException => consumed
    }
  }

  /**
   * Returns the number of source characters matched, or 0 with nothing appended. For "&#65;" the
   * digits are "65", parsed in base 10, so 'A' is appended and 5 is returned.
   */
  private def tryToUnescapeNumericEntity(source: CharSequence, index: Int, builder: StringBuilder): Int = {
    var consumed = 0
    try {
      if (source.charAt(index + 1) == '#') {
        var start = index + 2
        var isHex = false
        val firstChar = source.charAt(start)
        if (firstChar == 'x' || firstChar == 'X') {
          start += 1
          isHex = true
        }
        var end = start
        val entityBuffer = new StringBuilder
        var nextChar = source.charAt(end)
        // Hex letters are collected even without the 'x'. Base-10 parsing of such a buffer throws,
        // so "&#6a;" is treated as no match.
        while (nextChar >= '0' && nextChar <= '9' || nextChar >= 'a' && nextChar <= 'f' || nextChar >= 'A' && nextChar <= 'F') {
          entityBuffer.append(nextChar)
          end += 1
          nextChar = source.charAt(end)
        }
        if (entityBuffer.nonEmpty) {
          val semiColon = source.charAt(end)
          if (semiColon == ';') {
            var entityValue = 0
            try {
              if (isHex) entityValue = Integer.parseInt(entityBuffer.toString, 16)
              else entityValue = Integer.parseInt(entityBuffer.toString, 10)
              // Code points above 0xFFFF do not fit in one Char. For example "&#x10000;" appends
              // the two surrogates that Character.toChars returns.
              if (entityValue > 0xFFFF) {
                val chars = Character.toChars(entityValue)
                builder.append(chars(0))
                builder.append(chars(1))
              } else builder.append(entityValue.toChar)
              // The count covers the '&', '#', digits, optional 'x' and ';'. For "&#x41;" it is 2
              // + 2 + 1 + 1 = 6, and 'A' is appended.
              consumed = 2 + (end - start) + (if (isHex) 1
              else 0) + 1
            } catch {
              // Covers unparsable numbers and code points beyond the Unicode range
              case _: IllegalArgumentException =>
            }
          }
        }
      }
    } catch {
      // Input that ends before the ';' is not an entity. It returns 0, and the caller copies the
      // '&' literally.
      case _: IndexOutOfBoundsException =>
    }
    consumed
  }

}

/**
 * Reads decoded text out of a BufferedCharSequence on demand, keeping its place as an index into
 * the raw escaped source.
 */
class UnescapedXmlBufferedCharSequenceReader(bcs: BufferedCharSequence) extends StreamSourceBufferedCharSequenceReader[UnescapedXmlBufferedCharSequenceReaderPosition] {

  /**
   * An index into the escaped source, not into the decoded output. These two differ as soon as an
   * entity has been read.
   */
  private var _position = UnescapedXmlBufferedCharSequenceReaderPosition(0)

  /**
    * Moves the pointer of the Reader to the start of the stream
    */
  override def reset(): Unit = {
    seek(UnescapedXmlBufferedCharSequenceReaderPosition(0))
  }

  /**
    * Moves the pointer of the Reader to the given position
    *
    * @param position
    */
  override def seek(position: UnescapedXmlBufferedCharSequenceReaderPosition): Unit = {
    _position = position
  }

  /**
    * Obtains the current position of the pointer for this Reader
    *
    * @return
    */
  override def position(): UnescapedXmlBufferedCharSequenceReaderPosition = _position

  /**
    * Reads up to the given number of unescaped chars from the current position
    *
    * @param length
    * @return
    */
  override def read(length: Int): Option[String] = {
    val unescapeChars = XmlEscapeUtils.unescapeCharsUntilSize(_position.index, length, bcs)
    // An empty result means the source has no characters left at this position, and the position
    // stays as it was.
    if (unescapeChars.unescaped.isEmpty) {
      None
    } else {
      // Resuming one past lastIndexRead makes the next read start after a whole entity. For
      // "&lt;x" a read of 1 gives "<" and the next read starts at 4.
      _position = UnescapedXmlBufferedCharSequenceReaderPosition(unescapeChars.lastIndexRead + 1)
      Some(unescapeChars.unescaped)
    }
  }

  override def readAll(): String = {
    // Decodes the whole source from index 0, whatever the current position, and leaves the reader
    // at the end. Each output unit consumes at least one source character, so passing
    // source.length as the length reaches the end.
    val source = bcs.toString
    _position = UnescapedXmlBufferedCharSequenceReaderPosition(source.length)
    XmlEscapeUtils.unescapeCharsUntilSize(0, source.length, source).unescaped
  }
}

object UnescapedXmlBufferedCharSequenceReader {
  def apply(cs: BufferedCharSequence): UnescapedXmlBufferedCharSequenceReader = {
    new UnescapedXmlBufferedCharSequenceReader(cs)
  }
}

/**
 * index is an offset into the raw, still-escaped source.
 */
case class UnescapedXmlBufferedCharSequenceReaderPosition(index: Int) extends StreamSourceBufferedCharSequencePosition
