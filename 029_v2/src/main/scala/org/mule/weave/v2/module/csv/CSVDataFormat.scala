/*
 * Registers CSV as a data format, found by the csv media type subtype or the .csv extension. Each
 * reader or writer it hands out gets its settings created at that call, so settings are never
 * shared between them.
 */
package org.mule.weave.v2.module.csv

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.{DataFormat, MimeType}
import org.mule.weave.v2.module.csv.reader.CSVReader
import org.mule.weave.v2.module.csv.reader.parser.{CSVReaderSettings, CSVWriterSettings}
import org.mule.weave.v2.module.csv.writer.CSVWriter
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.module.writer.{DeferredWriter, TargetProvider}

class CSVDataFormat  extends DataFormat[CSVReaderSettings, CSVWriterSettings]{

  override val defaultMimeType: MimeType = MimeType("application", "csv")

  override val acceptedMimeTypes: Seq[MimeType] = Seq(MimeType("*", "csv"))

  override def label(): String = "CSV"

  override def name(): String = "csv"

  override def writer(target: Option[Any], outputMimeType: MimeType)(implicit ctx: EvaluationContext): DeferredWriter[CSVWriterSettings] = {
    // The CSVWriter factory, the target and the settings are handed to DeferredWriter rather than
    // used to build a writer here.
    DeferredWriter.apply(CSVWriter.apply, TargetProvider(target), createWriterSettings())
  }

  override def reader(source: SourceProvider)(implicit ctx: EvaluationContext): CSVReader = {
    CSVReader(source, createReaderSettings())
  }

  override def fileExtensions: Seq[String] = Seq(".csv")

  override def readerSettings(): CSVReaderSettings = new CSVReaderSettings

  /**
   * Passes this format as the implicit second argument list of the writer settings.
   */
  override def writerSettings(): CSVWriterSettings = new CSVWriterSettings()(this)
}

/**
 * Shared instance that adds nothing to CSVDataFormat.
 */
object DefaultCSVDataFormat extends CSVDataFormat
