/*
 * Indexes an XML source as a flat array of packed tokens instead of building a tree. An Aalto StAX
 * reader makes one pass over the document. Each start element, attribute, text run and CDATA
 * section adds a token holding its byte offset, byte length, type and depth. Attribute spans are
 * not taken from StAX; they are found by scanning raw bytes with a SourceReader, starting just
 * after the element's local name. Namespaces are interned in one shared set and tokens refer to
 * them by index. Tokens, location caches, the reader and the namespaces are bundled into a
 * ParseResult behind an XmlRoot, which is built on the first read.
 */
package org.mule.weave.v2.module.xml.reader
package indexed

import com.fasterxml.aalto.stax.InputFactoryImpl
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

import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import javax.xml.stream.XMLStreamException
import javax.xml.stream.XMLStreamReader
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

class IndexedXmlReader(override val sourceProvider: SourceProvider,
                       val settings: XmlReaderSettings)
                      (implicit ctx: EvaluationContext)
  extends Reader with XmlBaseReader with SourceProviderAwareReader {

  /**
   * The source is wrapped in a seekable stream so it can be rewound before parsing. The
   * SourceReader then reads the same bytes that StAX consumed, so token offsets line up with it.
   */
  private val inputStream = SeekableStream(sourceProvider.asInputStream(ctx))
  private val factory = new InputFactoryImpl()
  factory.configureForSpeed()

  override def dataFormat: Option[DataFormat[_, _]] = Some(XmlDataFormat())

  /**
   * Runs at the start of parse, before the stream reader is created. Factory properties only
   * affect readers created after they are set.
   */
  def configureReader(): Unit = {
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, settings.externalEntities);
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, settings.supportDtd)
  }

  /**
   * Parsing happens once, on first access. doRead returns this value.
   */
  lazy val root: XmlRoot = parse()

  override def getName(): String = "Xml"

  def parse(): XmlRoot = {
    try {
      configureReader()
      // This local shadows the constructor's provider. It makes the SourceReader read from the
      // rewound seekable stream rather than the original source.
      val sourceProvider = SourceProvider(inputStream, this.sourceProvider.charset)
      val namespaces: GrowableArraySet[Namespace] = new GrowableArraySet[Namespace]()
      // The token storage is registered with the context so it is closed together with the
      // evaluation.
      val tokens = ctx.registerCloseable(new TokenArray())

      // Starts at -1 so the root element reaches depth 0 on its first increment.
      var depth = -1
      inputStream.resetStream()
      val sourceCharset = sourceProvider.charset.toString
      val reader: XMLStreamReader2 = factory.createXMLStreamReader(inputStream, sourceCharset).asInstanceOf[XMLStreamReader2]
      // Hands the encoding that the StAX reader detected, when it reports one, to the
      // SourceReader.
      val sourceReader = SourceReader(sourceProvider, Option(reader.getEncoding()).map((enc: String) => Charset.forName(enc)))

      while (reader.hasNext) {
        val tokenType = reader.next()
        tokenType match {
          case XMLStreamConstants.START_ELEMENT =>
            depth = depth + 1
            // if is the root, we need to find the real offset, could be that there
            // thing like comments or something like that
            val startingByteOffset = reader.getLocationInfo.getStartingByteOffset
            // Only the root element is scanned forward to its '<'. Nested elements use the StAX
            // starting offset as it is.
            val elementOffset = if (depth == 0) {
              findRootStartPosition(sourceReader, startingByteOffset)
            } else {
              startingByteOffset
            }

            // A nil attribute in _xmlSchemaNameSpace whose value parses as "true" (any letter
            // case) marks the element StartElementWithNull. If the attribute is absent,
            // parseBoolean gets null and returns false.
            val isNullValue = java.lang.Boolean.parseBoolean(reader.getAttributeValue(_xmlSchemaNameSpace, _nilAttributeName))
            // This parser has no attribute size limit of its own, so maxAttributeSize is checked here.
            if (settings.maxAttributeSize != -1 && (0 until reader.getAttributeCount).exists(reader.getAttributeValue(_).length > settings.maxAttributeSize)) {
              throw XmlParsingException(s"Maximum attribute size limit (${settings.maxAttributeSize}) exceeded", XmlLocation(reader.getLocation))
            }
            val namespaceURI = reader.getNamespaceURI
            val localName = reader.getLocalName

            val elementType = if (isNullValue) XmlTokenType.StartElementWithNull else XmlTokenType.StartElement
            val qnameLength = getByteLength(localName)

            var startAttributeLocation = -1L
            val prefix = reader.getPrefix
            val namespace: Namespace = Namespace(prefix, namespaceURI)
            val nsIndex: Int = namespaces.add(namespace)
            // we start counting how many bytes we need to jump to reach the beginning of the local name

            val localNameOffset = elementOffset + getByteLength(prefix) + (if (prefix.nonEmpty) IndexedXmlReader.OPEN_COLON_LENGTH else IndexedXmlReader.OPEN_LENGTH)
            // Attribute scanning starts right after the local name. For "item" at 104 it starts at
            // 108.
            startAttributeLocation = localNameOffset + qnameLength

            val elementToken = XmlTokenWithNS(localName, localNameOffset, qnameLength, elementType, depth, nsIndex)
            // Each token is stored as its packed longs. The element token is written before its
            // attribute tokens, so tokens stay in document order.
            tokens += elementToken.toLongs

            val attrTokens = readAttributes(reader, sourceReader, startAttributeLocation, depth, namespaces).map((f: IndexedXmlReaderToken) => f.toLongs)
            tokens ++= attrTokens
          case XMLStreamConstants.END_ELEMENT =>
            // End tags add no token; they only restore the depth used by the tokens that follow.
            depth = depth - 1
          // Whitespace that StAX reports as ignorable is dropped.
          case XMLStreamConstants.SPACE =>
          case XMLStreamConstants.CHARACTERS =>
            // The span covers the raw source bytes, so entity references remain as written.
            val offset = reader.getLocationInfo.getStartingByteOffset
            val length = reader.getLocationInfo.getEndingByteOffset - offset
            val token = XmlToken(offset, length, XmlTokenType.Text, depth).toLongs
            tokens += token
          case XMLStreamConstants.CDATA =>
            // StAX offsets cover the whole section, so the markers are trimmed. A section spanning
            // bytes 50 to 70 gives offset 50 + 9 = 59 and length 70 - 59 - 3 = 8.
            val offset = reader.getLocationInfo.getStartingByteOffset + IndexedXmlReader.CDATA_OPEN_LENGTH
            val length = reader.getLocationInfo.getEndingByteOffset - offset - IndexedXmlReader.CDATA_CLOSE_LENGTH
            val token = XmlToken(offset, length, XmlTokenType.Cdata, depth).toLongs
            tokens += token
          // Comments, processing instructions and other events add no token.
          case _ =>
        }

      }
      // Built only after every token is recorded. It is also closed together with the context.
      val locationCaches = ctx.registerCloseable(LocationCaches(tokens))
      val pr = ParseResult(tokens, locationCaches, sourceReader, namespaces, settings)
      val retriever: TokenValueRetriever = new TokenValueRetriever(pr)
      new XmlRoot(pr, retriever)
    } catch {
      // Only StAX errors are converted here, keeping their location when they have one. An
      // XmlParsingException thrown inside the loop passes through unchanged.
      case pe: XMLStreamException =>
        throw XmlParsingException(pe.getMessage, if (pe.getLocation != null) XmlLocation(pe.getLocation) else UnknownLocation)
    }
  }

  /**
   * Counts bytes in the source charset because all token offsets are byte offsets. For example,
   * "é" counts 2 in UTF-8.
   */
  def getByteLength(localName: String): Int = {
    localName.getBytes(sourceProvider.charset).length
  }

  /**
   * Reads forward from `from` until a '<' and returns the offset of that '<'. The offset is taken
   * before each read, so it points at the '<' itself. The reader is moved back to its earlier
   * position afterwards.
   */
  def findRootStartPosition(sourceReader: SourceReader, from: Long): Long = {
    val originalPosition = sourceReader.position
    sourceReader.seek(from)
    var position = sourceReader.position
    while (sourceReader.read() != '<') {
      position = sourceReader.position
    }
    sourceReader.seek(originalPosition)
    position
  }

  /**
   * Scans the start tag's raw text and emits a name token followed by a value token for each
   * attribute, in source order. It stops once the count matches StAX's attribute count. Namespace
   * declarations are skipped and not counted, since StAX does not report them as attributes. The
   * nil attribute is counted but emits no token. The SourceReader position is restored at the end.
   */
  def readAttributes(reader: XMLStreamReader, sourceReader: SourceReader, startAttributeLocation: Long, depth: Int, namespaces: GrowableArraySet[Namespace]): Array[IndexedXmlReaderToken] = {
    val originalPosition = sourceReader.position
    sourceReader.seek(startAttributeLocation)
    val attrTokens = new ArrayBuffer[IndexedXmlReaderToken]()
    var attributeCount = 0
    while (reader.getAttributeCount != attributeCount) {
      // First token is the attribute key
      val (maybePrefix, localName, startLocation, endLocation) = nextAttributeKey(sourceReader)
      maybePrefix match {
        case Some(prefix) =>
          // Resolves the prefix against the namespaces in scope at the current element.
          val namespaceURI = reader.getNamespaceContext.getNamespaceURI(prefix)
          if (prefix != "xmlns") {
            if (_nilAttributeName == localName &&
              _xmlSchemaNameSpace == namespaceURI) {
              attributeCount += 1
              nextAttributeValue(sourceReader)
            } else {
              attributeCount += 1
              val namespace: Namespace = Namespace(prefix, namespaceURI)
              val nsIndex: Int = namespaces.add(namespace)
              val attrNameLength = (endLocation - startLocation)
              attrTokens += XmlTokenWithNS(localName, startLocation, attrNameLength, XmlTokenType.AttributeName, depth, nsIndex)

              val (valStartLocation, valEndLocation) = nextAttributeValue(sourceReader)
              val attrValueLength = valEndLocation - valStartLocation
              // The type attribute in the schema namespace may name a type by prefix, so its value
              // is read as text to find that prefix.
              if (isXsiTypeAttr(localName, namespaceURI)) {
                val currentPosition = sourceReader.position
                val attrStrValue = sourceReader.readEncodedString(valStartLocation, attrValueLength)
                // Reading the value moved the reader, so its position is restored to just after
                // the closing quote before the next key is scanned.
                sourceReader.seek(currentPosition)

                // parsing the prefix this is a best effort, an exception should not be raised in case
                // we cannot parse the QName.
                val maybeNameRefPrefix = parseXsiTypePrefix(attrStrValue)
                if (maybeNameRefPrefix.isDefined) {
                  val prefix = maybeNameRefPrefix.get
                  val nameRefNamespaceUri = reader.getNamespaceContext.getNamespaceURI(prefix)
                  // An undeclared prefix only logs a warning, and the value is stored as a plain
                  // AttributeValue.
                  if (nameRefNamespaceUri == null) {
                    ctx.serviceManager.loggingService.logWarn(s"Unable to resolve namespace for `$prefix` from `$attrStrValue`. Ignoring this prefix declaration on xsi:type.")
                    attrTokens += XmlToken(valStartLocation, attrValueLength, XmlTokenType.AttributeValue, depth)
                  } else {
                    val nameRefNamespace: Namespace = Namespace(maybeNameRefPrefix.get, nameRefNamespaceUri)
                    val nsIndex: Int = namespaces.add(nameRefNamespace)
                    // A resolved prefix gives a name-ref token that carries the namespace index.
                    // XmlTokenFactory rebuilds it as an XmlNameRefToken.
                    attrTokens += XmlNameRefToken(valStartLocation, attrValueLength, XmlTokenType.AttributeNameTypeRef, depth, nsIndex)
                  }

                } else {
                  attrTokens += XmlToken(valStartLocation, attrValueLength, XmlTokenType.AttributeValue, depth)
                }

              } else {
                attrTokens += XmlToken(valStartLocation, attrValueLength, XmlTokenType.AttributeValue, depth)
              }
            }
          } else {
            nextAttributeValue(sourceReader)
          }
        case None =>
          // this is key or xmlns
          if (localName != "xmlns") {
            val attrNameLength = (endLocation - startLocation)
            // No namespace index is passed for an unprefixed attribute name.
            attrTokens += XmlTokenWithNS(localName, startLocation, attrNameLength, XmlTokenType.AttributeName, depth)
            val (valStartLocation, valEndLocation) = nextAttributeValue(sourceReader)
            val attrValueLength = valEndLocation - valStartLocation
            attrTokens += XmlToken(valStartLocation, attrValueLength, XmlTokenType.AttributeValue, depth)
            attributeCount += 1
          } else {
            // If is a xmlns just lets skip the value
            nextAttributeValue(sourceReader)
          }
      }
    }
    sourceReader.seek(originalPosition)
    attrTokens.toArray

  }

  private def isXsiTypeAttr(localName: String, namespaceURI: String): Boolean =
    _typeAttributeName == localName && _xmlSchemaNameSpace == namespaceURI

  /**
   * Reads ASCII chars until the first quote of either kind, then stops at the next quote of that
   * same kind, so the other kind may appear inside the value. Anything before the opening quote,
   * such as '=' or spaces, is skipped. The result is (start, end), with end exclusive: if '"' is
   * read at 9, then "xy", then '"' at 12, it returns (10, 12). Char.MaxValue is treated as end of
   * input.
   */
  private def nextAttributeValue(sourceReader: SourceReader): (Long, Long) = {
    var done = false
    var valueStartPosition = -1L
    var valueEndPosition = -1L // The initial value doesn't matter
    var closeChar = '\ufffd'
    while (!done) {
      val beforeReadPosition = sourceReader.position
      val read = sourceReader.readAscii()
      if (read == Char.MaxValue) {
        throw XmlParsingException(s"Unexpected end of input, expecting an attribute value.", SimpleLocation(s"${beforeReadPosition}"))
      }
      if (valueStartPosition == -1 && (read == '"' || read == '\'')) {
        valueStartPosition = sourceReader.position
        closeChar = read
      } else if (valueStartPosition != -1 && read == closeChar) {
        valueEndPosition = beforeReadPosition
        done = true
      }
    }
    (valueStartPosition, valueEndPosition)
  }

  /**
   * Skips leading whitespace, then collects the name until whitespace or '='. A ':' moves the text
   * so far into the prefix and starts the name again. If whitespace ends the name, the '=' is left
   * unread for nextAttributeValue to skip. For " ns:id=" starting at 20, "ns" becomes the prefix,
   * 'i' at 24 sets the start and '=' at 26 sets the end, giving (Some("ns"), "id", 24, 26).
   */
  private def nextAttributeKey(sourceReader: SourceReader): (Option[String], String, Long, Long) = {
    var done = false
    val attributeName: mutable.StringBuilder = new StringBuilder()
    var keyStartPosition: Long = -1
    var keyEndPosition: Long = -1
    var prefix: Option[String] = None
    while (!done) {
      val position = sourceReader.position
      val read = sourceReader.read()

      // Cases
      // Whitespace <foo> bar </foo>
      // Equals <foo bar= "" />
      // Colon <foo ns:bar="" />

      if (read.isWhitespace) {
        if (attributeName.nonEmpty) {
          // We read a name
          keyEndPosition = position
          done = true
        }
      } else {
        read match {
          case '=' =>
            keyEndPosition = position
            done = true
          case ':' =>
            prefix = Some(attributeName.toString())
            attributeName.clear()
          case char =>
            if (attributeName.isEmpty) {
              keyStartPosition = position
            }
            attributeName.append(char)
        }
      }
    }
    (prefix, attributeName.toString(), keyStartPosition, keyEndPosition)
  }

  /**
   * The name is ignored; every read returns the same lazily parsed root.
   */
  override protected def doRead(name: String): Value[_] = root
}

