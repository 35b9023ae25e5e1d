/*
 * Models a media type as a main type, a subtype and a parameter map, and supports wildcard
 * matching, rendering and parsing. The companion's fromSimpleString returns shared constants for
 * four exact strings. Any other string is split at the first slash and first semicolon, both type
 * parts are trimmed and lowercased, and the remainder goes to parseProperties. isCompatibleWith
 * lets a wildcard on either side widen the match, while includes only honours wildcards on this
 * instance. toString quotes parameter values that contain non-token characters.
 */
package org.mule.weave.v2.module

import org.mule.weave.v2.parser.location.UnknownLocation

import scala.collection.mutable.ArrayBuffer

case class MimeType(mainType: String, subtype: String, parameters: Map[String, String] = Map.empty) {

  def getCharset(): Option[String] = parameters.get(MimeType.CHARSET)

  def isWildcardMainType: Boolean = MimeType.WILDCARD_TYPE == mainType

  /**
   * A suffixed subtype such as "*+json" also counts as a wildcard subtype.
   */
  def isWildcardSubtype: Boolean = MimeType.WILDCARD_TYPE == subtype || subtype.startsWith("*+")

  def isCompatibleWith(other: MimeType): Boolean = {
    if (other == null) {
      false
    } else if (!isWildcardMainType && !other.isWildcardMainType && !(mainType == other.mainType)) {
      false
    } else if (subtype == other.subtype) {
      true
    } else if (isWildcardSubtype || other.isWildcardSubtype) {
      // Wild card matching
      val thisPlusIdx: Int = subtype.indexOf('+')
      val otherPlusIdx: Int = other.subtype.indexOf('+')
      // Neither subtype has a suffix and one is a wildcard, so "*" matches "html".
      if (thisPlusIdx == -1 && otherPlusIdx == -1) {
        true
      } else if (thisPlusIdx != -1 && otherPlusIdx != -1) {
        // With both suffixed, "*+json" against "ld+json" splits into prefixes "*" and "ld" and
        // suffixes "json" and "json", which gives true.
        val thisSubtypeNoSuffix = subtype.substring(0, thisPlusIdx)
        val otherSubtypeNoSuffix = other.subtype.substring(0, otherPlusIdx)
        val thisSubtypeSuffix = subtype.substring(thisPlusIdx + 1)
        val otherSubtypeSuffix = other.subtype.substring(otherPlusIdx + 1)
        if (thisSubtypeSuffix == otherSubtypeSuffix &&
          (MimeType.WILDCARD_TYPE == thisSubtypeNoSuffix || MimeType.WILDCARD_TYPE == otherSubtypeNoSuffix)) {
          true
        } else {
          false
        }
      } else {
        // Exactly one side has a suffix, so a plain "*" does not match "ld+json" here, unlike in
        // includes.
        false
      }
    } else {
      false
    }
  }

  override def toString(): String = {
    val value: String = toStringWithoutParameters
    if (parameters.nonEmpty) {
      // Each entry renders as ";name=value" in the Map's iteration order. reduce needs at least
      // one element, which the nonEmpty check guarantees.
      value + parameters.map(keyValue => s";${keyValue._1}=${quote(keyValue._2)}").reduce(_.+(_))
    } else {
      value
    }
  }

  def toStringWithoutParameters: String = mainType + "/" + subtype

  /**
   * Token characters are printable ASCII above space, minus the listed separators.
   */
  private def isTokenChar(c: Char): Boolean = c > 32 && c < 127 && !("()<>@,;:/[]?=\\\"".indexOf(c) >= 0)

  private def quote(value: String): String = {
    val length: Int = value.length
    // For example, "a b" contains a space and becomes "\"a b\"", and any backslash or quote inside
    // gets a backslash before it.
    val needsQuotes = value.exists(!isTokenChar(_))
    if (!needsQuotes) {
      value
    } else {
      val buffer = new StringBuffer()
      buffer.ensureCapacity((length * 1.5d).toInt)
      buffer.append('"')
      for (c <- value) {
        if (c == '\\' || c == '\"') {
          buffer.append('\\')
        }
        buffer.append(c)
      }
      buffer.append('"')
      buffer.toString
    }
  }

  def includes(other: MimeType): Boolean = {
    if (other == null) {
      false
    } else if (!isWildcardMainType && !(mainType == other.mainType)) {
      false
    } else if (subtype == other.subtype) {
      true
    } else if (isWildcardSubtype) {
      // Wild card matching
      val thisPlusIdx: Int = subtype.indexOf('+')
      // A bare "*" subtype includes every subtype, suffixed ones such as "ld+json" included.
      if (thisPlusIdx == -1) {
        true
      } else {
        val otherPlusIdx: Int = other.subtype.indexOf('+')
        if (otherPlusIdx != -1) {
          val thisSubtypeNoSuffix = subtype.substring(0, thisPlusIdx)
          val thisSubtypeSuffix = subtype.substring(thisPlusIdx + 1)
          val otherSubtypeSuffix = other.subtype.substring(otherPlusIdx + 1)
          // "*+xml" includes "svg+xml", but "foo+xml" does not, since its prefix is not "*".
          if (thisSubtypeSuffix == otherSubtypeSuffix && MimeType.WILDCARD_TYPE == thisSubtypeNoSuffix) {
            true
          } else {
            false
          }
        } else {
          false
        }
      }
    } else {
      false
    }
  }
}

