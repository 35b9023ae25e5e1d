/*
 * Decodes JSON string content held in a BufferedCharSequence, turning backslash escapes into the
 * characters they stand for. The reader's position is a raw index into the escaped source, so seek
 * and position work in source offsets, not decoded ones. read decodes a bounded number of
 * characters from that position and moves past the raw characters it consumed, while readAll
 * decodes the whole source from offset 0. Decoding stops quietly at the end of the source or at an
 * escape it cannot decode.
 */
package org.mule.weave.v2.module.json.reader.indexed

import org.mule.weave.v2.model.structure._

import scala.annotation.switch

class UnescapedJsonBufferedCharSequenceReader(bcs: BufferedCharSequence) extends StreamSourceBufferedCharSequenceReader[UnescapedJsonBufferedCharSequenceReaderPosition] {

  private var _position = UnescapedJsonBufferedCharSequenceReaderPosition(0)

  override def reset(): Unit = {
    seek(UnescapedJsonBufferedCharSequenceReaderPosition(0))
  }

  override def seek(position: UnescapedJsonBufferedCharSequenceReaderPosition): Unit = {
    _position = position
  }

  override def position(): UnescapedJsonBufferedCharSequenceReaderPosition = {
    _position
  }

  override def read(length: Int): Option[String] = {
    val unescapeChars = unescapeCharsUntilSize(_position.index, length, bcs)
    // An empty result means nothing could be decoded, such as at the end of the source, so the
    // position stays put and later calls keep returning None.
    if (unescapeChars.unescaped.isEmpty) {
      None
    } else {
      // For the raw text a\nb, read(2) from 0 decodes 'a' and the newline escape, so lastIndexRead
      // is 2 and the position moves to 3, the 'b'.
      _position = UnescapedJsonBufferedCharSequenceReaderPosition(unescapeChars.lastIndexRead + 1)
      Some(unescapeChars.unescaped)
    }
  }

  // Unescapes up to `length` characters starting at the raw `offset`; stops early when the source ends
   private def unescapeCharsUntilSize(offset: Int, length: Int, source: CharSequence): UnescapeChars = {
    // charsCounter counts decoded characters and index counts raw ones, so an escape uses 2 or 6
    // raw characters but counts once toward length.
    var charsCounter = 0
    var index = offset
    val b = new java.lang.StringBuilder
    while (charsCounter<length) {
      try {
        val charAt = source.charAt(index)
        var nextIndex = index + 1
        if (charAt == '\\') {
          val controlChar: Char = source.charAt(nextIndex)
          nextIndex+=1
          (controlChar: @switch) match {
            case '\\' =>
              b.append('\\')
            case '/' =>
              b.append('/')
            case '"' =>
              b.append('"')
            case 'b' =>
              b.append('\b')
            case 'f' =>
              b.append('\f')
            case 'n' =>
              b.append('\n')
            case 'r' =>
              b.append('\r')
            case 't' =>
              b.append('\t')
            case 'u' =>
              val hexChars = new Array[Char](4)
              var idx = 0
              while (idx < 4) {
                val unicodeChar = source.charAt(nextIndex)
                nextIndex+=1
                hexChars(idx) = unicodeChar
                idx += 1
              }
              // A non-hex digit makes parseInt throw; the catch below ends the run.
              val codePoint: Int = Integer.parseInt(new String(hexChars), 16)
              b.appendCodePoint(codePoint)
          }
        } else {
          b.append(charAt)
        }
        index = nextIndex
        charsCounter+=1
      } catch {
        // Any failure, including reading past the end or an escape letter with no case, ends the
        // run; index still marks the start of the failed character, so a partial escape is not
        // counted as read.
        case _:Exception =>
          return UnescapeChars(index-1,b.toString)
      }
    }
    UnescapeChars(index-1,b.toString)
  }

  override def readAll(): String = {
    // The raw length is an upper bound on the decoded length, so this decodes the whole source
    // from 0 whatever the current position was.
    val unescapeChars = bcs.toString
    _position = UnescapedJsonBufferedCharSequenceReaderPosition(unescapeChars.length)
    unescapeCharsUntilSize(0,unescapeChars.length,unescapeChars).unescaped
  }
}

object UnescapedJsonBufferedCharSequenceReader {
  def apply(cs: BufferedCharSequence): UnescapedJsonBufferedCharSequenceReader = new UnescapedJsonBufferedCharSequenceReader(cs)
}

case class UnescapeChars(lastIndexRead: Int, unescaped: String)

case class UnescapedJsonBufferedCharSequenceReaderPosition(index: Int) extends StreamSourceBufferedCharSequencePosition