object IndexedXmlReader {
  val NULL_VALUE_ON = "nullValueOn"
  val EMPTY_OPTION = "empty"
  val BLANK_OPTION = "blank"

  /**
   * These lengths are char counts of fixed markup. They are added to byte offsets when locating
   * CDATA content and element names.
   */
  val CDATA_OPEN_LENGTH: Int = "<![CDATA[".length()
  val CDATA_CLOSE_LENGTH: Int = "]]>".length()

  val OPEN_COLON_LENGTH: Int = "<:".length()
  val OPEN_LENGTH: Int = "<".length()

  def apply(file: File, encoding: String = "UTF-8", settings: XmlReaderSettings)(implicit ctx: EvaluationContext): IndexedXmlReader =
    new IndexedXmlReader(SourceProvider(file, Charset.forName(encoding)), settings)

  def apply(inputStream: InputStream, encoding: String, settings: XmlReaderSettings)(implicit ctx: EvaluationContext): IndexedXmlReader =
    new IndexedXmlReader(SourceProvider(inputStream, Charset.forName(encoding)), settings)

  def apply(content: String, settings: XmlReaderSettings)(implicit ctx: EvaluationContext): IndexedXmlReader =
    new IndexedXmlReader(SourceProvider(content), settings)

  def apply(sourceProvider: SourceProvider, settings: XmlReaderSettings)(implicit ctx: EvaluationContext): IndexedXmlReader = new IndexedXmlReader(sourceProvider, settings)
}
