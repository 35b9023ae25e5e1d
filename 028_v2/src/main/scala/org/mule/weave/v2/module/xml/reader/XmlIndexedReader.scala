/*
 * Parses an XML source once with a StAX stream reader and, instead of building a tree, records a
 * flat array of long-encoded tokens that hold the byte offsets and lengths of element names,
 * attribute names and values, text and CDATA in the source. The parser reports element starts and
 * text ranges. Attribute positions are found by rescanning the raw source from just after each
 * element name with a seekable source reader, which then returns to its earlier position.
 * Namespaces go into one growable set, and tokens refer to them by index. The result, built lazily
 * on first read, bundles the tokens, per-depth location caches, the source reader and the
 * namespaces into a root value.
 */
package org.mule.weave.v2.module.xml.reader

import java.io.File
import java.io.InputStream
import java.nio.charset.Charset

import com.fasterxml.aalto.stax.InputFactoryImpl
import javax.xml.stream.XMLStreamConstants._
import javax.xml.stream.XMLStreamException
import javax.xml.stream.XMLStreamReader
import org.codehaus.stax2.XMLStreamReader2
import org.mule.weave.v2.io.SeekableStream
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.Namespace
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.reader.GrowableArraySet
import org.mule.weave.v2.module.reader.Reader
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.module.reader.SourceProviderAwareReader
import org.mule.weave.v2.module.reader.SourceReader
import org.mule.weave.v2.module.xml.XmlDataFormat
import org.mule.weave.v2.module.xml.exception.XmlParsingException
import org.mule.weave.v2.parser.location.SimpleLocation
import org.mule.weave.v2.parser.location.UnknownLocation

import scala.collection.mutable.ArrayBuffer

object XmlIndexedReader {

  val NULL_VALUE_ON = "nullValueOn"
  val EMPTY_OPTION = "empty"
  val BLANK_OPTION = "blank"
  /**
   * These lengths shift offsets from the start of markup to the content or name that follows it.
   */
  val CDATA_OPEN_LENGTH: Int = "<![CDATA[".length
  val CDATA_CLOSE_LENGTH: Int = "]]>".length
  val OPEN_COLON_LENGTH: Int = "<:".length
  val OPEN_LENGTH: Int = "<".length

  /**
   * The encoding must be a charset name that Charset.forName accepts, or construction throws
   * before any reader exists.
   */
  def apply(file: File, encoding: String = "UTF-8", settings: XmlReaderSettings)(implicit ctx: EvaluationContext): XmlIndexedReader = {
    new XmlIndexedReader(SourceProvider(file, Charset.forName(encoding)), settings)
  }

  def apply(inputStream: InputStream, encoding: String, settings: XmlReaderSettings)(implicit ctx: EvaluationContext) = {
    new XmlIndexedReader(SourceProvider(inputStream, Charset.forName(encoding)), settings)
  }

  def apply(content: String, settings: XmlReaderSettings)(implicit ctx: EvaluationContext): XmlIndexedReader = {
    new XmlIndexedReader(SourceProvider(content), settings)
  }

  def apply(sourceProvider: SourceProvider, settings: XmlReaderSettings)(implicit ctx: EvaluationContext): XmlIndexedReader = {
    new XmlIndexedReader(sourceProvider, settings)
  }
}

