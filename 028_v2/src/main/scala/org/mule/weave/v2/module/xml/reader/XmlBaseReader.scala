/*
 * Helpers that let XML readers recognise the XML Schema instance type attribute and take the
 * namespace prefix from its value.
 */
package org.mule.weave.v2.module.xml.reader

import org.mule.weave.v2.model.structure.QualifiedName

trait XmlBaseReader {
  val _xmlSchemaNameSpace: String = "http://www.w3.org/2001/XMLSchema-instance"
  val _nilAttributeName: String = "nil"
  val _typeAttributeName: String = "type"
  val _prefixSeparator: String = ":"

  def isXsiType(attributeQName: QualifiedName) = attributeQName.namespace.isDefined && attributeQName.namespace.get.uri == _xmlSchemaNameSpace && attributeQName.name == _typeAttributeName

  def parseXsiTypePrefix(attrStrValue: String): Option[String] = {
    val prefixSeparator: Int = attrStrValue.indexOf(":")
    // Only a colon after the first character gives a prefix: "xs:string" yields Some("xs"), while
    // ":x" or "string" yield None.
    if (prefixSeparator > 0) {
      Some(attrStrValue.splitAt(prefixSeparator)._1)
    } else {
      None
    }
  }
}