object MimeType {

  val MULTIPART_FORM_DATA = MimeType("multipart", "form-data")

  val WILDCARD_TYPE = "*"

  val CHARSET = "charset"

  val NEEDS_QUOTES = Seq('(', ')', '<', '>', '@', ',', ';', ':', '\\', '<', '>', '/', '[', ']', '?', '.', '=', '\n')
  val NEEDS_ESCAPE = Seq('\"', '\\')

  val ANY_MIME_TYPE = "*/*"
  val JAVA_MIME_TYPE = "application/java"

  val APPLICATION_JAVA = MimeType("application", "java")
  val OCTET_STREAM = MimeType("application", "octet-stream")
  val APPLICATION_JSON = MimeType("application", "json")
  val APPLICATION_XML = MimeType("application", "xml")
  val ANY = MimeType("*", "*")

  def fromSimpleString(mediaType: String): MimeType = {
    mediaType match {
      // Only these exact spellings hit the shortcuts; "Application/JSON" goes through the general
      // parse and yields an equal, lowercased value.
      case MimeType.ANY_MIME_TYPE =>
        MimeType.ANY
      case MimeType.JAVA_MIME_TYPE =>
        MimeType.APPLICATION_JAVA
      case "application/json" =>
        MimeType.APPLICATION_JSON
      case "application/xml" =>
        MimeType.APPLICATION_XML
      case _ =>
        val slashIndex = mediaType.indexOf("/")
        val semIndex = mediaType.indexOf(";")

        // With no slash the string is rejected whether or not a semicolon is present.
        if (slashIndex < 0 && semIndex < 0) {
          throw new InvalidMimeTypeExpression(mediaType, UnknownLocation)
        } else if (slashIndex < 0 && semIndex >= 0) {
          throw new InvalidMimeTypeExpression(mediaType, UnknownLocation)
        } else if (slashIndex >= 0 && semIndex < 0) {
          val primaryType: String = mediaType.substring(0, slashIndex).trim().toLowerCase()
          val subType: String = mediaType.substring(slashIndex + 1).trim().toLowerCase()
          new MimeType(primaryType, subType)
        } else if (slashIndex < semIndex) {
          val primaryType: String = mediaType.substring(0, slashIndex).trim().toLowerCase()
          val subType: String = mediaType.substring(slashIndex + 1, semIndex).trim().toLowerCase()
          // The substring keeps its leading ';', which parseProperties ignores because no name is
          // pending yet.
          val propertiesString = mediaType.substring(semIndex)
          val properties: Map[String, String] = parseProperties(propertiesString)
          new MimeType(primaryType, subType, properties)
        } else {
          // Here the semicolon precedes the slash, as in "a;b/c".
          throw new InvalidMimeTypeExpression(mediaType, UnknownLocation)
        }
    }
  }

  /**
   * Parses ";charset=utf-8; q=\"a;b\"" into charset→"utf-8" and q→"a;b". Quote characters are
   * dropped and toggle a mode in which ';', '=' and backslashes are kept literally. Names are
   * trimmed, but values are neither trimmed nor lowercased.
   */
  def parseProperties(propertiesString: String): Map[String, String] = {
    var insideQuote: Boolean = false
    val content: StringBuilder = new StringBuilder
    var name: String = null
    val properties: ArrayBuffer[(String, String)] = ArrayBuffer()
    for (c <- propertiesString) {
      if (c == '"') {
        insideQuote = !insideQuote
      } else {
        if (insideQuote) {
          content.append(c)
        } else {
          // Once a name is pending, further '=' characters become part of the value.
          if (c == '=' && name == null) {
            name = content.toString.trim()
            content.clear()
          } else if (c == ';') {
            // A pair with an empty value is not stored and its name stays pending, so the next
            // text is read as that name's value.
            if (name != null && content.nonEmpty) {
              properties += ((name, content.toString()))
              name = null
              content.clear()
            }
          } else if (c == '\\') {
            //Backslashes outside quotes are skipped
          } else {
            content.append(c)
          }
        }
      }
    }
    // Flushes the last pair, since input usually does not end with ';'.
    if (name != null && content.nonEmpty) {
      properties += ((name, content.toString()))
    }
    // For duplicate names, the later value wins.
    properties.toMap
  }
}
