package org.mule.weave.v2.module.xml.reader

import org.mule.weave.v2.module.option._
import org.mule.weave.v2.module.xml.reader.XmlReaderSettings._

/**
 * Mixed in on top of other Settings traits; each trait handles its own key and passes unknown ones
 * up the chain.
 */
trait ConfigurableIndexedReader extends Settings {

  var indexedReader: Boolean = true

  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    super.loadSettingsOptions() + new BooleanModuleOption(INDEXED_READER, doc = "data-format/xml/indexedReader.asciidoc")
  }

  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      case INDEXED_READER => indexedReader = value.asInstanceOf[Boolean]
      // Names this trait does not own go to super, so other stacked settings traits still receive
      // their values.
      case s => super.writeSettingsValue(s, value)
    }
  }
}

trait ConfigurableNullValueOn extends Settings{

  /**
   * Starts equal to the option's declared default, so the value is the same whether or not the
   * option was ever written.
   */
  var nullValueOn: Option[String] = Some(BLANK_OPTION)

  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    super.loadSettingsOptions() + new OptionalStringModuleOption(NULL_VALUE_ON, Some(BLANK_OPTION), values = Set(EMPTY_OPTION, NONE_OPTION, BLANK_OPTION), doc = "data-format/xml/nullValueOn.asciidoc")
  }

  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      // The registered option yields Option[String], so None is a possible value here.
      case NULL_VALUE_ON => nullValueOn = value.asInstanceOf[Option[String]]
      case s => super.writeSettingsValue(s, value)
    }
  }
}
