/*
 * Reads characters one at a time from a stream that cannot be searched or rewound. The companion
 * object wraps an InputStream in a decoder for a charset name or a Charset, and the class buffers
 * it. It counts characters in _charOffset and keeps one character of lookahead in _next, so
 * lookAheadAscii can peek and the next read returns the same character. Seeking and reading a
 * string from a given position both throw.
 */
package org.mule.weave.v2.module.csv.reader.parser

import java.io.{BufferedReader, InputStream, InputStreamReader, Reader}
import java.nio.charset.Charset

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.reader.SourceReader

object StreamingSourceReader {

  def apply(inputStream: InputStream, charset: String)(implicit ctx: EvaluationContext): StreamingSourceReader = {
    new StreamingSourceReader(new InputStreamReader(inputStream, charset))
  }

  def apply(inputStream: InputStream, charset: Charset)(implicit ctx: EvaluationContext): StreamingSourceReader = {
    new StreamingSourceReader(new InputStreamReader(inputStream, charset))
  }

}

class StreamingSourceReader(reader: Reader)(implicit ctx: EvaluationContext) extends SourceReader {

  private val _bufferedReader: BufferedReader = new BufferedReader(reader)
  private var _next: Option[Char] = None
  /**
   * Starts at -1 so that the position is 0 once the first character has been read.
   */
  private var _charOffset: Int = -1

  override def readEncodedString(startPosition: Long, length: Long): String = {
    throw new RuntimeException("Streaming reader does not support seek operations.")
  }

  override def readAsciiString(startPosition: Long, length: Long): String = {
    throw new RuntimeException("Streaming reader does not support seek operations.")
  }

  override def seek(position: Long): Unit = {
    throw new RuntimeException("Streaming reader does not support seek operations.")
  }

  override def inMemoryReader(): Boolean = {
    false
  }

  override def position(): Long = {
    _charOffset
  }

  override def previousPosition(): Long = {
    _charOffset - 1
  }

  override def close(): Unit = {
    _bufferedReader.close()
  }

  /**
   * A peeked character is returned without advancing the offset again, because it was counted when
   * it was first read. At end of stream the offset stays unchanged.
   */
  override def read(): Char = {
    if (_next.isDefined) {
      val result: Char = _next.get
      _next = None
      result
    } else {
      val value = _bufferedReader.read()
      if (value < 0) {
        // End of stream marker
        '\uffff'
      } else {
        _charOffset = _charOffset + 1;
        value.toChar
      }
    }
  }

  override def lookAheadAscii(): Char = {
    if (_next.isEmpty) {
      _next = Some(read())
    }
    _next.get
  }
}
