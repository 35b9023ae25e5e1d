// Stand-in for the weave engine's module options: named settings a script or caller can set on readers and writers.
package org.mule.weave.v2.module.option

import org.mule.weave.v2.exception.InvalidOptionException
import org.mule.weave.v2.parser.location.UnknownLocation

import scala.language.implicitConversions

trait ModuleOption {
  def name: String

  def defaultValue: Any

  def doc: String
}

class BooleanModuleOption(val name: String, val defaultValue: Boolean = false, val doc: String = "") extends ModuleOption

class StringModuleOption(val name: String, val defaultValue: String = null, val doc: String = "", val values: Set[String] = Set()) extends ModuleOption

class OptionalStringModuleOption(val name: String, val defaultValue: Option[String] = None, val values: Set[String] = Set(), val doc: String = "") extends ModuleOption

class IntModuleOption(val name: String, val defaultValue: Int = 0, val doc: String = "") extends ModuleOption

object ModuleOption {
  implicit def toPair(option: ModuleOption): (String, ModuleOption) = (option.name, option)
}

trait Settings {
  /** The options this settings object knows; each mixed-in trait adds its own. */
  def loadSettingsOptions(): Map[String, ModuleOption] = Map()

  lazy val settingsOptions: Map[String, ModuleOption] = loadSettingsOptions()

  /** Sets one option by name; an unknown name is an error. */
  def set(settingName: String, value: Any): this.type = {
    val option = settingsOptions.getOrElse(settingName, throw new InvalidOptionException(UnknownLocation, settingName, Some(settingsOptions.keys.toSeq.sorted)))
    val converted: Any = (option, value) match {
      case (_: BooleanModuleOption, s: String) => s.toBoolean
      case (_: IntModuleOption, s: String) => s.toInt
      case (_: OptionalStringModuleOption, s: String) => Some(s)
      case (_, v) => v
    }
    writeSettingsValue(settingName, converted)
    this
  }

  protected def writeSettingsValue(settingName: String, value: Any): Unit = {
    throw new InvalidOptionException(UnknownLocation, settingName, None)
  }
}

object Settings {
  val none_value: String = "none"
}
