package org.mule.weave.v2.module.xml.writer

import org.mule.weave.v2.model.types.{DerivedType, StringType, Type}

/**
 * The string kinds the XML reader marks and the XML writer honours: CDATA text, and a qualified
 * name reference (an xsi:type value) that needs its prefix declared.
 */
object XmlTypes {
  val cdataType: Type = new DerivedType("CData", StringType)

  def qnameRefValueType(prefix: String, uri: String): Type = new QNameRefType(prefix, uri)
}

class QNameRefType(val prefix: String, val uri: String) extends DerivedType("QNameRef", StringType)
