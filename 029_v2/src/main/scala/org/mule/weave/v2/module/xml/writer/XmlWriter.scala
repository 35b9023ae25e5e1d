/*
 * Serialises one root element and its subtree as XML text. doWriteValue checks the root and writes
 * the declaration. writeEntry then turns each key into one element, or into one element per item
 * when the value is an array. writeElement builds the start tag: nameOf resolves names against a
 * prefix-to-uri scope passed down the recursion and collects the xmlns declarations before
 * anything is written. Content goes through writeText and escape, which both consult the charset
 * encoder, and indentation applies only inside elements whose children are all elements.
 */
package org.mule.weave.v2.module.xml.writer

import java.io.{OutputStream, OutputStreamWriter, Writer => JWriter}
import java.nio.charset.Charset

import org.mule.weave.v2.exception.CannotWriteTypeException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ArraySeq, KeyValuePair, Namespace, ObjectSeq, QualifiedName}
import org.mule.weave.v2.model.values.{KeyValue, Value}
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.option.{BooleanModuleOption, ModuleOption, Settings, StringModuleOption}
import org.mule.weave.v2.module.writer.{TargetProvider, Writer, WriterHelper}
import org.mule.weave.v2.module.xml.exception.XmlInvalidStructureException

/**
 * Writes a value as an XML document. The value must be an object with one entry, the root element.
 * Keys become elements (with their namespaces declared where first needed, and their attributes);
 * an array value repeats its element; an object value holds child elements, and its text-field
 * entries become text; CDATA strings are written as CDATA sections (escaped text when a character needs a reference);
 * null is an empty element.
 */
class XmlWriter(os: OutputStream, val settings: XmlWriterSettings) extends Writer {

  /**
   * One charset drives both the stream writer and the encodability checks in writeText and escape.
   */
  private val out: JWriter = new OutputStreamWriter(os, settings.charset)
  private val encoder = settings.charset.newEncoder()

  override protected def doWriteValue(value: Value[_])(implicit ctx: EvaluationContext): Unit = {
    // The root must evaluate to an object; its entries are collected into a list so they can be
    // counted.
    val root: Seq[KeyValuePair] = value.evaluate match {
      case obj: ObjectSeq => obj.toIterator().toList
      case _ => throw new XmlInvalidStructureException(value.location())
    }
    // Exactly one root element is allowed. Its value may not be an array, since that would repeat
    // the root: {a: [1, 2]} throws.
    if (root.size != 1 || root.head._2.evaluate.isInstanceOf[ArraySeq]) {
      throw new XmlInvalidStructureException(value.location())
    }
    if (settings.writeDeclaration) {
      // The declaration names the charset the writer actually uses.
      out.write(s"<?xml version='1.0' encoding='${settings.charset.name()}'?>")
      newLine(0)
    }
    // The xml prefix starts out bound, so xml:lang and similar names never get a declaration.
    writeEntry(root.head, Map("xml" -> "http://www.w3.org/XML/1998/namespace"), 0)
  }

  /** With `lead`, each element written starts on a new line (an empty array writes nothing, not even the line). */
  private def writeEntry(kvp: KeyValuePair, scope: Map[String, String], level: Int, lead: Boolean = false)(implicit ctx: EvaluationContext): Unit = {
    // An array expands into one element per item under the same key. With lead off, the first item
    // follows the previous output directly and each later item starts a new line. So item with [1,
    // 2] gives <item>1</item>, a line break, then <item>2</item>.
    kvp._2.evaluate match {
      case arr: ArraySeq =>
        val it = arr.toIterator()
        var first = true
        while (it.hasNext) {
          if (lead || !first) newLine(level)
          first = false
          writeElement(kvp._1, it.next(), scope, level)
        }
      case _ =>
        if (lead) newLine(level)
        writeElement(kvp._1, kvp._2, scope, level)
    }
  }

