/*
 * Streams XML through a Woodstox StAX parser, configured from the reader settings, and builds a
 * fully materialized tree of key/value pairs. parse keeps a stack of XmlNode frames. A keyless
 * frame sits at the bottom, and each start element pushes a new frame. Character and CDATA text is
 * appended to the top frame. Each end element pops its frame and folds it into the new top, either
 * as a string or null leaf or as an object of its children. The tree is built once through the
 * lazy root, and the companion's apply overloads wrap each kind of source in an
 * XmlDelegatingReader.
 */
package org.mule.weave.v2.module.xml.reader

import java.io.File
import java.io.InputStream
import java.nio.charset.Charset

import com.ctc.wstx.api.ReaderConfig
import com.ctc.wstx.exc.WstxEOFException
import com.ctc.wstx.stax.WstxInputFactory
import javax.xml.stream.XMLStreamConstants._
import javax.xml.stream.XMLStreamException
import javax.xml.stream.XMLStreamReader
import org.mule.weave.v2.RuntimeConfigProperties
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.structure.NameValuePair
import org.mule.weave.v2.model.structure.Namespace
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.structure.QualifiedName
import org.mule.weave.v2.model.values.AttributesValue
import org.mule.weave.v2.model.values.KeyValue
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.option.Settings
import org.mule.weave.v2.module.reader.Reader
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.module.reader.SourceProviderAwareReader
import org.mule.weave.v2.module.writer.WriterHelper
import org.mule.weave.v2.module.xml.XmlDataFormat
import org.mule.weave.v2.module.xml.exception.XmlParsingException
import org.mule.weave.v2.module.xml.values.XmlCDataValue
import org.mule.weave.v2.module.xml.values.XmlQNameRefValue
import org.mule.weave.v2.parser.location.UnknownLocation

import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable.ListBuffer

