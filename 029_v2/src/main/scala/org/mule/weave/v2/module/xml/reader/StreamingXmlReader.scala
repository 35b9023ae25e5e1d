/*
 * Reads XML in one pass through a Woodstox StAX stream reader and hands it to
 * StreamingXmlParserHelper.parseStreaming, which builds the resulting value. The stream reader is
 * wrapped so that parse errors raised from next() or getText() become the helper's weave
 * exceptions. These errors can surface after doRead has returned. Errors raised while the reader
 * is created or while parseStreaming runs are converted the same way.
 */
package org.mule.weave.v2.module.xml.reader

import com.ctc.wstx.exc.WstxLazyException
import com.ctc.wstx.stax.WstxInputFactory
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.reader.{Reader, SourceProvider, SourceProviderAwareReader}
import org.mule.weave.v2.module.xml.XmlDataFormat
import org.mule.weave.v2.module.xml.reader.memory.StreamingXmlParserHelper
import org.mule.weave.v2.module.DataFormat

import javax.xml.stream.XMLStreamException
import javax.xml.stream.util.StreamReaderDelegate

class StreamingXmlReader(override val sourceProvider: SourceProvider, override val settings: XmlReaderSettings)(implicit ctx: EvaluationContext) extends Reader with SourceProviderAwareReader {

  /**
   * Created once from the settings when the reader is constructed; each doRead makes a new stream
   * reader from it.
   */
  private val factory: WstxInputFactory = StreamingXmlParserHelper.createFactory(settings)

  override def getName(): String = "Xml"

  override protected def doRead(name: String): Value[_] = {
    // Requested again on every doRead, so each read starts from the provider's stream.
    val is = sourceProvider.asInputStream
    try {
      // The charset's name is passed to Woodstox as the input encoding.
      val reader = new StreamReaderDelegate(factory.createXMLStreamReader(is, sourceProvider.charset.toString)) {
        // The values are read after doRead returns, so a parse error met then is converted here.
        override def next(): Int = try super.next() catch { case pe: XMLStreamException => throw StreamingXmlParserHelper.toWeaveException(pe) }
        // Text is parsed when it is taken, and its error comes wrapped.
        override def getText(): String = try super.getText() catch { case le: WstxLazyException => throw StreamingXmlParserHelper.toWeaveException(le.getCause.asInstanceOf[XMLStreamException]) }
      }
      StreamingXmlParserHelper.parseStreaming(reader, settings)
    } catch {
      // Catches errors thrown while creating the stream reader or inside parseStreaming itself;
      // later errors go through the overridden methods above.
      case pe: XMLStreamException =>
        throw StreamingXmlParserHelper.toWeaveException(pe)
    }
  }

  override def dataFormat: Option[DataFormat[_, _]] = Some(new XmlDataFormat())

}
