/*
 * Serialises an evaluated value tree to the output stream by a recursive walk. writeValue
 * dispatches on the evaluated value and recurses into object entries and array items, carrying the
 * nesting level. Every string, keys included, goes through writeString. The settings object
 * decides the indentation and picks the charset that both the stream writer and the escape check
 * use, and endDocument flushes the output.
 */
package org.mule.weave.v2.module.json.writer

import java.io.{OutputStream, OutputStreamWriter, Writer => JWriter}
import java.nio.charset.Charset

import org.mule.weave.v2.exception.CannotWriteTypeException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ArraySeq, ObjectSeq, QualifiedName}
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.option.{BooleanModuleOption, ModuleOption, Settings, StringModuleOption}
import org.mule.weave.v2.module.writer.{TargetProvider, Writer}

/**
 * Writes a value as JSON text: objects (keys by their local name, attributes dropped), arrays,
 * strings with JSON escapes (also for characters the encoding cannot write), numbers, booleans and null.
 */
class JsonWriter(os: OutputStream, val settings: JsonWriterSettings) extends Writer {

  /**
   * Both come from one charset, so canEncode in writeString tests exactly what this writer can
   * emit.
   */
  private val out: JWriter = new OutputStreamWriter(os, settings.charset)
  private val encoder = settings.charset.newEncoder()

  override protected def doWriteValue(value: Value[_])(implicit ctx: EvaluationContext): Unit = writeValue(value, 0)

  /**
   * level is the depth of the container being written: its entries go at level + 1 and its closing
   * bracket back at level. With indent on, {a: 1} at level 0 gives a line break, two spaces, "a":
   * 1, a line break and }. With indent off it gives {"a":1}. An empty object or array writes only
   * its two brackets.
   */
  private def writeValue(value: Value[_], level: Int)(implicit ctx: EvaluationContext): Unit = {
    value.evaluate match {
      case obj: ObjectSeq =>
        val it = obj.toIterator()
        if (!it.hasNext) {
          out.write("{}")
        } else {
          out.write('{')
          var first = true
          while (it.hasNext) {
            val kvp = it.next()
            if (!first) out.write(',')
            first = false
            newLine(level + 1)
            writeString(kvp._1.evaluate.name)
            out.write(if (settings.indent) ": " else ":")
            writeValue(kvp._2, level + 1)
          }
          newLine(level)
          out.write('}')
        }
      case arr: ArraySeq =>
        val it = arr.toIterator()
        if (!it.hasNext) {
          out.write("[]")
        } else {
          out.write('[')
          var first = true
          while (it.hasNext) {
            if (!first) out.write(',')
            first = false
            newLine(level + 1)
            writeValue(it.next(), level + 1)
          }
          newLine(level)
          out.write(']')
        }
      case null => out.write("null")
      case s: String => writeString(s)
      case cs: CharSequence => writeString(cs.toString)
      case b: Boolean => out.write(b.toString)
      case n: spire.math.Number => out.write(n.toString)
      case q: QualifiedName => writeString(q.name)
      // Any other evaluated type throws CannotWriteTypeException with JSON named as the target.
      case _ => throw new CannotWriteTypeException(value.location(), value.valueType, Some("JSON"))
    }
  }

  /**
   * Writes nothing when indent is off; otherwise a line feed, then two spaces per level, so level
   * 3 gives six spaces.
   */
  private def newLine(level: Int): Unit = {
    if (settings.indent) {
      out.write('\n')
      var i = 0
      while (i < level) {
        out.write("  ")
        i += 1
      }
    }
  }

  private def writeString(s: String): Unit = {
    out.write('"')
    var i = 0
    while (i < s.length) {
      val c = s.charAt(i)
      c match {
        case '"' => out.write("\\\"")
        case '\\' => out.write("\\\\")
        case '\n' => out.write("\\n")
        case '\r' => out.write("\\r")
        case '\t' => out.write("\\t")
        case '\b' => out.write("\\b")
        case '\f' => out.write("\\f")
        // A surrogate pair the encoding can write goes out whole; any other character it cannot write is escaped.
        case _ if Character.isHighSurrogate(c) && i + 1 < s.length && encoder.canEncode(s.substring(i, i + 2)) => out.write(s, i, 2); i += 1
        // A control character with no short escape, or a character the charset cannot encode,
        // becomes a backslash, u and four lowercase hex digits; é under US-ASCII gives digits
        // 00e9. A surrogate that cannot go out inside a pair is escaped on its own.
        case _ if c < ' ' || !encoder.canEncode(c) => out.write("\\u%04x".format(c.toInt))
        case _ => out.write(c)
      }
      // The surrogate-pair case has already added one, so both halves are consumed.
      i += 1
    }
    out.write('"')
  }

  /**
   * Output stays buffered in the stream writer until this flush.
   */
  override def endDocument(value: Value[_])(implicit ctx: EvaluationContext): Unit = out.flush()

  override def result: Any = os

  override def close(): Unit = out.close()
}

object JsonWriter {
  def apply(tp: TargetProvider, settings: JsonWriterSettings): JsonWriter = new JsonWriter(tp.asOutputStream, settings)
}

class JsonWriterSettings(val dataFormat: DataFormat[_, _]) extends Settings {
  var indent: Boolean = true
  var encoding: Option[String] = None

  /**
   * The encoding option wins, then the data format's default, then UTF-8. An unknown encoding name
   * makes Charset.forName throw.
   */
  def charset: Charset = encoding.map(Charset.forName).orElse(dataFormat.defaultCharset).getOrElse(Charset.forName("UTF-8"))

  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    super.loadSettingsOptions() +
      new BooleanModuleOption("indent", defaultValue = true, doc = "data-format/json/indent.asciidoc") +
      new StringModuleOption("encoding", doc = "data-format/json/encoding.asciidoc")
  }

  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      case "indent" => indent = value.asInstanceOf[Boolean]
      // Option(null) gives None, so a null encoding falls back to the chain in charset.
      case "encoding" => encoding = Option(value.asInstanceOf[String])
      case s => super.writeSettingsValue(s, value)
    }
  }
}