  private def writeElement(key: Value[QualifiedName], value: Value[_], parentScope: Map[String, String], level: Int)(implicit ctx: EvaluationContext): Unit = {
    // scope is this element's own copy of the bindings. Declarations added here reach its children
    // through writeEntry but never its siblings, because the parent's immutable map is left
    // untouched.
    var scope = parentScope
    val declarations = new StringBuilder

    // As a side effect, records a declaration when the prefix is not yet bound to that uri. An
    // unseen Namespace("p", "u") gives p:name plus xmlns:p="u". An empty prefix declares the
    // default namespace. A null or empty uri gives the bare name with no declaration.
    def nameOf(qname: QualifiedName, attribute: Boolean = false): String = qname.namespace match {
      case Some(Namespace(prefix, uri)) if uri != null && uri.nonEmpty =>
        val given = if (prefix == null) "" else prefix
        // An unprefixed attribute is in no namespace, so a namespaced attribute without a prefix takes one bound to its uri.
        val p = if (!attribute || given.nonEmpty) given
          else scope.collectFirst({ case (bound, `uri`) if bound.nonEmpty => bound }).getOrElse(Iterator.from(0).map("ns" + _).find(!scope.contains(_)).get)
        if (!scope.get(p).contains(uri)) {
          scope += (p -> uri)
          declarations.append(if (p.isEmpty) " xmlns" else s" xmlns:$p").append("=\"").append(escape(uri, attribute = true)).append('"')
        }
        if (p.isEmpty) qname.name else s"$p:${qname.name}"
      case _ => qname.name
    }

    // The element name is resolved before any attribute, so its declaration comes first in the
    // start tag.
    val name = nameOf(key.evaluate)
    val attributes = new StringBuilder
    // Only a KeyValue key can carry attributes; any other key writes none.
    key match {
      case k: KeyValue =>
        k.attributes.foreach(attrs => attrs.evaluate.toIterator().foreach(nvp => {
          val attrName = nvp._1.evaluate
          val attrValue = nvp._2
          val text = textOf(attrValue)
          attrValue.valueType match {
            // A QNameRef attribute value has its prefix declared on this element. The returned
            // name is discarded, since only the declaration is needed.
            case ref: QNameRefType => nameOf(QualifiedName("", Some(Namespace(ref.prefix, ref.uri))))
            case _ =>
          }
          // An attribute without a namespace uri is written by its local name alone.
          attributes.append(' ').append(if (attrName.namespace.exists(ns => ns.uri != null && ns.uri.nonEmpty)) nameOf(attrName, attribute = true) else attrName.name)
            .append("=\"").append(escape(text, attribute = true)).append('"')
        }))
      case _ =>
    }
    value.valueType match {
      case ref: QNameRefType => nameOf(QualifiedName("", Some(Namespace(ref.prefix, ref.uri))))
      case _ =>
    }
    // The start tag is written only now, after every nameOf call has filled declarations.
    out.write('<')
    out.write(name)
    out.write(declarations.toString)
    out.write(attributes.toString)
    value.evaluate match {
      // A null value, like an empty object, gives a self-closing tag such as <a/>.
      case null => out.write("/>")
      case obj: ObjectSeq =>
        val children = obj.toIterator().toList
        if (children.isEmpty) {
          out.write("/>")
        } else {
          out.write('>')
          // Any text-field child makes this mixed content. Then no line breaks or indentation are
          // added, because they would become part of the text.
          val onlyElements = children.forall(_._1.evaluate.name != WriterHelper.TEXT_FIELD_NAME)
          children.foreach(child => {
            if (child._1.evaluate.name == WriterHelper.TEXT_FIELD_NAME) {
              writeText(child._2)
            } else {
              writeEntry(child, scope, level + 1, lead = onlyElements)
            }
          })
          if (onlyElements) newLine(level)
          out.write(s"</$name>")
        }
      // An array gets here only as an item of another array, e.g. item: [[1]]; it has no XML form
      // and throws.
      case _: ArraySeq => throw new CannotWriteTypeException(value.location(), value.valueType, Some("XML"))
      case _ =>
        out.write('>')
        writeText(value)
        out.write(s"</$name>")
    }
  }

