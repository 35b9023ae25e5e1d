// Stand-in for the weave engine's seekable input: a stream that can go back to any earlier position.
package org.mule.weave.v2.io

import java.io.ByteArrayInputStream
import java.io.InputStream

import org.mule.weave.v2.model.EvaluationContext

trait SeekableStream extends InputStream {
  def position(): Long

  def seek(position: Long): Unit

  def inMemoryStream(): Boolean

  def resetStream(): Unit = seek(0)

  def close(deleteFile: Boolean): Unit = close()
}

/** Reads the whole input into memory once; every position stays reachable. */
class InMemorySeekableStream(bytes: Array[Byte]) extends SeekableStream {
  private var pos = 0

  override def read(): Int = if (pos < bytes.length) { pos += 1; bytes(pos - 1) & 0xff } else -1

  override def read(b: Array[Byte], off: Int, len: Int): Int = {
    if (len == 0) 0
    else if (pos >= bytes.length) -1
    else {
      val n = Math.min(len, bytes.length - pos)
      System.arraycopy(bytes, pos, b, off, n)
      pos += n
      n
    }
  }

  override def available(): Int = bytes.length - pos

  override def position(): Long = pos

  override def seek(position: Long): Unit = pos = position.toInt

  override def inMemoryStream(): Boolean = true
}

/** Keeps a stream that is not in memory in a temporary file, deleted on close. */
class FileSeekableStream(file: java.io.File) extends SeekableStream {
  private val raf = new java.io.RandomAccessFile(file, "r")

  override def read(): Int = raf.read()

  override def read(b: Array[Byte], off: Int, len: Int): Int = raf.read(b, off, len)

  override def position(): Long = raf.getFilePointer

  override def seek(position: Long): Unit = raf.seek(position)

  override def inMemoryStream(): Boolean = false

  override def close(): Unit = {
    raf.close()
    file.delete()
  }
}

object SeekableStream {
  /** A stream already in memory stays there; any other is copied to a temporary file. */
  def apply(is: InputStream, ctx: EvaluationContext): SeekableStream = is match {
    case s: SeekableStream => s
    case b: ByteArrayInputStream =>
      try new InMemorySeekableStream(b.readAllBytes()) finally b.close()
    case _ =>
      val file = java.io.File.createTempFile("weave-stream", ".tmp")
      file.deleteOnExit()
      try java.nio.file.Files.copy(is, file.toPath, java.nio.file.StandardCopyOption.REPLACE_EXISTING) finally is.close()
      val stream = new FileSeekableStream(file)
      if (ctx != null) ctx.registerCloseable(stream)
      stream
  }

  def apply(is: InputStream)(implicit ctx: EvaluationContext, d: DummyImplicit): SeekableStream = apply(is, ctx)
}
