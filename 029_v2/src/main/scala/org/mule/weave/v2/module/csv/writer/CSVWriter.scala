package org.mule.weave.v2.module.csv.writer

import java.io.{OutputStream, OutputStreamWriter, Writer => JWriter}

import org.mule.weave.v2.exception.CannotWriteTypeException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.{ArraySeq, KeyValuePair, ObjectSeq, QualifiedName}
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.csv.reader.parser.CSVWriterSettings
import org.mule.weave.v2.module.writer.{TargetProvider, Writer}

/**
 * Writes an array of objects (or one object) as CSV: a header line from the first object's keys,
 * then one line per object with its values under the columns of their keys. A field holding the separator, the quote, a
 * line break or the escape character is quoted, with its quotes and escape characters doubled.
 */
class CSVWriter(os: OutputStream, val settings: CSVWriterSettings) extends Writer {

  private val out: JWriter = new OutputStreamWriter(os, settings.charset)

  override protected def doWriteValue(value: Value[_])(implicit ctx: EvaluationContext): Unit = {
    val rows: Iterator[Value[_]] = value.evaluate match {
      case arr: ArraySeq => arr.toIterator()
      case _: ObjectSeq => Iterator.single(value)
      case null => Iterator.empty
      case _ => throw new CannotWriteTypeException(value.location(), value.valueType, Some("CSV"))
    }
    // The first row's keys, each with how many columns before it have its name.
    var columns: Seq[(String, Int)] = null
    while (rows.hasNext) {
      val row = rows.next()
      val fields: List[KeyValuePair] = row.evaluate match {
        case obj: ObjectSeq => obj.toIterator().toList
        case _ => throw new CannotWriteTypeException(row.location(), row.valueType, Some("CSV"))
      }
      if (columns == null) {
        val names = fields.map(_._1.evaluate.name)
        if (settings.header) writeLine(names)
        columns = names.indices.map(i => (names(i), names.take(i).count(_ == names(i))))
      }
      // Each value goes under the column of its key (the n-th column of a name takes that name's n-th value); a
      // row without a column's key leaves that field empty.
      val byName = fields.groupBy(_._1.evaluate.name)
      writeLine(columns.map(c => byName.get(c._1).flatMap(_.lift(c._2)).map(kvp => fieldText(kvp._2)).getOrElse("")))
    }
  }

  private def fieldText(value: Value[_])(implicit ctx: EvaluationContext): String = value.evaluate match {
    case null => ""
    case s: CharSequence => s.toString
    case b: Boolean => b.toString
    case n: spire.math.Number => n.toString
    case q: QualifiedName => q.name
    case _ => throw new CannotWriteTypeException(value.location(), value.valueType, Some("CSV"))
  }

  private def writeLine(fields: Seq[String]): Unit = {
    out.write(fields.map(quoteIfNeeded).mkString(settings.separator.toString))
    out.write(settings.lineSeparator)
  }

  private def quoteIfNeeded(field: String): String = {
    val needsQuotes = settings.quoteValues || field.exists(c => c == settings.separator || c == settings.quote || c == '\n' || c == '\r' || c == settings.escape)
    if (needsQuotes) {
      val q = settings.quote.toString
      val e = settings.escape.toString
      val escaped = if (settings.escape == settings.quote) field else field.replace(e, e + e)
      q + escaped.replace(q, q + q) + q
    } else {
      field
    }
  }

  override def endDocument(value: Value[_])(implicit ctx: EvaluationContext): Unit = out.flush()

  override def result: Any = os

  override def close(): Unit = out.close()
}

object CSVWriter {
  def apply(tp: TargetProvider, settings: CSVWriterSettings): CSVWriter = new CSVWriter(tp.asOutputStream, settings)
}
