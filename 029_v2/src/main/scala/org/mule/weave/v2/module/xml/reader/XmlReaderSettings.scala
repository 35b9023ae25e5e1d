/*
 * Keeps the XML reader options as mutable fields and registers each one as a module option. Two
 * traits each add one option by extending loadSettingsOptions and handling their own key in
 * writeSettingsValue, passing every other key to super. XmlReaderSettings mixes them in and does
 * the same for the remaining options. By trait linearization, a key that XmlReaderSettings does
 * not match goes to ConfigurableNullValueOn, then ConfigurableIndexedReader, then Settings. The
 * companion holds the option names and allowed values.
 */
package org.mule.weave.v2.module.xml.reader

import org.mule.weave.v2.module.option._
import org.mule.weave.v2.module.xml.reader.XmlReaderSettings._

trait ConfigurableIndexedReader extends Settings {

  /**
   * When false, DelegatingXmlReader uses the in-memory reader for non-streaming reads.
   */
  var indexedReader: Boolean = true

  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    super.loadSettingsOptions() + new BooleanModuleOption(INDEXED_READER, doc = "data-format/xml/indexedReader.asciidoc")
  }

  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      // Cast without a check; a value that is not a Boolean throws ClassCastException.
      case INDEXED_READER => indexedReader = value.asInstanceOf[Boolean]
      case s => super.writeSettingsValue(s, value)
    }
  }
}

trait ConfigurableNullValueOn extends Settings{

  /**
   * Defaults to Some("blank"), matching the registered default.
   */
  var nullValueOn: Option[String] = Some(BLANK_OPTION)

  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    // Accepts only "empty", "blank" and the none value shared through Settings.
    super.loadSettingsOptions() + new OptionalStringModuleOption(NULL_VALUE_ON, Some(BLANK_OPTION), values = Set(EMPTY_OPTION, NONE_OPTION, BLANK_OPTION), doc = "data-format/xml/nullValueOn.asciidoc")
  }

  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      case NULL_VALUE_ON => nullValueOn = value.asInstanceOf[Option[String]]
      case s => super.writeSettingsValue(s, value)
    }
  }
}

/**
 * The options of the XML reader. streaming reads the document in one pass as it is consumed;
 * otherwise a document in memory, or with indexedReader off, is parsed whole, and any other is
 * indexed.
 */
class XmlReaderSettings extends Settings with ConfigurableIndexedReader with ConfigurableNullValueOn {

  /**
   * When true, DelegatingXmlReader picks the streaming reader regardless of every other option.
   */
  var streaming: Boolean = false
  var externalEntities: Boolean = false
  /**
   * Default comes from the runtime configuration; when true, non-streaming reads use the in-memory
   * reader.
   */
  var supportDtd: Boolean = org.mule.weave.v2.RuntimeConfigProperties.SUPPORT_DTD_DEFAULT_VALUE
  /**
   * A Long field even though its option is registered as an Int.
   */
  var maxEntityCount: Long = 1
  var maxAttributeSize: Int = -1
  var optimizeFor: String = SPEED_OPTION
  /**
   * null means no collection path was set; hasCollectionPath tests exactly that.
   */
  var collectionPath: String = null

  def hasCollectionPath: Boolean = collectionPath != null

  override def loadSettingsOptions(): Map[String, ModuleOption] = {
    super.loadSettingsOptions() +
      new BooleanModuleOption(STREAMING, doc = "data-format/xml/streaming.asciidoc") +
      new BooleanModuleOption(EXTERNAL_ENTITIES, doc = "data-format/xml/externalEntities.asciidoc") +
      new BooleanModuleOption(SUPPORT_DTD, defaultValue = supportDtd, doc = "data-format/xml/supportDtd.asciidoc") +
      new IntModuleOption(MAX_ENTITY_COUNT, defaultValue = 1, doc = "data-format/xml/maxEntityCount.asciidoc") +
      new IntModuleOption(MAX_ATTRIBUTE_SIZE, defaultValue = -1, doc = "data-format/xml/maxAttributeSize.asciidoc") +
      new StringModuleOption(OPTIMIZE_FOR, SPEED_OPTION, values = Set(SPEED_OPTION, MEMORY_OPTION), doc = "data-format/xml/optimizeFor.asciidoc") +
      new StringModuleOption(COLLECTION_PATH, doc = "data-format/xml/collectionPath.asciidoc")
  }

  override protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    settingName match {
      case STREAMING => streaming = value.asInstanceOf[Boolean]
      case EXTERNAL_ENTITIES => externalEntities = value.asInstanceOf[Boolean]
      case SUPPORT_DTD => supportDtd = value.asInstanceOf[Boolean]
      // The option yields an Int, which is widened into the Long field.
      case MAX_ENTITY_COUNT => maxEntityCount = value.asInstanceOf[Int]
      case MAX_ATTRIBUTE_SIZE => maxAttributeSize = value.asInstanceOf[Int]
      case OPTIMIZE_FOR => optimizeFor = value.asInstanceOf[String]
      case COLLECTION_PATH => collectionPath = value.asInstanceOf[String]
      // Keys not listed here continue to ConfigurableNullValueOn, then ConfigurableIndexedReader,
      // then Settings.
      case s => super.writeSettingsValue(s, value)
    }
  }
}

object XmlReaderSettings {
  val INDEXED_READER = "indexedReader"
  val NULL_VALUE_ON = "nullValueOn"
  val BLANK_OPTION = "blank"
  val EMPTY_OPTION = "empty"
  /**
   * Taken from Settings rather than written out here.
   */
  val NONE_OPTION: String = Settings.none_value
  val STREAMING = "streaming"
  val EXTERNAL_ENTITIES = "externalEntities"
  val SUPPORT_DTD = "supportDtd"
  val MAX_ENTITY_COUNT = "maxEntityCount"
  val MAX_ATTRIBUTE_SIZE = "maxAttributeSize"
  val OPTIMIZE_FOR = "optimizeFor"
  val SPEED_OPTION = "speed"
  val MEMORY_OPTION = "memory"
  val COLLECTION_PATH = "collectionPath"
}
