/*
 * Reads XML into a Value and exposes the option names and factory methods used to set that up. The
 * companion's apply overloads turn a file, stream, string or existing SourceProvider into a
 * SourceProvider and return a DelegatingXmlReader with the given settings. On each doRead,
 * InMemoryXmlReader builds a Woodstox input factory from its settings, opens an input stream from
 * its source provider and passes the stream reader to InMemoryXmlParserHelper.parseValue. Parse
 * failures are rethrown as weave exceptions, and the stream is closed through the context's
 * resource manager however the parse ends.
 */
package org.mule.weave.v2.module.xml.reader
package memory

import com.ctc.wstx.exc.WstxLazyException
import com.ctc.wstx.stax.WstxInputFactory
import javax.xml.stream.XMLStreamException
import org.mule.weave.v2.RuntimeConfigProperties
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.option.Settings
import org.mule.weave.v2.module.reader.{Reader, SourceProvider, SourceProviderAwareReader}
import org.mule.weave.v2.module.xml.XmlDataFormat

import java.io.{File, InputStream}
import java.nio.charset.Charset

object InMemoryXmlReader {

  /**
   * String keys for the reader's options; NONE_OPTION reuses the shared Settings.none_value
   * instead of its own literal.
   */
  val NULL_VALUE_ON = "nullValueOn"
  val EMPTY_OPTION = "empty"
  val NONE_OPTION = Settings.none_value
  val BLANK_OPTION = "blank"
  val OPTIMIZE_FOR = "optimizeFor"
  val COLLECTION_PATH = "collectionPath"
  val SPEED_OPTION = "speed"
  val MEMORY_OPTION = "memory"
  val EXTERNAL_ENTITIES = "externalEntities"

  /**
    * Name of the option that controls whether the XML reader supports DTD.
    */
  val SUPPORT_DTD = "supportDtd"
  val INDEXED_READER = "indexedReader"
  /**
   * Read from RuntimeConfigProperties when this object is first initialised, not on each read.
   */
  val SUPPORT_DTD_DEFAULT_VALUE: Boolean = RuntimeConfigProperties.SUPPORT_DTD_DEFAULT_VALUE
  val MAX_ATTRIBUTE_SIZE = "maxAttributeSize"

  /**
   * Charset.forName throws for an unknown encoding name before any reader is built; UTF-8 is the
   * default.
   */
  def apply(file: File, encoding: String = "UTF-8", settings: XmlReaderSettings)(
    implicit ctx: EvaluationContext): DelegatingXmlReader = {
    new DelegatingXmlReader(SourceProvider(file, Charset.forName(encoding)), settings)
  }

  def apply(inputStream: InputStream, encoding: String, settings: XmlReaderSettings)(
    implicit ctx: EvaluationContext): DelegatingXmlReader = {
    new DelegatingXmlReader(SourceProvider(inputStream, Charset.forName(encoding)), settings)
  }

  def apply(content: String, settings: XmlReaderSettings)(
    implicit ctx: EvaluationContext): DelegatingXmlReader = {
    new DelegatingXmlReader(SourceProvider(content), settings)
  }

  def apply(sourceProvider: SourceProvider, settings: XmlReaderSettings)(
    implicit ctx: EvaluationContext): DelegatingXmlReader = {
    new DelegatingXmlReader(sourceProvider, settings)
  }

}

class InMemoryXmlReader(override val sourceProvider: SourceProvider, override val settings: XmlReaderSettings)(implicit ctx: EvaluationContext) extends Reader with SourceProviderAwareReader {
  override def getName(): String = "Xml"

  override def dataFormat: Option[DataFormat[_, _]] = {
    Some(new XmlDataFormat())
  }

  /**
    * Reads an object using the reader
    *
    * @param name name of the root property
    * @return The parsed value
    */
  override protected def doRead(name: String): Value[_] = {
    // The factory is rebuilt from the settings on every call, so settings changes apply to the
    // next read.
    val factory: WstxInputFactory = InMemoryXmlParserHelper.createFactory(settings)
    val is: InputStream = sourceProvider.asInputStream
    try {
      // Bytes are decoded with the name of the source provider's charset.
      val reader = factory.createXMLStreamReader(is, sourceProvider.charset.toString);
      InMemoryXmlParserHelper.parseValue(reader, settings)
    } catch {
      // Woodstox parse errors are turned into weave exceptions by the helper.
      case pe:XMLStreamException =>
        throw InMemoryXmlParserHelper.toWeaveException(pe)
      // Text is parsed when it is taken, and its error comes wrapped.
      case le: WstxLazyException =>
        throw InMemoryXmlParserHelper.toWeaveException(le.getCause.asInstanceOf[XMLStreamException])
    } finally {
      // Runs after success or failure, including a failure in createXMLStreamReader, so the opened
      // stream is always released.
      ctx.serviceManager.resourceManager.closeResourceNow(is)
   }
  }
}
