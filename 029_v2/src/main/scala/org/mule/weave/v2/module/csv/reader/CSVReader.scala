/*
 * Turns a CSV source into an array value of record objects, and doRead picks one of three
 * strategies. With streaming set, records are parsed straight from the raw input stream. Otherwise
 * the input is wrapped in a seekable stream. It is then either parsed in sequence, when it is
 * already in memory or indexing is off, or indexed by record start so each record is read by
 * position on request. CSVObjectValue presents one record as an object.
 */
package org.mule.weave.v2.module.csv.reader

import org.mule.weave.v2.io.SeekableStream
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.structure.{ArraySeq, ObjectSeq}
import org.mule.weave.v2.model.values.{AlreadyMaterializedArrayValue, ObjectValue, Value}
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.csv.CSVDataFormat
import org.mule.weave.v2.module.csv.reader.parser.{CSVReaderSettings, CSVRecord, IndexedCSVParser, StreamingCSVParser, StreamingSourceReader}
import org.mule.weave.v2.module.reader.{Reader, SourceProvider, SourceProviderAwareReader, SourceReader}
import org.mule.weave.v2.parser.location.Location

/** Reads CSV text into an array with one object per record, keyed by the header. */
class CSVReader(override val sourceProvider: SourceProvider, val settings: CSVReaderSettings)(implicit ctx: EvaluationContext) extends Reader with SourceProviderAwareReader {

  override def getName(): String = "CSV"

  override def dataFormat: Option[DataFormat[_, _]] = Some(new CSVDataFormat())

  override protected def doRead(name: String): Value[_] = {
    val charset = sourceProvider.charset()
    // Streaming is checked first, so indexedReader has no effect when it is set.
    if (settings.streaming) {
      new StreamingCSVRecordsValue(new StreamingCSVParser(StreamingSourceReader(sourceProvider.asInputStream, charset), settings, name))
    } else {
      val seekableStream = SeekableStream(sourceProvider.asInputStream, ctx)
      val input = SourceReader(SourceProvider(seekableStream, charset))
      if (seekableStream.inMemoryStream() || !settings.indexedReader) {
        new CSVRecordsValue(new StreamingCSVParser(input, settings, name))
      } else {
        val records = new CSVIndexedArraySeq(new IndexedCSVParser(input, settings, name))
        // The indexed sequence is built once here, and every evaluate of this array value returns
        // that same instance.
        new AlreadyMaterializedArrayValue with EmptyLocationCapable {
          override def evaluate(implicit ctx: EvaluationContext): ArraySeq = records
        }
      }
    }
  }
}

object CSVReader {
  def apply(sourceProvider: SourceProvider, settings: CSVReaderSettings)(implicit ctx: EvaluationContext): CSVReader =
    new CSVReader(sourceProvider, settings)
}

/** One record as an object: header names as keys, fields as string values. */
class CSVObjectValue(record: CSVRecord) extends ObjectValue {
  override def evaluate(implicit ctx: EvaluationContext): ObjectSeq = new CSVObjectSeq(record, record.entries)

  /**
   * A record with no fields has no location of its own; otherwise the first field's start stands
   * for the record.
   */
  override def location(): Location = if (record.entries.isEmpty) org.mule.weave.v2.parser.location.UnknownLocation else record.entries(0).location()
}
