package org.mule.weave.v2.io

import java.io.InputStream
import java.nio.ByteBuffer

class ByteBufferSeekableStream(allocate: ByteBuffer) extends InputStream with SeekableStream {

  override def position(): Long = allocate.position()

  override def seek(position: Long): Unit = allocate.position(position.toInt)

  override def read(b: Array[Byte], off: Int, len: Int): Int = {
    if (allocate.remaining() == 0) {
      -1
    } else {
      val startPosition = allocate.position()
      allocate.get(b, off, Math.min(len, allocate.remaining()))
      // This is the number of bytes actually copied, at most the smaller of len and remaining.
      allocate.position() - startPosition
    }
  }

  override def read(): Int = {
    if (allocate.remaining() == 0) {
      -1
    } else {
      // Masking maps the signed byte to 0..255, so -1 only ever signals end of stream.
      allocate.get() & 0xff
    }
  }

  override def toString(): String = {
    // Decodes the whole backing array and ignores the current position.
    new String(allocate.array())
  }

  override def inMemoryStream(): Boolean = true

  override def close(deleteFile: Boolean): Unit = {
    close()
  }

}