class XmlIndexedReader(override val sourceProvider: SourceProvider,
                       val settings: XmlReaderSettings)(implicit ctx: EvaluationContext) extends Reader with XmlBaseReader with SourceProviderAwareReader {

  /**
   * Wrapping the input as a seekable stream lets parse rewind it to the start before the StAX
   * reader consumes it.
   */
  private val inputStream: SeekableStream = SeekableStream(sourceProvider.asInputStream, ctx)
  private val factory = new InputFactoryImpl()
  // The factory is configured once, at construction, so every later parse uses the same speed
  // profile and the DTD and external-entity settings below.
  factory.configureForSpeed()
  configureReader()

  override def dataFormat: Option[DataFormat[_, _]] = Some(new XmlDataFormat())

  def configureReader() = {
    val config = factory
    config.setProperty("javax.xml.stream.isSupportingExternalEntities", settings.externalEntities)
    config.setProperty("javax.xml.stream.supportDTD", settings.supportDtd)
  }

  /**
   * The name argument is ignored, so every read returns the same lazily parsed root.
   */
  override protected def doRead(name: String): Value[_] = {
    root
  }

  lazy val root: XmlRoot = parse()

  def parse(): XmlRoot = {
    try {
      val sourceProvider = SourceProvider(inputStream, this.sourceProvider.charset)
      val namespaces = new GrowableArraySet[Namespace]()
      val tokens = ctx.registerCloseable(new TokenArray())
      // Depth starts at -1 so the root element gets depth 0, and maxDepth later sizes the
      // per-depth location caches.
      var depth: Int = -1
      var maxDepth: Int = -1
      inputStream.resetStream()
      val sourceCharset = sourceProvider.charset.toString
      val reader: XMLStreamReader2 = factory.createXMLStreamReader(inputStream, sourceCharset).asInstanceOf[XMLStreamReader2]
      // If the parser reports no encoding, Option(null) gives None and the source reader gets no
      // charset from the parser.
      val sourceReader: SourceReader = SourceReader(sourceProvider, Option(reader.getEncoding).map(Charset.forName))

      while (reader.hasNext) {
        reader.next() match {
          case START_ELEMENT =>
            depth += 1
            maxDepth = Math.max(depth, maxDepth)
            // For the root, the parser's start offset is advanced to the next '<'. For example, a
            // reported offset of 10 over "\n<a" gives 11.
            val (elementOffset) = if (depth == 0) {
              findRootStartPosition(sourceReader, reader.getLocationInfo.getStartingByteOffset)
            } else {
              reader.getLocationInfo.getStartingByteOffset
            }
            // Boolean.parseBoolean returns false for null, so a missing xsi:nil leaves the element
            // as a plain start element.
            val isNullValue = java.lang.Boolean.parseBoolean(reader.getAttributeValue(_xmlSchemaNameSpace, _nilAttributeName))
            val namespaceURI = reader.getNamespaceURI
            val localName = reader.getLocalName
            val elementType = if (isNullValue) XmlTokenType.StartElementWithNull else XmlTokenType.StartElement
            val fqnLength: Int = getByteLength(localName)
            var startAttributeLocation: Long = -1
            // Without a namespace, the name starts one byte after '<'. For "<abc" at offset 0, the
            // name offset is 1, its length is 3, and the attribute scan begins at 4.
            val token = if (namespaceURI.isEmpty) {
              val localNameOffset = elementOffset + 1
              startAttributeLocation = localNameOffset + fqnLength
              XmlTokenWithNS(localName, localNameOffset, fqnLength, elementType, depth)
            } else {
              val prefix = reader.getPrefix
              val namespace = Namespace(prefix, namespaceURI)
              val nsIndex = namespaces.add(namespace)
              // The name offset skips '<', the prefix bytes and the colon. For "<ns:item" at 20,
              // that is 20+2+2=24; an empty prefix skips only '<'.
              val localNameOffset = elementOffset + getByteLength(prefix) + (if (!prefix.isEmpty) {
                //<prefix:
                XmlIndexedReader.OPEN_COLON_LENGTH
              } else {
                XmlIndexedReader.OPEN_LENGTH
              })
              startAttributeLocation = localNameOffset + fqnLength
              XmlTokenWithNS(localName, localNameOffset, fqnLength, elementType, depth, nsIndex)
            }
            // Each element token is appended directly before its own attribute tokens, so the
            // array keeps document order.
            tokens.+=(token.toLongs())
            val attrTokens = readAttributes(reader, sourceReader, startAttributeLocation, depth, namespaces).map(x => x.toLongs())
            tokens ++= attrTokens
          case END_ELEMENT =>
            // Closing tags only lower the depth and add no token.
            depth -= 1
          case CHARACTERS =>
            val offset: Long = reader.getLocationInfo.getStartingByteOffset
            val length: Long = reader.getLocationInfo.getEndingByteOffset - offset

            val token = new XmlToken(offset, length, XmlTokenType.Text, depth).toLongs()
            tokens.+=(token)
          case CDATA =>
            // CDATA offsets drop the markup. For "<![CDATA[hi]]>" from 100 to 114, the offset is
            // 109 and the length is 114-109-3=2.
            val offset: Long = reader.getLocationInfo.getStartingByteOffset + XmlIndexedReader.CDATA_OPEN_LENGTH
            val length: Long = reader.getLocationInfo.getEndingByteOffset - offset - XmlIndexedReader.CDATA_CLOSE_LENGTH
            val token = new XmlToken(offset, length, XmlTokenType.Cdata, depth).toLongs()
            tokens.+=(token)
          // Document starts and any other event types add no token and leave the depth unchanged.
          case _ => //documents START_DOCUMENT
        }
      }

      // The caches are registered with the evaluation context, like the token array, and are built
      // from the finished tokens and the deepest level reached.
      val locationCaches = ctx.registerCloseable(LocationCaches(maxDepth, tokens))
      val pr: ParseResult = ParseResult(tokens, locationCaches, sourceReader, namespaces, settings)
      val retriever = new TokenValueRetriever(pr)
      val xmlRoot: XmlRoot = XmlRoot(pr, retriever)
      xmlRoot
    } catch {
      case pe: XMLStreamException =>
        // Stream errors become XmlParsingException, carrying the parser's location when it has one
        // and UnknownLocation otherwise.
        throw XmlParsingException(pe.getMessage, if (pe.getLocation != null) XmlLocation(pe.getLocation) else UnknownLocation)
    }
  }

  /**
   * Tokens store byte offsets, so lengths use the source charset and not the character count; "é"
   * counts as 2 bytes in UTF-8.
   */
  def getByteLength(localName: String) = {
    localName.getBytes(sourceProvider.charset).length
  }

  /**
   * Returns the offset of the first '<' at or after from, then restores the reader's position so
   * the caller's reading is undisturbed.
   */
  def findRootStartPosition(sourceReader: SourceReader, from: Long): Long = {
    val originalPosition = sourceReader.position
    sourceReader.seek(from)
    var position: Long = sourceReader.position()
    while ( {
      sourceReader.read() != '<'
    }) {
      position = sourceReader.position()
    }
    sourceReader.seek(originalPosition)
    position
  }

  /**
   * Walks the raw attribute text after the element name until the number of counted attributes
   * matches the parser's attribute count. Namespace declarations are skipped without being counted
   * because StAX does not report them as attributes. xsi:nil is counted but emits no token.
   */
  def readAttributes(reader: XMLStreamReader, sourceReader: SourceReader, startAttributeLocation: Long, depth: Int, namespaces: GrowableArraySet[Namespace]): Array[IndexedXmlReaderToken] = {
    val originalPosition = sourceReader.position()
    sourceReader.seek(startAttributeLocation)
    var attrTokens = new ArrayBuffer[IndexedXmlReaderToken]()
    var attributeCount = 0

    while (reader.getAttributeCount != attributeCount) {
      nextAttributeKey(sourceReader) match {
        case (Some(prefix), localName, startLocation, endLocation) =>
          val namespaceURI = reader.getNamespaceContext.getNamespaceURI(prefix)
          prefix match {
            // The prefixed namespace declaration's value is consumed so the scan moves on to the
            // next key.
            case "xmlns" => //This is a NS declaration, skip it for now since I already process it
              nextAttributeValue(sourceReader)
            // The nil flag is already encoded in the element token type, so only its value is
            // consumed.
            case _ if (_nilAttributeName.equals(localName) && _xmlSchemaNameSpace.equals(namespaceURI)) =>
              //This is a XSI:NIL declaration, skip it for now since I already process it
              attributeCount += 1
              nextAttributeValue(sourceReader)
            case _ =>
              attributeCount += 1
              val namespace = Namespace(prefix, namespaceURI)
              val nsIndex = namespaces.add(namespace)
              // For a prefixed key, the start is the first character after the colon, so this is
              // the byte length of the local name.
              val attrNameLength = endLocation - startLocation
              attrTokens += XmlTokenWithNS(localName, startLocation, attrNameLength, XmlTokenType.AttributeName, depth, nsIndex)
              // store the attrValue
              val (valStartLocation, valEndLocation) = nextAttributeValue(sourceReader)
              val attrValueLength = valEndLocation - valStartLocation
              // The xsi:type value is read as a string to find the prefix of the referenced type
              // name. A resolvable prefix yields a name-ref token with its namespace index;
              // otherwise the value stays a plain attribute value.
              if(isXsiTypeAttr(localName, namespaceURI)) {
                // readEncodedString moves the reader, so its position is saved and restored to
                // continue scanning after the closing quote.
                val currentPosition = sourceReader.position()
                val attrStrValue: String = sourceReader.readEncodedString(valStartLocation, attrValueLength)
                sourceReader.seek(currentPosition)
                val maybeNameRefPrefix = parseXsiTypePrefix(attrStrValue)
                if(maybeNameRefPrefix.isDefined) {
                  val prefix = maybeNameRefPrefix.get
                  val nameRefNamespaceUri = reader.getNamespaceContext.getNamespaceURI(prefix)
                  if(nameRefNamespaceUri == null) {
                    // An unresolvable prefix is logged and then ignored, and the value is stored
                    // as ordinary text.
                    ctx.serviceManager.loggingService.logWarn(s"Unable to resolve namespace for `$prefix` from `$attrStrValue`. Ignoring this prefix declaration on xsi:type.")
                    attrTokens += XmlToken(valStartLocation, attrValueLength, XmlTokenType.AttributeValue, depth)
                  } else {
                    val nameRefNamespace = Namespace(maybeNameRefPrefix.get, nameRefNamespaceUri)
                    val nsIndex = namespaces.add(nameRefNamespace)
                    attrTokens += XmlNameRefToken(valStartLocation, attrValueLength, XmlTokenType.AttributeNameTypeRef, depth, nsIndex)
                  }
                } else {
                  attrTokens += XmlToken(valStartLocation, attrValueLength, XmlTokenType.AttributeValue, depth)
                }
              } else {
                attrTokens += XmlToken(valStartLocation, attrValueLength, XmlTokenType.AttributeValue, depth)
              }
          }
        case (None, localName, startLocation, endLocation) =>
          // An unprefixed "xmlns" is a default namespace declaration, so it is skipped without
          // being counted.
          if (localName.equals("xmlns")) {
            //This is a NS declaration, skip it for now since I already process it
            nextAttributeValue(sourceReader)
          } else {
            val attrNameLength = endLocation - startLocation
            // Unprefixed attributes get a name token with no namespace index.
            attrTokens += XmlTokenWithNS(localName, startLocation, attrNameLength, XmlTokenType.AttributeName, depth)
            // store the attrValue
            val (valStartLocation, valEndLocation) = nextAttributeValue(sourceReader)
            val attrValueLength = valEndLocation - valStartLocation
            attrTokens += XmlToken(valStartLocation, attrValueLength, XmlTokenType.AttributeValue, depth)
            attributeCount += 1
          }
      }
    }
    // Restoring the position keeps the attribute rescan from affecting later reads of the source
    // reader.
    sourceReader.seek(originalPosition)
    attrTokens.toArray
  }

  private def isXsiTypeAttr(localName: String, namespaceURI: String): Boolean = _typeAttributeName.equals(localName) && _xmlSchemaNameSpace.equals(namespaceURI)

  /**
   * Returns the offset just after the opening quote and the offset of the matching closing quote,
   * so their difference is the value's byte length. For = 'a"b', the double quote does not close
   * the value, and the length is 3. Characters before the first quote, such as '=' or spaces, are
   * skipped.
   */
  private def nextAttributeValue(sourceReader: SourceReader): (Long, Long) = {
    var done = false
    var valueStartPosition = -1L
    var valueEndPosition = -1L
    // Acts only as a placeholder until an opening quote sets the real closing character.
    var closeChar: Char = '\uFFFD' // The replacement character U+FFFD is used to replace an incoming character whose value is unknown or unrepresentable in Unicode.
    while (!done) {
      val beforeReadPosition = sourceReader.position()
      val read = sourceReader.readAscii()
      read match {
        case '\uFFFF' =>
          //Found the end of the file and no open element has been found
          throw XmlParsingException("Unexpected end of input, expecting an attribute value.", SimpleLocation(beforeReadPosition + ""))
        case '\'' | '\"' if valueStartPosition == -1 =>
          valueStartPosition = sourceReader.position()
          closeChar = read
        case a if valueStartPosition != -1 && a == closeChar =>
          valueEndPosition = beforeReadPosition
          done = true
        case _ =>
      }
    }
    (valueStartPosition, valueEndPosition)
  }

  /**
   * Skips leading whitespace, then collects the key until whitespace or '='. A colon moves what
   * was read so far into the prefix and restarts the name, so for "x:foo=" the prefix is "x", the
   * name is "foo", and the start offset is that of 'f'. If whitespace ends the key, the '=' is
   * left for nextAttributeValue, which skips it.
   */
  private def nextAttributeKey(sourceReader: SourceReader): (Option[String], String, Long, Long) = {
    var done = false
    val attributeName = new StringBuilder
    var keyStartPosition: Long = -1
    var keyEndPosition: Long = -1
    var prefix: Option[String] = None
    while (!done) {
      val position = sourceReader.position()
      val read = sourceReader.read()
      if (read.isWhitespace) {
        if (attributeName.nonEmpty) {
          keyEndPosition = position
          done = true
        }
      } else if (read == '=') {
        keyEndPosition = position
        done = true
      } else if (read == ':') {
        prefix = Some(attributeName.toString())
        attributeName.clear()
      } else {
        if (attributeName.isEmpty) {
          keyStartPosition = position
        }
        attributeName.append(read)
      }
    }
    (prefix, attributeName.toString(), keyStartPosition, keyEndPosition)
  }

  override def getName(): String = "Xml"
}
