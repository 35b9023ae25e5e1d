/*
 * Turns tokens of a ParseResult back into values: strings are read from the encoded source by the
 * token's offset and length, and names take their namespace from pr.namespaces through the token's
 * namespace index. getTokens scans forward from an element's token and gathers the wanted token
 * types that share the element's depth. readText and readAttributes call it with the stop and
 * collect sets in the companion object to rebuild an element's text and its attribute list.
 */
package org.mule.weave.v2.module.xml.reader
package indexed

import org.apache.commons.lang3.StringEscapeUtils
import org.mule.weave.v2.model.structure.NameValuePair
import org.mule.weave.v2.model.structure.Namespace
import org.mule.weave.v2.model.structure.QualifiedName
import org.mule.weave.v2.model.values.AttributesValue
import org.mule.weave.v2.model.values.NameValue
import org.mule.weave.v2.model.values.StringValue
import org.mule.weave.v2.model.values.wrappers.LazyValue
import org.mule.weave.v2.module.xml.reader.indexed.XmlTokenHelper.getDepth
import org.mule.weave.v2.module.xml.reader.indexed.XmlTokenHelper.getLength
import org.mule.weave.v2.module.xml.reader.indexed.XmlTokenHelper.getNsIndex
import org.mule.weave.v2.module.xml.reader.indexed.XmlTokenHelper.getOffset
import org.mule.weave.v2.module.xml.reader.indexed.XmlTokenHelper.getQnameLength
import org.mule.weave.v2.module.xml.reader.indexed.XmlTokenHelper.getTokenType
import org.mule.weave.v2.module.xml.reader.indexed.XmlTokenHelper.isAttrNameRefType
import org.mule.weave.v2.module.xml.reader.indexed.XmlTokenHelper.isAttributeName
import org.mule.weave.v2.module.xml.values.XmlQNameRefValue

import scala.collection.mutable.ArrayBuffer

class TokenValueRetriever(pr: ParseResult) {

  def readString(token: Array[Long]): String = {
    val offset = getOffset(token)
    val length = getLength(token)
    pr.reader.readEncodedString(offset, length)
  }

  /**
   * Unlike readWithNS, a missing namespace index is an error here and throws a RuntimeException
   * naming the offset.
   */
  def readNameRef(token: Array[Long]): (String, Namespace) = {
    val offset = getOffset(token)
    val qnameLength = getQnameLength(token)
    val maybeIndex = getNsIndex(token)
    val name = pr.reader.readEncodedString(offset, qnameLength)
    if (maybeIndex.isEmpty) {
      throw new RuntimeException(s"No namespace found for $name in offset : $offset")
    }
    val namespace = pr.namespaces(maybeIndex.get)
    (name, namespace)
  }

  def readWithNS(token: Array[Long]): QualifiedName = {
    val offset = getOffset(token)
    val qnameLength = getQnameLength(token)
    val maybeIndex = getNsIndex(token)
    val name = pr.reader.readEncodedString(offset, qnameLength)
    val ns: (Option[Namespace], String) = maybeIndex match {
      case Some(nsIndex) =>
        val namespace = pr.namespaces(nsIndex)
        (Some(namespace), name)
      case None =>
        (None, name)
    }
    new QualifiedName(ns._2, ns._1)
  }

  /**
   * Starts at the token after the element and returns, in order, the collected tokens found before
   * the end of the array, the first token at a different depth, or the first stopper type. Tokens
   * of other types at the same depth are skipped without ending the scan.
   */
  def getTokens(elementIndex: Long, stoppers: Array[Int], toCollect: Array[Int]) = {
    val depth = getDepth(pr.tokens(elementIndex))

    def getTokensRec(index: Long, acc: scala.collection.immutable.Queue[Array[Long]]): scala.collection.immutable.Queue[Array[Long]] = {
      if (index >= pr.tokens.length) {
        acc
      } else {
        val token = pr.tokens(index)
        // If the token is no longer part of this element we stop
        if (getDepth(token) != depth || DwArrayUtils.contains(stoppers, getTokenType(token))) {
          acc
        } else {
          val newAcc = if (DwArrayUtils.contains(toCollect, getTokenType(token))) {
            acc :+ token
          } else {
            acc
          }
          getTokensRec(index + 1, newAcc)
        }
      }
    }

    getTokensRec(elementIndex + 1, scala.collection.immutable.Queue())
  }

  /**
   * Concatenates every text and CDATA piece in order and flags the result as CDATA if any piece is
   * one: Text "a", Cdata "b", Text "c" gives ("abc", true). The scan ends at the next start
   * element.
   */
  def readText(tokenIndex: Long): (String, Boolean) = {
    val textTokens: scala.collection.immutable.Queue[Array[Long]] = getTokens(tokenIndex, TokenValueRetriever.textStopOn, TokenValueRetriever.textToCollect)
    val isCdata = textTokens.exists(longs => XmlTokenHelper.isCdata(longs))
    var str = new StringBuilder()
    val tokenIter = textTokens.iterator
    while (tokenIter.hasNext) {
      val token = tokenIter.next()
      str.append(readString(token))
    }
    (str.toString(), isCdata)
  }

  /**
   * Each value token is paired with the most recent name token, so names must precede their
   * values. The string of a name reference is read at once, but unescaping and building the value
   * wait until the LazyValue is forced. No attributes yields None rather than an empty value.
   */
  def readAttributes(tokenIndex: Long): Option[AttributesValue] = {
    val attrTokens: scala.collection.immutable.Queue[Array[Long]] = getTokens(tokenIndex, TokenValueRetriever.attrsStopOn, TokenValueRetriever.attrsToCollect)
    val attrsNVP = new ArrayBuffer[NameValuePair]()
    val iterator = attrTokens.iterator
    var nameToken: Array[Long] = null
    while (iterator.hasNext) {
      val next = iterator.next()
      if (isAttributeName(next)) {
        nameToken = next
      } else {
        val valueToken = next
        val value: LazyValue = if (isAttrNameRefType(valueToken)) {
          val attrValue: (String, Namespace) = readNameRef(valueToken)
          LazyValue(() => {
            XmlQNameRefValue(StringEscapeUtils.unescapeXml(attrValue._1), attrValue._2.prefix, attrValue._2.uri)
          })
        } else {
          LazyValue(() => {
            StringValue(StringEscapeUtils.unescapeXml(readString(valueToken)))
          })
        }
        val qname: QualifiedName = readWithNS(nameToken)
        attrsNVP += new NameValuePair(NameValue(qname), value)
      }
    }
    if (attrsNVP.isEmpty) {
      None
    } else {
      Some(AttributesValue(attrsNVP))
    }
  }

}

object TokenValueRetriever {

  /**
   * Because text and CDATA stop the scan, only attributes placed before the element's content are
   * read.
   */
  val attrsStopOn: Array[Int] = Array(
    XmlTokenType.StartElement.id,
    XmlTokenType.StartElementWithNull.id,
    XmlTokenType.Text.id,
    XmlTokenType.Cdata.id
  )
  val attrsToCollect: Array[Int] = Array(
    XmlTokenType.AttributeName.id,
    XmlTokenType.AttributeValue.id,
    XmlTokenType.AttributeNameTypeRef.id
  )

  /**
   * Attribute tokens are not stoppers, so a text scan skips over them and ends only at a child
   * start element.
   */
  val textStopOn: Array[Int] = Array(
    XmlTokenType.StartElement.id,
    XmlTokenType.StartElementWithNull.id
  )
  val textToCollect: Array[Int] = Array(
    XmlTokenType.Text.id,
    XmlTokenType.Cdata.id
  )

}
