package org.mule.weave.v2.module.json.reader

import org.mule.weave.v2.module.option.{BooleanModuleOption, ModuleOption, Settings}

/**
 * The options of the JSON reader. streaming reads the document as it is consumed; otherwise a
 * document in memory, or with indexedReader off, is parsed whole, and any other is indexed.
 */
class JsonSettings extends Settings {

  var streaming: Boolean = false

  var indexedReader: Boolean = true

  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    super.loadSettingsOptions() +
      new BooleanModuleOption(JsonSettings.STREAMING, doc = "data-format/json/streaming.asciidoc") +
      new BooleanModuleOption(JsonSettings.INDEXED_READER, defaultValue = true, doc = "data-format/json/indexedReader.asciidoc")
  }

  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      case JsonSettings.STREAMING => streaming = value.asInstanceOf[Boolean]
      case JsonSettings.INDEXED_READER => indexedReader = value.asInstanceOf[Boolean]
      case s => super.writeSettingsValue(s, value)
    }
  }
}

object JsonSettings {
  val STREAMING = "streaming"
  val INDEXED_READER = "indexedReader"
}