  private def writeText(value: Value[_])(implicit ctx: EvaluationContext): Unit = {
    val text = textOf(value)
    // A CDATA section can hold no character reference: text the encoding cannot write, or with a carriage return, is
    // written escaped instead.
    if (value.valueType == XmlTypes.cdataType && encoder.canEncode(text) && !text.contains('\r')) {
      out.write("<![CDATA[")
      // A literal ]]> would end the section, so it is split across two sections: a]]>b becomes
      // <![CDATA[a]]]]><![CDATA[>b]]>.
      out.write(text.replace("]]>", "]]]]><![CDATA[>"))
      out.write("]]>")
    } else {
      out.write(escape(text, attribute = false))
    }
  }

  /**
   * Gives the text of a scalar: null is the empty string, and an object or an array throws.
   */
  private def textOf(value: Value[_])(implicit ctx: EvaluationContext): String = value.evaluate match {
    case null => ""
    case s: CharSequence => s.toString
    case b: Boolean => b.toString
    case n: spire.math.Number => n.toString
    case q: QualifiedName => q.name
    case _ => throw new CannotWriteTypeException(value.location(), value.valueType, Some("XML"))
  }

  /**
   * Works on code points, so a character outside the BMP becomes one reference: U+1F600 under
   * US-ASCII gives &#128512;. In attributes, a double quote is escaped because values are
   * double-quoted. A line feed becomes a reference there because a parser turns a raw one in an
   * attribute into a space.
   */
  private def escape(text: String, attribute: Boolean): String = {
    val builder = new java.lang.StringBuilder
    text.codePoints().forEach {
      case '<' => builder.append("&lt;")
      case '>' => builder.append("&gt;")
      case '&' => builder.append("&amp;")
      case '"' if attribute => builder.append("&quot;")
      case '\n' if attribute => builder.append("&#10;")
      // A parser reads a raw carriage return as a line feed, and a character the encoding cannot write is lost:
      // both are written as character references.
      case c if c == '\r' || !encoder.canEncode(new String(Character.toChars(c))) => builder.append("&#").append(c).append(';')
      case c => builder.appendCodePoint(c)
    }
    builder.toString
  }

  /**
   * Writes two spaces per level, and only when indent is on.
   */
  private def newLine(level: Int): Unit = {
    if (settings.indent) {
      out.write('\n')
      out.write("  " * level)
    }
  }

  override def endDocument(value: Value[_])(implicit ctx: EvaluationContext): Unit = out.flush()

  override def result: Any = os

  override def close(): Unit = out.close()
}

object XmlWriter {
  def apply(tp: TargetProvider, settings: XmlWriterSettings): XmlWriter = new XmlWriter(tp.asOutputStream, settings)
}

class XmlWriterSettings(val dataFormat: DataFormat[_, _]) extends Settings {
  var indent: Boolean = true
  var writeDeclaration: Boolean = true
  var encoding: Option[String] = None

  /**
   * The encoding option comes first, then the data format's default, then UTF-8.
   */
  def charset: Charset = encoding.map(Charset.forName).orElse(dataFormat.defaultCharset).getOrElse(Charset.forName("UTF-8"))

  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    super.loadSettingsOptions() +
      new BooleanModuleOption("indent", defaultValue = true, doc = "data-format/xml/indent.asciidoc") +
      new BooleanModuleOption("writeDeclaration", defaultValue = true, doc = "data-format/xml/writeDeclaration.asciidoc") +
      new StringModuleOption("encoding", doc = "data-format/xml/encoding.asciidoc")
  }

  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      case "indent" => indent = value.asInstanceOf[Boolean]
      case "writeDeclaration" => writeDeclaration = value.asInstanceOf[Boolean]
      // A null encoding becomes None and falls back to that chain.
      case "encoding" => encoding = Option(value.asInstanceOf[String])
      case s => super.writeSettingsValue(s, value)
    }
  }
}
