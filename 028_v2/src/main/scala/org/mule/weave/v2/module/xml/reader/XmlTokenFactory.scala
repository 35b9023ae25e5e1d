/*
 * Rebuilds a token from its packed long array. The class is chosen by type id: namespaced types
 * first, then the AttributeNameTypeRef id, and XmlToken for every other type.
 */
package org.mule.weave.v2.module.xml.reader

import org.mule.weave.v2.module.TokenFactory

class XmlTokenFactory extends TokenFactory[IndexedXmlReaderToken] {
  override def create(longs: Array[Long]): IndexedXmlReaderToken = {
    val tokenTypeId = XmlTokenHelper.getTokenType(longs)
    if (XmlTokenHelper.hasNamespace(tokenTypeId)) {
      XmlTokenWithNS(longs)
    } else if(tokenTypeId == XmlTokenType.AttributeNameTypeRef.id){
      XmlNameRefToken(longs)
    }
    else{
      XmlToken(longs)
    }
  }
}
