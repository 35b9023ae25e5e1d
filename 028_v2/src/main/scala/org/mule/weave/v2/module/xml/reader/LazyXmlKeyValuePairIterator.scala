/*
 * Streams the children of one XML element from a shared StAX reader as key-value pairs. pending
 * holds one pair read ahead, and hasNext fills it through parseNext. parseNext first drains the
 * previous child's value so the reader stands past that child, then reads events until the next
 * start element or the element's end. Text and CDATA collect in the builder passed in and become a
 * trailing text entry. LazyXmlObjectValue and StreamingXmlObjectValue wrap such an iterator as an
 * object; the streaming one is marked not in memory.
 */
package org.mule.weave.v2.module.xml.reader

import javax.xml.stream.XMLStreamConstants._
import javax.xml.stream.XMLStreamReader
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.structure.{ArraySeq, KeyValuePair, Namespace, ObjectSeq, QualifiedName}
import org.mule.weave.v2.model.values.{KeyValue, ObjectSeqObjectValue, Value}
import org.mule.weave.v2.model.values.wrappers.LazyValue
import org.mule.weave.v2.module.writer.WriterHelper.TEXT_FIELD_NAME
import org.mule.weave.v2.module.xml.exception.XmlParsingException
import org.mule.weave.v2.parser.location.LocationCapable

/**
 * Yields the children of one element as the shared reader reaches them. Before moving on, the
 * value of the previous child is read to its end. Non-blank text of the element comes last, under
 * the text field, as in the in-memory reader.
 */
class LazyXmlKeyValuePairIterator(reader: XMLStreamReader,
                                  text: StringBuilder,
                                  private var cdata: Boolean,
                                  firstKvp: KeyValuePair,
                                  settings: XmlReaderSettings,
                                  path: String)(implicit ctx: EvaluationContext) extends Iterator[KeyValuePair] {

  /**
   * Seeded with the first child, which the caller has already read, so the first next() returns it
   * without moving the reader.
   */
  private var pending: Option[KeyValuePair] = Some(firstKvp)
  /**
   * The first child's value also has to be drained before the reader can look past it.
   */
  private var previousValue: Option[Value[_]] = Some(firstKvp._2)
  private var finished = false

  override def hasNext: Boolean = {
    if (pending.isEmpty && !finished) {
      pending = parseNext()
    }
    pending.isDefined
  }

  override def next(): KeyValuePair = {
    // Iterator.empty.next() throws NoSuchElementException once the element is exhausted.
    if (!hasNext) Iterator.empty.next()
    val result = pending.get
    pending = None
    result
  }

  private def parseNext(): Option[KeyValuePair] = {
    // Without this drain, reader.next() would hand out the previous child's nested events as if
    // they were siblings.
    previousValue.foreach(consume)
    previousValue = None
    var result: Option[KeyValuePair] = None
    while (result.isEmpty && !finished) {
      reader.next() match {
        case START_ELEMENT =>
          val ns = Some(Namespace(reader.getPrefix, reader.getNamespaceURI))
          val attrs = InMemoryXmlParserHelper.readAttributes(reader)
          val key = new KeyValue.MaterializedKeyValue(QualifiedName(reader.getLocalName, ns), attrs, UnknownLocationCapable)
          // Builds a dotted path, e.g. path "a" with child "b" gives "a.b"; a null path starts
          // from the bare child name.
          val childPath = if (path == null) reader.getLocalName else s"$path.${reader.getLocalName}"
          val value = LazyValue(InMemoryXmlParserHelper.parseLazyValue(reader, settings, childPath))
          previousValue = Some(value)
          result = Some(KeyValuePair(key, value, lazyKey = true))
        case CHARACTERS =>
          text.append(reader.getText)
        case CDATA =>
          text.append(reader.getText)
          cdata = true
        case END_ELEMENT =>
          finished = true
          val content = text.toString
          // Whitespace-only text, such as indentation between child elements, yields no text
          // entry.
          if (!content.trim.isEmpty) {
            result = Some(KeyValuePair(KeyValue(TEXT_FIELD_NAME), InMemoryXmlParserHelper.toStringValue(cdata, content)))
          }
        case END_DOCUMENT =>
          throw new XmlParsingException("Unexpected end of document.", InMemoryXmlParserHelper.getLocation(reader))
        // Comments, processing instructions and other events are skipped.
        case _ =>
      }
    }
    result
  }

  /** Reads a child's value to its end, so the shared reader stands after it. */
  private def consume(value: Value[_]): Unit = {
    value.evaluate match {
      case obj: ObjectSeq =>
        val it = obj.toIterator()
        while (it.hasNext) it.next()
      case arr: ArraySeq =>
        val it = arr.toIterator()
        while (it.hasNext) it.next()
      case _ =>
    }
  }
}

object LazyXmlObjectValue {
  def apply(it: Iterator[KeyValuePair], locationCapable: LocationCapable): ObjectSeqObjectValue =
    new ObjectSeqObjectValue(ObjectSeq(it), locationCapable)
}

/** The element named by collectionPath: its children are meant to be read once, in order. */
object StreamingXmlObjectValue {
  def apply(it: Iterator[KeyValuePair], locationCapable: LocationCapable): ObjectSeqObjectValue =
    new ObjectSeqObjectValue(ObjectSeq(it, isInMemory = false), locationCapable)
}
