// Stand-in for the weave engine's settings service (reader switches read from system properties).
package org.mule.weave.v2.model.service

class SettingsService {
  val xmlReader: XmlReaderSettingsService = new XmlReaderSettingsService()
}

class XmlReaderSettingsService {
  val honourMixedContentStructure: Boolean = java.lang.Boolean.getBoolean("weave.xml.honourMixedContentStructure")
}
