/*
 * Registers JSON as a data format: its name, label, default and accepted mime types, file
 * extension and UTF-8 default charset. It also builds readers and writers. Each of these gets its
 * settings from the inherited createReaderSettings or createWriterSettings, while readerSettings
 * and writerSettings below supply the settings objects for this format.
 */
package org.mule.weave.v2.module.json

import java.nio.charset.Charset

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.json.reader.{JsonReader, JsonSettings}
import org.mule.weave.v2.module.json.writer.{JsonWriter, JsonWriterSettings}
import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.module.writer.{DeferredWriter, TargetProvider}
import org.mule.weave.v2.module.{DataFormat, MimeType}

class JsonDataFormat extends DataFormat[JsonSettings, JsonWriterSettings] {

  override val defaultMimeType: MimeType = MimeType("application", "json")
  /**
   * Both entries use a "*" part, one for the top-level type and one before a "+json" suffix.
   */
  override val acceptedMimeTypes: Seq[MimeType] = Seq(MimeType("*", "json"), MimeType("*", "*+json"));
  override def label(): String = "JSON"

  override def defaultCharset: Option[Charset] = Option(Charset.forName("UTF-8"))

  override def name(): String = "json"

  override def writer(target: Option[Any], outputMimeType:MimeType = defaultMimeType)(implicit ctx: EvaluationContext): DeferredWriter[JsonWriterSettings] = {
    // No writer is built here: the JsonWriter factory, the optional target wrapped in a
    // TargetProvider, and the settings are handed to DeferredWriter.
    DeferredWriter(JsonWriter.apply, TargetProvider(target), createWriterSettings())
  }

  override def reader(source: SourceProvider)(implicit ctx: EvaluationContext): JsonReader = {
    JsonReader(source, createReaderSettings())
  }

  override def fileExtensions: Seq[String] = Seq(".json")

  override def readerSettings(): JsonSettings = new JsonSettings()

  /**
   * Writer settings are constructed with this format instance.
   */
  override def writerSettings(): JsonWriterSettings = new JsonWriterSettings(this)
}