class XmlReader(override val sourceProvider: SourceProvider, override val settings: XmlReaderSettings)
               (implicit ctx: EvaluationContext)
  extends Reader with SourceProviderAwareReader with XmlBaseReader {

  override def dataFormat: Option[DataFormat[_, _]] = Some(new XmlDataFormat())

  /**
    * Constructs a new XmlReader that parses the input with the supplied settings
    * It creates a WstxInputFactory and sets the configurations specified
    */
  val factory = new WstxInputFactory;
  // The speed preset is applied first, and configureReader runs next during construction, so every
  // stream reader created by this factory carries the settings from XmlReaderSettings.
  factory.configureForSpeed()
  configureReader()

  /**
   * Copies the entity, DTD and attribute-size limits into the shared factory config. A
   * maxAttributeSize of -1 means the setting is skipped and Woodstox keeps its own limit.
   */
  def configureReader(): Unit = {
    val config: ReaderConfig = factory.getConfig
    config.doSupportExternalEntities(settings.externalEntities)
    config.setMaxEntityCount(settings.maxEntityCount)
    config.doSupportDTDs(settings.supportDtd)
    if (settings.maxAttributeSize != -1) {
      config.setMaxAttributeSize(settings.maxAttributeSize)
    }
  }

  /**
    * The read method extracts all the data from
    * the xml and puts it together into the xml object model(Document Object Model -> DOM)
    */
  override protected def doRead(name: String): Value[_] = {
    // The name argument is not used; every call returns the same cached tree.
    root
  }

  /**
   * Being lazy, parse runs at most once per reader, on first access, and later reads share its
   * result.
   */
  lazy val root: ObjectValue = {
    parse()
  }

  def parse(): ObjectValue = {
    val is: InputStream = sourceProvider.asInputStream
    // Adds the root element for containing the contents of the document
    val stack = new ArrayBuffer[XmlNode](32)
    // The bottom frame has no key and collects the document's top-level elements; its children
    // become the returned object.
    stack += XmlNode()
    try {
      val reader: XMLStreamReader = factory.createXMLStreamReader(is, sourceProvider.charset.toString)
      // while we have next parser event
      while (reader.hasNext) {
        // advances the pointer to the next event
        reader.next match {
          case START_ELEMENT =>
            val ns = if (!reader.getNamespaceURI.isEmpty) {
              Some(Namespace(reader.getPrefix, reader.getNamespaceURI))
            } else {
              None
            }
            // parseBoolean gives false for a missing (null) attribute, so only a nil attribute
            // whose value is "true" in any letter case marks the element as null.
            val isNullValue = java.lang.Boolean.parseBoolean(reader.getAttributeValue(_xmlSchemaNameSpace, _nilAttributeName))
            val attr = readAttributes(reader)
            // pass the name of the element as it is in our Tree structure
            val key = new KeyValue.MaterializedKeyValue(QualifiedName(reader.getLocalName, ns), attr, UnknownLocationCapable)
            // Text and child pairs for this element accumulate in this frame until its END_ELEMENT
            // pops it.
            stack += XmlNode(key, new ArrayBuffer(32), isNullValue)
          case END_ELEMENT =>
            // On element end, let's pop the node that we are ending
            val node = stack.remove(stack.size - 1)
            // str holds the element's concatenated text together with the flag that is set once
            // any CDATA section was seen.
            val XmlNode(key, children, isNull, str) = node
            // A leaf element becomes a value chosen by nullValueOn. For content of two spaces,
            // "blank" gives NullValue because the trimmed text is empty, while "empty" gives the
            // string of two spaces. An empty element gives null under either option and "" under
            // any other option or none.
            if (children.isEmpty) {
              val content = str.content.toString()
              // This is just a key/value pair that goes to the child of parent
              val value: Value[_] = if (isNull) {
                NullValue
              } else {
                settings.nullValueOn match {
                  case Some(option) =>
                    option match {
                      case XmlReader.BLANK_OPTION => if (content.trim.isEmpty) {
                        NullValue
                      } else {
                        toStringValue(str.isCData, content)
                      }
                      case XmlReader.EMPTY_OPTION => if (content.isEmpty) {
                        NullValue
                      } else {
                        toStringValue(str.isCData, content)
                      }
                      case _ => toStringValue(str.isCData, content)
                    }
                  case None => toStringValue(str.isCData, content)
                }
              }
              // After the pop, stack.last is the parent frame, so the pair is appended in document
              // order among its siblings.
              stack.last.children += KeyValuePair(key, value)
            } else {
              // For an element with children, all of its direct text is one concatenated string.
              // For <a>x<b/>y</a> that string is "xy".
              val text: String = str.content.toString()
              // Whitespace-only text, such as indentation between child elements, is dropped. Kept
              // text is placed first under the text field name, ahead of the children.
              if (!text.trim.isEmpty) {
                val stringValue: StringValue = toStringValue(str.isCData, text)
                // here we can have the issue of mixing content but let's keep the text at the begining
                children.prepend(KeyValuePair(KeyValue(WriterHelper.TEXT_FIELD_NAME), stringValue))
              }
              val objectValue = new MaterializedObjectValue(ObjectSeq(children, privateFlag = true), UnknownLocationCapable)
              // This is a Key/Value Pair, the Key with the object of its children
              val keyValuePairValue = KeyValuePair(key, objectValue)
              stack.last.children += keyValuePairValue
            }
          // CHARACTERS AND CDATA treated same and append it to the elements value
          case CHARACTERS =>
            // Multiple CHARACTERS events for one element are concatenated, not replaced.
            stack.last.strContent.content.append(reader.getText)
          case CDATA =>
            stack.last.strContent.content.append(reader.getText)
            // The flag covers the whole element: for a<![CDATA[b]]> the entire "ab" becomes an
            // XmlCDataValue.
            stack.last.strContent.isCData = true
          case _ => // ignoring the rest of events
        }
      }
    } catch {
      // Stream errors become XmlParsingException. Without a parser location, UnknownLocation is
      // used, and an EOF error whose location index is -1 is reported as empty input.
      case pe: XMLStreamException =>
        if (pe.getLocation == null) {
          throw new XmlParsingException(pe.getMessage, UnknownLocation)
        } else {
          val location = new XmlLocation(pe.getLocation)
          val message = pe match {
            case e: WstxEOFException if location.index == -1 => "Unable to parse empty input"
            case e: Throwable => e.getMessage
          }
          throw new XmlParsingException(message, location)
        }
    }
    finally {
      // Runs on both success and failure, so the input stream is closed through the resource
      // manager even when parsing throws.
      ctx.serviceManager.resourceManager().closeResourceNow(is)
    }
    // Return the children of the root element as an object
    new MaterializedObjectValue(ObjectSeq(stack.last.children, privateFlag = true), UnknownLocationCapable)
  }

  /**
   * Returns None when the element has no attributes. If its only attribute is the nil marker, the
   * result is Some of an empty list, because that attribute is skipped below.
   */
  def readAttributes(reader: XMLStreamReader): Option[AttributesValue] = {
    if (reader.getAttributeCount > 0) {
      val attrs: ListBuffer[NameValuePair] = new ListBuffer[NameValuePair]()
      for (attr <- 0 until reader.getAttributeCount) {
        val namespaceUri = reader.getAttributeNamespace(attr)
        val localName = reader.getAttributeLocalName(attr)

        val attrNs = if (namespaceUri != null && namespaceUri.nonEmpty) {
          Some(Namespace(reader.getAttributePrefix(attr), namespaceUri))
        } else {
          None
        }

        // The nil attribute is not kept as an attribute, since it was already turned into the
        // element's null flag when the element opened.
        if (!(_nilAttributeName.equals(localName) && _xmlSchemaNameSpace.equals(namespaceUri))) {
          val attributeQName: QualifiedName = QualifiedName(localName, attrNs)
          val attributeStrValue: String = reader.getAttributeValue(attr)

          // For an xsi:type attribute with a prefix, the prefix is resolved against the element's
          // in-scope namespaces. A resolved prefix yields an XmlQNameRefValue holding the raw
          // text, prefix and URI. An unresolved prefix is logged and the value kept as a plain
          // string, as is a value without a prefix.
          if (isXsiType(attributeQName)) {
            val maybePrefix = parseXsiTypePrefix(attributeStrValue)
            if (maybePrefix.isDefined) {
              val prefix = maybePrefix.get
              val uri = reader.getNamespaceContext.getNamespaceURI(prefix)
              //If cannot find the URI we should just generate an string node with the same content
              if (uri == null) {
                ctx.serviceManager.loggingService().logWarn(s"Unable to resolve namespace for `$prefix` from `$attributeStrValue`. Ignoring this prefix declaration on xsi:type.")
                val attributeValue = StringValue(attributeStrValue)
                attrs += NameValuePair(NameValue(attributeQName), attributeValue);
              } else {
                val attributeValue = XmlQNameRefValue(attributeStrValue, prefix, uri)
                attrs += NameValuePair(NameValue(attributeQName), attributeValue)
              }
            } else {
              val attributeValue: StringValue = StringValue(attributeStrValue)
              attrs += NameValuePair(NameValue(attributeQName), attributeValue);
            }
          } else {
            val attributeValue: StringValue = StringValue(attributeStrValue)
            attrs += NameValuePair(NameValue(attributeQName), attributeValue);
          }
        }
      }
      Some(AttributesValue(attrs))
    } else {
      None
    }
  }

  /**
   * CDATA content is wrapped as XmlCDataValue, which keeps the CDATA origin of the text; all other
   * content becomes a plain StringValue.
   */
  def toStringValue(isCData: Boolean, content: String): StringValue = {
    if (isCData) {
      new XmlCDataValue(content)
    } else {
      StringValue(content)
    }
  }
}

