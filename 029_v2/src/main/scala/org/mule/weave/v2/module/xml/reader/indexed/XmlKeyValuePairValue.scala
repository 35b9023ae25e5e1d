/*
 * Builds the entries of an indexed XML tree lazily from a ParseResult. evaluate looks up its token
 * and produces one of two pairs. A text token gives a text-field pair holding the run that
 * readTextRun reads. An element gives a pair whose value is null, a string, or an XmlObjectValue
 * over the child range the location caches report. XmlRoot starts the walk at depth 0 over the
 * whole first cache. Nothing is memoised, so each evaluate reads the tokens again.
 */
package org.mule.weave.v2.module.xml.reader
package indexed

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.{EmptyLocationCapable, UnknownLocationCapable}
import org.mule.weave.v2.model.structure.{KeyValuePair, ObjectSeq}
import org.mule.weave.v2.model.values._
import org.mule.weave.v2.module.writer.WriterHelper
import org.mule.weave.v2.module.xml.utils.XmlEscapeUtils
import org.mule.weave.v2.module.xml.values.XmlCDataValue

/**
 * One entry of an indexed element's children: an element (its name, attributes and value read
 * from the tokens on demand) or, when mixed content keeps its structure, a run of text.
 */
class XmlKeyValuePairValue(tokenIndex: Long, lcIndex: Long, pr: ParseResult, retriever: TokenValueRetriever) extends KeyValuePairValue with EmptyLocationCapable {

  override def evaluate(implicit ctx: EvaluationContext): KeyValuePair = {
    val token = pr.tokens(tokenIndex)
    if (XmlTokenHelper.isTextOrCdata(token)) {
      val (text, isCdata) = XmlKeyValuePairValue.readTextRun(tokenIndex, pr, retriever)
      KeyValuePair(KeyValue(WriterHelper.TEXT_FIELD_NAME), XmlKeyValuePairValue.toStringValue(text, isCdata))
    } else {
      val key = new KeyValue.MaterializedKeyValue(retriever.readWithNS(token), retriever.readAttributes(tokenIndex), UnknownLocationCapable)
      KeyValuePair(key, elementValue(token))
    }
  }

  private def elementValue(token: Array[Long])(implicit ctx: EvaluationContext): Value[_] = {
    if (XmlTokenHelper.isStartElementWithNull(token)) {
      NullValue
    } else {
      val depth = XmlTokenHelper.getDepth(token)
      // first is -1 when the caches hold no child entry for this element at this depth; the
      // content is then plain text.
      val (first, last) = pr.locationCaches.getFirstAndLastChildren(lcIndex, depth)
      if (first == -1) {
        val (text, isCdata) = retriever.readText(tokenIndex)
        val content = if (isCdata) text else XmlEscapeUtils.unescapeXml(text).toString
        // Under the blank option, whitespace-only content such as two spaces and a newline becomes
        // null. Under the empty option, only the empty string does. With no option, text is never
        // null.
        val blank = pr.settings.nullValueOn match {
          case Some(XmlReaderSettings.BLANK_OPTION) => content.trim.isEmpty
          case Some(XmlReaderSettings.EMPTY_OPTION) => content.isEmpty
          case _ => false
        }
        if (blank) NullValue else XmlKeyValuePairValue.toStringValue(content, isCdata)
      } else {
        // The children sit one level deeper, between cache positions first and last.
        new XmlObjectValue(depth + 1, first, last, pr, retriever)
      }
    }
  }
}

object XmlKeyValuePairValue {

  /** The text of consecutive text and CDATA tokens from the given one, entities decoded outside CDATA. */
  def readTextRun(tokenIndex: Long, pr: ParseResult, retriever: TokenValueRetriever): (String, Boolean) = {
    // The run ends at the first token that is neither text nor CDATA, or that sits at another
    // depth. Text "a &amp; b" followed by CDATA "<c>" gives ("a & b<c>", true), because one CDATA
    // piece marks the whole run.
    val depth = XmlTokenHelper.getDepth(pr.tokens(tokenIndex))
    val builder = new StringBuilder
    var isCdata = false
    var i = tokenIndex
    while (i < pr.tokens.length && XmlTokenHelper.isTextOrCdata(pr.tokens(i)) && XmlTokenHelper.getDepth(pr.tokens(i)) == depth) {
      val token = pr.tokens(i)
      if (XmlTokenHelper.isCdata(token)) {
        isCdata = true
        builder.append(retriever.readString(token))
      } else {
        builder.append(XmlEscapeUtils.unescapeXml(retriever.readString(token)))
      }
      i += 1
    }
    (builder.toString, isCdata)
  }

  def toStringValue(content: String, isCdata: Boolean): StringValue =
    if (isCdata) new XmlCDataValue(content) else StringValue(content)
}

/** The document: an object holding the root element, read from the tokens on demand. */
class XmlRoot(pr: ParseResult, retriever: TokenValueRetriever) extends AlreadyMaterializedObjectValue with EmptyLocationCapable {
  override def evaluate(implicit ctx: EvaluationContext): ObjectSeq = {
    // An empty token array gives an empty object. Otherwise the root entries run from position 0
    // to the last position of cache 0.
    if (pr.tokens.length == 0) ObjectSeq.empty else new XmlObjectSeq(0, 0, pr.locationCaches(0).size() - 1, pr, retriever)
  }
}
