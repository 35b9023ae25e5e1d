// Stand-in for the weave engine's reader contract and its sources: a source gives bytes and a charset; a reader turns them into a value.
package org.mule.weave.v2.module.reader

import java.io.{ByteArrayInputStream, File, FileInputStream, InputStream}
import java.nio.charset.{Charset, StandardCharsets}

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.{DataFormat, MimeType}
import org.mule.weave.v2.module.option.Settings

trait Reader {
  def settings: Settings

  def getName(): String = getClass.getSimpleName

  def dataFormat: Option[DataFormat[_, _]]

  protected def doRead(name: String): Value[_]

  def read(name: String): Value[_] = doRead(name)
}

trait SourceProviderAwareReader {
  def sourceProvider: SourceProvider
}

trait SourceProvider {
  def asInputStream(implicit ctx: EvaluationContext): InputStream

  def charset(): Charset

  def mimeType: Option[MimeType] = None

  /** The whole text is already held in memory. */
  def inMemory: Boolean = false
}

object SourceProvider {
  val DEFAULT_CHARSET: Charset = StandardCharsets.UTF_8

  private class FileSourceProvider(file: File, cs: Charset, mime: Option[MimeType]) extends SourceProvider {
    override def asInputStream(implicit ctx: EvaluationContext): InputStream = new FileInputStream(file)

    override def charset(): Charset = cs

    override def mimeType: Option[MimeType] = mime
  }

  private class StreamSourceProvider(is: InputStream, cs: Charset, mime: Option[MimeType]) extends SourceProvider {
    override def asInputStream(implicit ctx: EvaluationContext): InputStream = is

    override def charset(): Charset = cs

    override def mimeType: Option[MimeType] = mime
  }

  private class StringSourceProvider(content: String) extends SourceProvider {
    override def asInputStream(implicit ctx: EvaluationContext): InputStream = new ByteArrayInputStream(content.getBytes(DEFAULT_CHARSET))

    override def charset(): Charset = DEFAULT_CHARSET

    override def inMemory: Boolean = true
  }

  def apply(file: File, charset: Charset): SourceProvider = new FileSourceProvider(file, charset, None)

  def apply(file: File, charset: Charset, mimeType: MimeType): SourceProvider = new FileSourceProvider(file, charset, Option(mimeType))

  def apply(is: InputStream): SourceProvider = new StreamSourceProvider(is, DEFAULT_CHARSET, None)

  def apply(is: InputStream, charset: Charset): SourceProvider = new StreamSourceProvider(is, charset, None)

  def apply(is: InputStream, charset: Charset, mimeType: MimeType): SourceProvider = new StreamSourceProvider(is, charset, Option(mimeType))

  def apply(content: String): SourceProvider = new StringSourceProvider(content)
}

/** A whole-file resource holder that closes what it is given. */
class ResourceManager extends AutoCloseable {
  private val open = scala.collection.mutable.ArrayBuffer[AutoCloseable]()

  def registerCloseable(c: AutoCloseable): Unit = open += c

  def closeResourceNow(c: AutoCloseable): Unit = {
    open -= c
    c.close()
  }

  override def close(): Unit = {
    open.foreach(_.close())
    open.clear()
  }
}
