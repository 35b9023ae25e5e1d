// Stand-in for the weave engine's source reader: random access over the bytes of a source (positions are byte offsets), with locations in it.
package org.mule.weave.v2.module.reader

import java.io.OutputStream
import java.nio.{ByteBuffer, CharBuffer}
import java.nio.charset.{Charset, CharsetDecoder, CoderResult, CodingErrorAction, StandardCharsets}

import org.mule.weave.v2.io.SeekableStream
import org.mule.weave.v2.model.EvaluationContext

trait SourceReader extends AutoCloseable {
  def charset: Option[Charset] = None

  /** The next character, or '\uFFFF' at the end. */
  def read(): Char

  def readAscii(): Char = read()

  def lookAheadAscii(): Char

  def position(): Long

  def previousPosition(): Long

  def seek(position: Long): Unit

  def readEncodedString(offset: Long, length: Long): String

  def readAsciiString(offset: Long, length: Long): String

  def copyBytesTo(offset: Long, length: Int, os: OutputStream): Unit =
    os.write(readEncodedString(offset, length).getBytes(charset.getOrElse(StandardCharsets.UTF_8)))

  def inMemoryReader(): Boolean = true

  override def close(): Unit = {}
}

class ByteArraySourceReader(bytes: Array[Byte], cs: Charset) extends SourceReader {
  private var pos: Int = 0
  private var prev: Int = 0
  private var pendingLow: Char = 0
  private val decoder: CharsetDecoder = cs.newDecoder()
    .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)
  private val ascii = cs == StandardCharsets.UTF_8 || cs == StandardCharsets.ISO_8859_1 || cs == StandardCharsets.US_ASCII

  override def charset: Option[Charset] = Some(cs)

  override def read(): Char = {
    prev = pos
    if (pendingLow != 0) {
      val c = pendingLow
      pendingLow = 0
      c
    } else if (pos >= bytes.length) {
      '\uFFFF'
    } else if (ascii && bytes(pos) >= 0) {
      pos += 1
      bytes(pos - 1).toChar
    } else {
      decodeOne()
    }
  }

  private def decodeOne(): Char = {
    decoder.reset()
    val out = CharBuffer.allocate(2)
    var end = pos + 1
    var done = false
    while (!done) {
      val in = ByteBuffer.wrap(bytes, pos, end - pos)
      out.clear()
      val result: CoderResult = decoder.decode(in, out, end >= bytes.length)
      if (out.position() > 0 && !result.isError) {
        pos = in.position()
        done = true
      } else if (end >= bytes.length) {
        pos = bytes.length
        return '\uFFFD'
      } else {
        end += 1
        decoder.reset()
      }
    }
    out.flip()
    val c = out.get()
    if (out.hasRemaining) pendingLow = out.get()
    c
  }

  override def lookAheadAscii(): Char = if (pos < bytes.length) bytes(pos).toChar else '\uFFFF'

  override def position(): Long = pos

  override def previousPosition(): Long = prev

  override def seek(position: Long): Unit = {
    pos = position.toInt
    pendingLow = 0
  }

  override def readEncodedString(offset: Long, length: Long): String = {
    val start = Math.max(0, Math.min(offset, bytes.length.toLong)).toInt
    val end = Math.min(bytes.length.toLong, offset + length).toInt
    new String(bytes, start, Math.max(0, end - start), cs)
  }

  override def readAsciiString(offset: Long, length: Long): String = readEncodedString(offset, length)

  override def copyBytesTo(offset: Long, length: Int, os: OutputStream): Unit = os.write(bytes, offset.toInt, length)
}

object SourceReader {
  def apply(provider: SourceProvider, charset: Option[Charset])(implicit ctx: EvaluationContext): SourceReader = {
    val bytes = provider.asInputStream match {
      case seekable: SeekableStream =>
        // Read from the start without moving the stream, which its other reader may still use.
        val position = seekable.position()
        seekable.seek(0)
        val all = seekable.readAllBytes()
        seekable.seek(position)
        all
      case other => try other.readAllBytes() finally other.close()
    }
    new ByteArraySourceReader(bytes, charset.getOrElse(provider.charset()))
  }

  def apply(provider: SourceProvider)(implicit ctx: EvaluationContext): SourceReader = apply(provider, None)

  def apply(text: String): SourceReader = new ByteArraySourceReader(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8)
}

/** A position in a source: its offset, line and column (both from 1) and the text of its line. */
class ReaderLocation(offset: Long, reader: SourceReader) {
  private lazy val before: String = reader.readEncodedString(0, offset)

  def index: Long = offset

  lazy val line: Int = before.count(_ == '\n') + 1

  lazy val column: Int = before.length - before.lastIndexOf('\n')

  lazy val lineText: String = {
    val start = before.lastIndexOf('\n') + 1
    val rest = reader.readEncodedString(offset, Int.MaxValue)
    val nl = rest.indexOf('\n')
    (before.substring(start) + (if (nl < 0) rest else rest.substring(0, nl))).stripSuffix("\r")
  }

  def locationString: String = lineText + "\n" + (" " * Math.max(0, column - 1)) + "^"

  override def toString: String = s"[$line:$column]"
}

object ReaderLocation {
  def apply(offset: Long, reader: SourceReader): ReaderLocation = new ReaderLocation(offset, reader)
}
