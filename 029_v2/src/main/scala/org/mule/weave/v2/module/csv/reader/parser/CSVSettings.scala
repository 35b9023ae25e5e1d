/*
 * Holds the CSV options as mutable fields and registers them with the module option system. Each
 * class adds its options to what super.loadSettingsOptions returns. writeSettingsValue stores a
 * value by option name and passes unknown names up the chain. In this way the reader and writer
 * settings share the common separator, quote, escape and header handling. CSVSettings holds the
 * option names and the conversion for character options.
 */
package org.mule.weave.v2.module.csv.reader.parser

import java.nio.charset.Charset

import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.option._

/** The options both CSV directions share: the separator, quote and escape characters, and the header line. */
trait CSVCommonSettings extends Settings {
  /**
   * These field defaults match the defaults declared for the corresponding options in
   * loadSettingsOptions.
   */
  var separator: Char = ','
  var quote: Char = '"'
  var escape: Char = '\\'
  var header: Boolean = true

  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    super.loadSettingsOptions() +
      new StringModuleOption(CSVSettings.SEPARATOR, ",", doc = "data-format/csv/separator.asciidoc") +
      new StringModuleOption(CSVSettings.QUOTE, "\"", doc = "data-format/csv/quote.asciidoc") +
      new StringModuleOption(CSVSettings.ESCAPE, "\\", doc = "data-format/csv/escape.asciidoc") +
      new BooleanModuleOption(CSVSettings.HEADER, defaultValue = true, doc = "data-format/csv/header.asciidoc")
  }

  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      // toChar accepts only a Char or a one-character string, so ";" works while ";;" throws
      // IllegalArgumentException.
      case CSVSettings.SEPARATOR => separator = CSVSettings.toChar(value)
      case CSVSettings.QUOTE => quote = CSVSettings.toChar(value)
      case CSVSettings.ESCAPE => escape = CSVSettings.toChar(value)
      case CSVSettings.HEADER => header = value.asInstanceOf[Boolean]
      case s => super.writeSettingsValue(s, value)
    }
  }
}

/**
 * The options of the CSV reader. streaming reads records as they are consumed; otherwise input in
 * memory, or with indexedReader off, is read whole, and any other is indexed by record.
 */
class CSVReaderSettings extends CSVCommonSettings {
  var streaming: Boolean = false
  /**
   * Read only when streaming is false, since CSVReader tests streaming first.
   */
  var indexedReader: Boolean = true

  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    super.loadSettingsOptions() +
      new BooleanModuleOption(CSVSettings.STREAMING, doc = "data-format/csv/streaming.asciidoc") +
      new BooleanModuleOption(CSVSettings.INDEXED_READER, defaultValue = true, doc = "data-format/csv/indexedReader.asciidoc")
  }

  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      case CSVSettings.STREAMING => streaming = value.asInstanceOf[Boolean]
      case CSVSettings.INDEXED_READER => indexedReader = value.asInstanceOf[Boolean]
      case s => super.writeSettingsValue(s, value)
    }
  }
}

/** The options of the CSV writer; quoteValues quotes every field, not only those that need it. */
class CSVWriterSettings()(implicit val dataFormat: DataFormat[_, _]) extends CSVCommonSettings {
  var quoteValues: Boolean = false
  var lineSeparator: String = "\n"
  var encoding: Option[String] = None

  /**
   * Resolution order: an explicit encoding, then the data format's default charset, then UTF-8; an
   * unknown encoding name makes Charset.forName throw.
   */
  def charset: Charset = encoding.map(Charset.forName).orElse(dataFormat.defaultCharset).getOrElse(Charset.forName("UTF-8"))

  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    super.loadSettingsOptions() +
      new BooleanModuleOption(CSVSettings.QUOTE_VALUES, doc = "data-format/csv/quoteValues.asciidoc") +
      new StringModuleOption(CSVSettings.LINE_SEPARATOR, "\n", doc = "data-format/csv/lineSeparator.asciidoc") +
      new StringModuleOption(CSVSettings.ENCODING, doc = "data-format/csv/encoding.asciidoc")
  }

  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      case CSVSettings.QUOTE_VALUES => quoteValues = value.asInstanceOf[Boolean]
      case CSVSettings.LINE_SEPARATOR => lineSeparator = value.asInstanceOf[String]
      // Option turns a null value into None, which makes charset fall back to the format default
      // or UTF-8.
      case CSVSettings.ENCODING => encoding = Option(value.asInstanceOf[String])
      case s => super.writeSettingsValue(s, value)
    }
  }
}

object CSVSettings {
  val SEPARATOR = "separator"
  val QUOTE = "quote"
  val ESCAPE = "escape"
  val HEADER = "header"
  val STREAMING = "streaming"
  val INDEXED_READER = "indexedReader"
  val QUOTE_VALUES = "quoteValues"
  val LINE_SEPARATOR = "lineSeparator"
  val ENCODING = "encoding"

  /**
   * Example: "|" gives '|', and "||" throws with the offending value quoted in the message.
   */
  def toChar(value: Any): Char = value match {
    case c: Char => c
    case s: String if s.length == 1 => s.charAt(0)
    case other => throw new IllegalArgumentException(s"Expected a single character but got `$other`")
  }
}
