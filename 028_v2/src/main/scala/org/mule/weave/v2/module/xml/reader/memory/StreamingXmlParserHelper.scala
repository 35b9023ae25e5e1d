/*
 * Starts a one-pass read of an XML document. It skips to the first start element and fails if
 * there is none. It then builds the root's key with its namespace and attributes and returns an
 * object whose single entry holds the root's lazily parsed value. Factory creation and exception
 * conversion are handed to the in-memory helper.
 */
package org.mule.weave.v2.module.xml.reader
package memory

import com.ctc.wstx.stax.WstxInputFactory
import javax.xml.stream.XMLStreamConstants._
import javax.xml.stream.{XMLStreamException, XMLStreamReader}
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.structure.{KeyValuePair, Namespace, QualifiedName}
import org.mule.weave.v2.model.values.{KeyValue, Value}
import org.mule.weave.v2.model.values.wrappers.LazyValue
import org.mule.weave.v2.module.xml.exception.XmlParsingException

/**
 * Reads a document in one pass as its values are consumed: the root is an object whose single
 * entry is read on demand, and so on down.
 */
object StreamingXmlParserHelper {

  def createFactory(settings: XmlReaderSettings): WstxInputFactory = InMemoryXmlParserHelper.createFactory(settings)

  def parseStreaming(reader: XMLStreamReader, settings: XmlReaderSettings)(implicit ctx: EvaluationContext): Value[_] = {
    // The loop stops at the first START_ELEMENT or when events run out; the check below tells the
    // two apart.
    while (reader.hasNext && reader.next() != START_ELEMENT) {}
    if (reader.getEventType != START_ELEMENT) {
      throw new XmlParsingException("Unable to parse empty input", InMemoryXmlParserHelper.getLocation(reader))
    }
    val ns = Some(Namespace(reader.getPrefix, reader.getNamespaceURI))
    val attrs = InMemoryXmlParserHelper.readAttributes(reader)
    val key = new KeyValue.MaterializedKeyValue(QualifiedName(reader.getLocalName, ns), attrs, UnknownLocationCapable)
    val rootPath = reader.getLocalName
    // The root's location is captured before parseLazyValue moves the reader on.
    val rootLocation = new org.mule.weave.v2.parser.location.DefaultLocationCapable(InMemoryXmlParserHelper.getLocation(reader))
    val value = LazyValue(InMemoryXmlParserHelper.parseLazyValue(reader, settings, rootPath))
    LazyXmlObjectValue(Iterator.single(KeyValuePair(key, value, lazyKey = true)), rootLocation)
  }

  def toWeaveException(pe: XMLStreamException): Throwable = InMemoryXmlParserHelper.toWeaveException(pe)
}
