/*
 * Turns a StAX XMLStreamReader, as made by the Woodstox factory that createFactory configures,
 * into DataWeave values. parseValue reads in one pass and builds fully materialized objects, using
 * a stack of open elements. parseLazyValue and parseStreamingNonNullValue read only up to an
 * element's first child. They hand the rest of the element to LazyXmlKeyValuePairIterator and put
 * each child's content inside a LazyValue. Both paths use readAttributes for attributes and
 * toStringValue for text, and they share the same xsi:nil and nullValueOn rules. toWeaveException
 * turns stream errors into XmlParsingException with an XmlLocation.
 */
package org.mule.weave.v2.module.xml.reader

import com.ctc.wstx.exc.WstxEOFException
import com.ctc.wstx.stax.WstxInputFactory

import javax.xml.stream.XMLStreamException
import javax.xml.stream.XMLStreamReader
import javax.xml.stream.XMLStreamConstants._
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.structure.NameValuePair
import org.mule.weave.v2.model.structure.Namespace
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.structure.QualifiedName
import org.mule.weave.v2.model.values.AttributesValue
import org.mule.weave.v2.model.values.KeyValue
import org.mule.weave.v2.model.values.MaterializedObjectValue
import org.mule.weave.v2.model.values.NameValue
import org.mule.weave.v2.model.values.NullValue
import org.mule.weave.v2.model.values.StringValue
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.model.values.wrappers.LazyValue
import org.mule.weave.v2.module.writer.WriterHelper.TEXT_FIELD_NAME
import org.mule.weave.v2.module.xml.exception.XmlParsingException
import org.mule.weave.v2.module.xml.reader.memory.InMemoryXmlReader
import org.mule.weave.v2.module.xml.values.XmlCDataValue
import org.mule.weave.v2.module.xml.values.XmlQNameRefValue
import org.mule.weave.v2.parser.location.DefaultLocationCapable
import org.mule.weave.v2.parser.location.UnknownLocation

import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable.ListBuffer

object InMemoryXmlParserHelper extends XmlBaseReader {

  /**
   * Skips to the end tag that closes the element whose start the reader is on, and leaves the
   * reader on that END_ELEMENT. depth counts nested starts: for <a><b/></a>, read from a's start,
   * START b makes depth 1, END b brings it back to 0, and END a returns.
   */
  def consumeUntilEndElement(reader: XMLStreamReader): Unit = {
    var depth: Int = 0
    while (true) {
      val streamCode: Int = reader.next()
      streamCode match {
        case END_ELEMENT =>
          if (depth == 0) {
            return
          }
          depth -= 1
        case START_ELEMENT =>
          depth += 1
        case _ => //NOP
      }
    }
  }


  def parseValue(reader: XMLStreamReader, settings: XmlReaderSettings): Value[_] = {
    // The bottom entry, XmlNode(), is a sentinel that collects top-level elements. Each
    // START_ELEMENT pushes a node, and each END_ELEMENT pops one and adds its value to the new top
    // of the stack.
    val stack = new ArrayBuffer[XmlNode](32)
    var result: Value[_] = null
    stack += XmlNode()
    while (reader.hasNext && result == null) {
      val streamCode: Int = reader.next()
      streamCode match {
        case START_ELEMENT =>
          val ns: Option[Namespace] = Some(Namespace(reader.getPrefix, reader.getNamespaceURI))
          // parseBoolean gives true for "true" in any letter case and false for anything else,
          // including a missing attribute, where the value is null.
          val isNullValue = java.lang.Boolean.parseBoolean(reader.getAttributeValue(_xmlSchemaNameSpace, _nilAttributeName))
          val attr: Option[AttributesValue] = readAttributes(reader)
          val key = new KeyValue.MaterializedKeyValue(QualifiedName(reader.getLocalName, ns), attr, UnknownLocationCapable)
          stack += XmlNode(key, new ArrayBuffer[KeyValuePair](32), isNullValue)
        case END_ELEMENT =>
          val XmlNode(key, children, isNull, strContent) = stack.remove(stack.size - 1)
          // A leaf element becomes a string or null. With nullValueOn BLANK, "  " gives NullValue;
          // with EMPTY, "  " stays a string and only "" gives null. Any other option, or None,
          // gives null only through xsi:nil.
          val value: Value[_] = if (children.isEmpty) {
            val content: String = strContent.content.toString
            settings.nullValueOn match {
              case None => {
                if (isNull) {
                  NullValue
                } else {
                  toStringValue(strContent.isCData, content)
                }
              }
              case Some(value) => {
                value match {
                  case InMemoryXmlReader.BLANK_OPTION =>
                    if (isNull || content.trim.isEmpty) NullValue else toStringValue(strContent.isCData, content)
                  case InMemoryXmlReader.EMPTY_OPTION =>
                    if (isNull || content.isEmpty) NullValue else toStringValue(strContent.isCData, content)
                  case _ => if (isNull) NullValue else toStringValue(strContent.isCData, content)
                }
              }
            }
          } else {
            // Mixed content keeps its text only if the text is not whitespace alone. The text is
            // added under TEXT_FIELD_NAME after all child elements, so its position among the
            // children is lost.
            val text: String = strContent.content.toString
            if (!text.trim.isEmpty) {
              val stringValue: StringValue = toStringValue(strContent.isCData, text)
              children.append(KeyValuePair(KeyValue(TEXT_FIELD_NAME), stringValue))
            }
            new MaterializedObjectValue(ObjectSeq(children, cacheKeys = true), UnknownLocationCapable)
          }
          // The stack empties only when an END_ELEMENT pops the sentinel. This happens when
          // parsing began inside an element, and then that element's value is returned directly.
          if (stack.isEmpty) {
            result = value
          } else {
            stack.last.children += KeyValuePair(key, value)
          }
        case END_DOCUMENT =>
          // When parsing started at the beginning of the document, the root element sits in the
          // sentinel's children, so the result is an object holding the root.
          result = new MaterializedObjectValue(ObjectSeq(stack.last.children, cacheKeys = true), UnknownLocationCapable)
        case CHARACTERS =>
          // Text chunks build up on the innermost open element. One CDATA section marks all of
          // that element's text as CDATA, plain chunks included.
          stack.last.strContent.content.append(reader.getText)
        case CDATA =>
          stack.last.strContent.content.append(reader.getText)
          stack.last.strContent.isCData = true
        case _ => //Nothing to do

      }
    }
    result
  }