/**
 * Holds the reader option names and factory methods; every apply returns an XmlDelegatingReader
 * rather than an XmlReader.
 */
object XmlReader {

  val NULL_VALUE_ON = "nullValueOn"
  val EMPTY_OPTION = "empty"
  val NONE_OPTION = Settings.none_value
  val BLANK_OPTION = "blank"

  val OPTIMIZE_FOR = "optimizeFor"
  val SPEED_OPTION = "speed"
  val MEMORY_OPTION = "memory"
  val EXTERNAL_ENTITIES = "externalEntities"
  val INDEXED_READER = "indexedReader"
  val MAX_ATTRIBUTE_SIZE = "maxAttributeSize"

  val SUPPORT_DTD = "supportDtd"
  val SUPPORT_DTD_DEFAULT_VALUE: Boolean = RuntimeConfigProperties.SUPPORT_DTD_DEFAULT_VALUE

  /**
   * The encoding defaults to UTF-8; Charset.forName throws for an unknown or unsupported encoding
   * name.
   */
  def apply(file: File, encoding: String = "UTF-8", settings: XmlReaderSettings)(implicit ctx: EvaluationContext): XmlDelegatingReader = {
    new XmlDelegatingReader(SourceProvider(file, Charset.forName(encoding)), settings)
  }

  def apply(file: InputStream, encoding: String, settings: XmlReaderSettings)(implicit ctx: EvaluationContext): XmlDelegatingReader = {
    new XmlDelegatingReader(SourceProvider(file, Charset.forName(encoding)), settings)
  }

  /**
   * A string source is built without an explicit charset, so its encoding is whatever
   * SourceProvider uses for strings.
   */
  def apply(content: String, settings: XmlReaderSettings)(implicit ctx: EvaluationContext): XmlDelegatingReader = {
    new XmlDelegatingReader(SourceProvider(content), settings)
  }

  def apply(sourceProvider: SourceProvider, settings: XmlReaderSettings)(implicit ctx: EvaluationContext): XmlDelegatingReader = {
    new XmlDelegatingReader(sourceProvider, settings)
  }
}
