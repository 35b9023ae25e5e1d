/*
 * Registers XML as a data format by giving its label and name, its reader and writer with their
 * settings, and the MIME types and file extension it accepts. Reading wraps the source in a
 * DelegatingXmlReader, while writing returns a DeferredWriter that holds the XmlWriter factory,
 * the target and the settings.
 */
package org.mule.weave.v2.module.xml

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module._
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.module.writer.{DeferredWriter, TargetProvider}
import org.mule.weave.v2.module.xml.reader.{DelegatingXmlReader, XmlReaderSettings}
import org.mule.weave.v2.module.xml.writer.{XmlWriter, XmlWriterSettings}

class XmlDataFormat extends DataFormat[XmlReaderSettings, XmlWriterSettings] {

  override def label(): String = "XML"

  override def name(): String = "xml"

  override def writer(target: Option[Any], outputMimeType: MimeType = defaultMimeType)(implicit ctx: EvaluationContext): DeferredWriter[XmlWriterSettings] = {
    // XmlWriter.apply is passed as a function value rather than called here, so the writer itself
    // is not built in this method.
    DeferredWriter(XmlWriter.apply, TargetProvider(target), createWriterSettings())
  }

  override def reader(source: SourceProvider)(implicit ctx: EvaluationContext): DelegatingXmlReader = DelegatingXmlReader(source, createReaderSettings())

  override def readerSettings(): XmlReaderSettings = new XmlReaderSettings

  /**
   * The writer settings get this format instance, unlike the reader settings, which take no
   * arguments.
   */
  override def writerSettings(): XmlWriterSettings = new XmlWriterSettings(this)

  override val defaultMimeType: MimeType = new MimeType("application", "xml")

  /**
   * Both patterns use a wildcard type; the second also puts a wildcard before the +xml suffix.
   */
  override val acceptedMimeTypes: Seq[MimeType] = Seq(
    new MimeType("*", "xml"),
    new MimeType("*", "*+xml")
  )

  override def fileExtensions: Seq[String] = Seq(".xml")
}

object XmlDataFormat {
  /**
   * This lets callers write XmlDataFormat() without new.
   */
  def apply(): XmlDataFormat = new XmlDataFormat()
}
