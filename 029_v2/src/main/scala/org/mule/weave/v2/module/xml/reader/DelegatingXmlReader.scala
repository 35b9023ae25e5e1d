/*
 * Chooses one of three XML readers for a source and forwards every read to it. The constructor
 * wraps the source's input stream in a SeekableStream. On the first read, the lazy delegate is
 * built from that stream and the source's charset. It is the streaming reader when the settings
 * ask for streaming; otherwise it is the in-memory or the indexed reader, depending on where the
 * data already is, the settings and the charset. The companion object builds the SourceProvider
 * from a file, stream, string or existing provider, marking file and stream sources as
 * application/xml.
 */
package org.mule.weave.v2.module.xml.reader

import org.mule.weave.v2.io.SeekableStream
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.reader.{Reader, SourceProvider, SourceProviderAwareReader}
import org.mule.weave.v2.module.xml.XmlDataFormat
import org.mule.weave.v2.module.xml.reader.indexed.IndexedXmlReader
import org.mule.weave.v2.module.xml.reader.memory.InMemoryXmlReader
import org.mule.weave.v2.module.{DataFormat, MimeType}

import java.io.{File, InputStream}
import java.nio.charset.Charset

class DelegatingXmlReader(override val sourceProvider: SourceProvider, val settings: XmlReaderSettings)(implicit ctx: EvaluationContext) extends Reader with SourceProviderAwareReader {

  /**
   * Built at construction even though the delegate is built later; every delegate reads this one
   * stream rather than the original provider.
   */
  private val seekableStream: SeekableStream = SeekableStream(sourceProvider.asInputStream, ctx)
  /**
   * Evaluated on the first doRead, so settings changed on the shared settings object before that
   * read still decide which delegate is built.
   */
  private lazy val reader = createReader(seekableStream)


  override def doRead(name: String): Value[_] = {
    reader.read(name)
  }

  /**
   * Example: streaming false, indexedReader true, supportDtd false, data not in memory and a
   * UTF-16 charset gives the in-memory reader, because the charset check fails.
   */
  def createReader(seekableStream: SeekableStream): Reader = {
    val charset = sourceProvider.charset
    val newSourceProvider = SourceProvider(seekableStream, charset)
    if (settings.streaming) {
      new StreamingXmlReader(newSourceProvider, settings)
    } else {
      // The in-memory reader is used if the data is already in memory, indexing is turned off, the
      // charset is not supported for byte locations, or a DTD is supported (the index expands no entities).
      if (seekableStream.inMemoryStream || !settings.indexedReader || !supportsByteLocationParser(charset) || settings.supportDtd) {
        new InMemoryXmlReader(newSourceProvider, settings)
      } else {
        new IndexedXmlReader(newSourceProvider, settings)
      }
    }
  }

  /**
   * Charset.name() is the canonical name, so a charset looked up through an alias such as "utf8"
   * still matches; any other charset, such as UTF-16, returns false.
   */
  def supportsByteLocationParser(charset: Charset): Boolean = {
    charset.name().equalsIgnoreCase("UTF-8") || charset.name().equalsIgnoreCase("ISO-8859-1") || charset.name().equalsIgnoreCase("US-ASCII")
  }

  override def getName(): String = "Xml"

  override def dataFormat: Option[DataFormat[_, _]] = {
    Some(new XmlDataFormat())
  }
}

object DelegatingXmlReader {
  /**
   * Charset.forName throws for an unknown or illegal encoding name before any reader exists.
   */
  def apply(file: File, encoding: String = "UTF-8", settings: XmlReaderSettings)(implicit ctx: EvaluationContext): DelegatingXmlReader = new DelegatingXmlReader(SourceProvider(file, Charset.forName(encoding), MimeType.APPLICATION_XML), settings)

  def apply(inputStream: InputStream, encoding: String, settings: XmlReaderSettings)(implicit ctx: EvaluationContext): DelegatingXmlReader = new DelegatingXmlReader(SourceProvider(inputStream, Charset.forName(encoding), MimeType.APPLICATION_XML), settings)

  /**
   * Unlike the file and stream overloads, no charset or mime type is passed for string content.
   */
  def apply(content: String, settings: XmlReaderSettings)(implicit ctx: EvaluationContext): DelegatingXmlReader = new DelegatingXmlReader(SourceProvider(content), settings)

  def apply(sourceProvider: SourceProvider, settings: XmlReaderSettings)(implicit ctx: EvaluationContext): DelegatingXmlReader = new DelegatingXmlReader(sourceProvider, settings)
}