  def createFactory(settings: XmlReaderSettings): WstxInputFactory = {
    val factory: WstxInputFactory = new WstxInputFactory()
    // Unknown optimizeFor values fall back to the speed profile, the same as SPEED_OPTION.
    settings.optimizeFor match {
      case InMemoryXmlReader.SPEED_OPTION =>
        factory.configureForSpeed()
      case InMemoryXmlReader.MEMORY_OPTION =>
        factory.configureForLowMemUsage()
      case _ =>
        factory.configureForSpeed()
    }
    val config = factory.getConfig
    config.doSupportExternalEntities(settings.externalEntities)
    config.setMaxEntityCount(settings.maxEntityCount)
    config.doSupportDTDs(settings.supportDtd)
    // -1 means no setting was given, so Woodstox keeps its own default size limit.
    if (settings.maxAttributeSize != -1) {
      config.setMaxAttributeSize(settings.maxAttributeSize)
    }
    factory
  }

  //TODO: check if the next 2 methods can be simplified
  def parseLazyValue(reader: XMLStreamReader,
                     settings: XmlReaderSettings, path: String)(implicit ctx: EvaluationContext): Value[_] = {
    // The reader must be on the element's START_ELEMENT, because both the nil check and
    // consumeUntilEndElement depend on that position.
    if (isNull(reader)) {
      /*
       * If the value is identified as null, we have to consume the whole object since we know
       * for sure that this value won't have any child inside
       */
      consumeUntilEndElement(reader)
      NullValue
    } else {
      //The only time an object can be null is when blank => null or empty => null and the element is a self closing tag
      parseStreamingNonNullValue(reader, settings, path)
    }
  }

  /**
   * Reads on from just after a start tag, and the first significant event decides the shape. A
   * child START_ELEMENT yields an object whose entries come from the iterator. END_ELEMENT first
   * yields a text leaf. Text read before the first child is passed to the iterator in _text, along
   * with _cdata.
   */
  def parseStreamingNonNullValue(reader: XMLStreamReader, settings: XmlReaderSettings, path: String = null)(implicit ctx: EvaluationContext): Value[_] = {
    var result: Value[_] = null
    var _cdata: Boolean = false
    val _text: StringBuilder = new StringBuilder()
    while (result == null) {
      val streamCode: Int = reader.next()
      streamCode match {
        case START_ELEMENT =>
          val locationCapable = new DefaultLocationCapable(getLocation(reader))
          val ns: Option[Namespace] = Some(Namespace(reader.getPrefix, reader.getNamespaceURI))
          val attr: Option[AttributesValue] = readAttributes(reader)
          val key = new KeyValue.MaterializedKeyValue(QualifiedName(reader.getLocalName, ns), attr, UnknownLocationCapable)
          /*
           * Lets create a lazy value for the current key value node
           * We are going to parse the underlying value lazily as well
           */
          val keyValuePair = KeyValuePair(key,
            LazyValue(parseLazyValue(reader, settings, if (path == null) reader.getLocalName else s"$path.${reader.getLocalName}")), lazyKey = true)
          val iterator = new LazyXmlKeyValuePairIterator(reader, _text, _cdata, keyValuePair, settings, path)
          //TODO: see if I can encapsulate this somehow
          if (settings.hasCollectionPath && settings.collectionPath.equals(path)) {
            result = StreamingXmlObjectValue(iterator, locationCapable)
          } else {
            result = LazyXmlObjectValue(iterator, locationCapable)
          }
        case CHARACTERS =>
          _text.append(reader.getText)
        case CDATA =>
          _text.append(reader.getText)
          _cdata = true
        case END_DOCUMENT =>
          // Running out of input before the element's end tag is reported as a parsing error at
          // the reader's position.
          throw new XmlParsingException("Unexpected end of document.", getLocation(reader))
        case END_ELEMENT =>
          val textString: String = _text.toString
          // xsi:nil was already checked by parseLazyValue, so only the blank and empty rules can
          // turn the text into NullValue here.
          result = settings.nullValueOn match {
            case None => toStringValue(_cdata, textString)
            case Some(value) => {
              value match {
                case InMemoryXmlReader.BLANK_OPTION =>
                  if (textString.trim.isEmpty) NullValue else toStringValue(_cdata, textString)
                case InMemoryXmlReader.EMPTY_OPTION =>
                  if (textString.isEmpty) NullValue else toStringValue(_cdata, textString)
                case _ => toStringValue(_cdata, textString)
              }
            }
          }
        case _ => //Nothing to do
      }
    }
    result
  }

