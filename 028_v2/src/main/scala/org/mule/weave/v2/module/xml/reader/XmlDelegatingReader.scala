/*
 * Wraps an XML source in a seekable stream, opened at construction, and picks the concrete reader
 * lazily on the first read. It uses the indexed reader when the stream is not in memory, indexing
 * is enabled in the settings and the charset is supported by the byte-location parser. Otherwise
 * it uses the plain XmlReader. Later reads reuse that delegate. The companion's apply methods only
 * turn a file, stream, string or provider into a SourceProvider.
 */
package org.mule.weave.v2.module.xml.reader

import java.io.{File, InputStream}
import java.nio.charset.Charset

import org.mule.weave.v2.io.SeekableStream
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.reader.{Reader, SourceProvider, SourceProviderAwareReader}
import org.mule.weave.v2.module.xml.XmlDataFormat

class XmlDelegatingReader(override val sourceProvider: SourceProvider,
                          val settings: XmlReaderSettings)(implicit ctx: EvaluationContext) extends Reader with SourceProviderAwareReader {

  override def dataFormat: Option[DataFormat[_, _]] = Some(new XmlDataFormat())

  private val seekableStream: SeekableStream = SeekableStream(sourceProvider.asInputStream)

  lazy val reader = createReader(seekableStream)

  def createReader(seekableStream: SeekableStream): Reader = {
    val charset = sourceProvider.charset()
    // Whichever reader is chosen reads a new SourceProvider over the shared seekable stream,
    // keeping the original charset.
    val newSourceProvider = SourceProvider(seekableStream, charset)
    if (!seekableStream.inMemoryStream && settings.indexedReader && supportsByteLocationParser(charset)) {
      new XmlIndexedReader(newSourceProvider, settings)
    } else {
      new XmlReader(newSourceProvider, this.settings)
    }
  }

  def supportsByteLocationParser(charset: Charset): Boolean = {
    // Compares charset names case-insensitively, so only UTF-8, ISO-8859-1 and US-ASCII qualify.
    charset.name().equalsIgnoreCase("UTF-8") ||
      charset.name().equalsIgnoreCase("ISO-8859-1") ||
      charset.name().equalsIgnoreCase("US-ASCII")
  }

  override def doRead(name: String): Value[_] = {
    reader.read(name)
  }

  override def getName(): String = "Xml"
}

object XmlDelegatingReader {

  /**
   * The encoding defaults to UTF-8. Charset.forName throws for unknown or illegal names before any
   * reader is built.
   */
  def apply(file: File, encoding: String = "UTF-8", settings: XmlReaderSettings)(implicit ctx: EvaluationContext) = {
    new XmlDelegatingReader(SourceProvider(file, Charset.forName(encoding)), settings)
  }

  def apply(inputStream: InputStream, encoding: String, settings: XmlReaderSettings)(implicit ctx: EvaluationContext) = {
    new XmlDelegatingReader(SourceProvider(inputStream, Charset.forName(encoding)), settings)
  }

  def apply(content: String, settings: XmlReaderSettings)(implicit ctx: EvaluationContext) = {
    new XmlDelegatingReader(SourceProvider(content), settings)
  }

  def apply(sourceProvider: SourceProvider, settings: XmlReaderSettings)(implicit ctx: EvaluationContext) = {
    new XmlDelegatingReader(sourceProvider, settings)
  }

}
