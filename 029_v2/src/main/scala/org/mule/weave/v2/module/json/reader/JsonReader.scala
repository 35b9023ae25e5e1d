/*
 * Reads JSON text into a value through one of three parsers. Every path first wraps the source in
 * a seekable stream. With streaming set, the in-memory parser returns its first streaming value.
 * Input already in memory, or with indexedReader off, is parsed whole, and any other input goes to
 * the indexed parser. apply defaults to a fresh JsonSettings.
 */
package org.mule.weave.v2.module.json.reader

import org.mule.weave.v2.io.SeekableStream
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.DataFormat
import org.mule.weave.v2.module.json.JsonDataFormat
import org.mule.weave.v2.module.json.reader.indexed.IndexedJsonParser
import org.mule.weave.v2.module.json.reader.memory.InMemoryJsonParser
import org.mule.weave.v2.module.reader.{Reader, SourceProvider, SourceProviderAwareReader, SourceReader}

class JsonReader(override val sourceProvider: SourceProvider, val settings: JsonSettings)(implicit ctx: EvaluationContext) extends Reader with SourceProviderAwareReader {

  override def getName(): String = "Json"

  override def dataFormat: Option[DataFormat[_, _]] = Some(new JsonDataFormat())

  override protected def doRead(name: String): Value[_] = {
    val seekableStream = SeekableStream(sourceProvider.asInputStream, ctx)
    val input = SourceReader(SourceProvider(seekableStream, sourceProvider.charset()))
    // Streaming is tested first, so indexedReader is ignored whenever streaming is set.
    if (settings.streaming) {
      new InMemoryJsonParser(name, input, settings).retrieveNextStreamingValue()
    } else if (seekableStream.inMemoryStream() || !settings.indexedReader) {
      new InMemoryJsonParser(name, input, settings).parse()
    } else {
      new IndexedJsonParser(name, input).parse()
    }
  }
}

object JsonReader {
  def apply(sourceProvider: SourceProvider, settings: JsonSettings = new JsonSettings())(implicit ctx: EvaluationContext): JsonReader =
    new JsonReader(sourceProvider, settings)
}