  def isNull(reader: XMLStreamReader): Boolean = {
    // Works only when the reader is on a START_ELEMENT. A missing attribute gives null, and
    // parseBoolean turns that into false.
    java.lang.Boolean.parseBoolean(reader.getAttributeValue(_xmlSchemaNameSpace, _nilAttributeName))
  }

  def getLocation(reader: XMLStreamReader) = {
    XmlLocation(reader.getLocation)
  }

  def toStringValue(isCData: Boolean, content: String): StringValue = {
    // The CDATA flag decides the value type, XmlCDataValue or a plain StringValue, so the CDATA
    // origin travels with the value.
    if (isCData) {
      new XmlCDataValue(content)
    } else {
      StringValue(content)
    }
  }

  def readAttributes(reader: XMLStreamReader): Option[AttributesValue] = {
    if (reader.getAttributeCount > 0) {
      val attrs = new ListBuffer[NameValuePair]
      var attr: Int = 0
      while (attr < reader.getAttributeCount) {
        val namespaceUri: String = reader.getAttributeNamespace(attr)
        val localName: String = reader.getAttributeLocalName(attr)
        // A null or empty namespace URI both mean the attribute has no namespace.
        val attrNs = if (namespaceUri != null && !namespaceUri.isEmpty) {
          Some(Namespace(reader.getAttributePrefix(attr), namespaceUri))
        } else {
          None
        }
        // xsi:nil is matched by local name and namespace URI, not by prefix, so any prefix bound
        // to that URI is skipped too.
        if (_nilAttributeName == localName && _xmlSchemaNameSpace == namespaceUri) {
          //The xsi:nil attribute is not exposed as an attribute
        } else {
          val attributeQName: QualifiedName = QualifiedName(localName, attrNs)
          val attributeStrValue: String = reader.getAttributeValue(attr)
          // An xsi:type value whose prefix resolves in the current namespace context becomes a
          // QName reference. For example, "xs:string" with xs bound gives
          // XmlQNameRefValue("xs:string", "xs", uri). A value with no prefix, or with an unbound
          // one, stays a plain string.
          if (isXsiType(attributeQName)) {
            val maybePrefix: Option[String] = parseXsiTypePrefix(attributeStrValue)
            if (maybePrefix.isDefined) {
              val prefix = maybePrefix.get
              val uri: String = reader.getNamespaceContext.getNamespaceURI(prefix)
              if (uri == null) {
                //If there is no namespace, just take the normal string
                val attributeValue: StringValue = StringValue(attributeStrValue)
                attrs += NameValuePair(NameValue(attributeQName), attributeValue)
              } else {
                val attributeValue: XmlQNameRefValue = XmlQNameRefValue(attributeStrValue, prefix, uri)
                attrs += NameValuePair(NameValue(attributeQName), attributeValue)
              }
            } else {
              val attributeValue: StringValue = StringValue(attributeStrValue)
              attrs += NameValuePair(NameValue(attributeQName), attributeValue)
            }
          } else {
            val attributeValue: StringValue = StringValue(attributeStrValue)
            attrs += NameValuePair(NameValue(attributeQName), attributeValue)
          }
        }
        attr += 1
      }
      // An element whose only attribute is xsi:nil still gets Some with an empty AttributesValue,
      // not None.
      Some(AttributesValue(attrs))
    } else {
      None
    }
  }

  def toWeaveException(pe: XMLStreamException): XmlParsingException = {
    // Stream errors that have no location are reported at UnknownLocation.
    if (pe.getLocation == null) {
      new XmlParsingException(pe.getMessage, UnknownLocation)
    } else {
      val location = XmlLocation(pe.getLocation)
      val message: String = pe match {
        // An end-of-input error at index -1 means nothing was read, so it gets a clearer message
        // than the Woodstox one.
        case _: WstxEOFException if location.index == -1 =>
          "Unable to parse empty input"
        case _ =>
          pe.getMessage
      }
      new XmlParsingException(message, location)
    }
  }

}
