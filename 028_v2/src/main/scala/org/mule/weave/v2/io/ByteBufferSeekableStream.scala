/*
 * Exposes a ByteBuffer as a seekable InputStream, using the buffer's own position as the read
 * cursor, so reads and seeks move the same state.
 */
package org.mule.weave.v2.io

import java.io.InputStream
import java.nio.ByteBuffer

class ByteBufferSeekableStream(buffer: ByteBuffer) extends InputStream with SeekableStream {

  override def position(): Long = buffer.position()

  /**
   * The Long position is narrowed to Int.
   */
  override def seek(position: Long): Unit = buffer.position(position.toInt)

  override def read(b: Array[Byte], off: Int, len: Int): Int = {
    if (buffer.remaining() == 0) {
      -1
    } else {
      val startPosition = buffer.position()
      // Copies at most what remains: with 3 bytes left and len 10, it copies 3 and returns 3.
      buffer.get(b, off, Math.min(len, buffer.remaining()))
      buffer.position() - startPosition
    }
  }

  override def read(): Int = {
    if (buffer.remaining() == 0) {
      -1
    } else {
      // Masking turns byte -1 into 255, so only an empty buffer returns -1.
      buffer.get() & 0xff
    }
  }

  override def toString(): String = {
    // Decodes the whole backing array with the default charset, regardless of position.
    new String(buffer.array())
  }

  override def inMemoryStream(): Boolean = true

  /**
   * The deleteFile flag is ignored.
   */
  override def close(deleteFile: Boolean): Unit = {
    close()
  }

}
