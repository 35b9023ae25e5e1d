/*
 * Mutable parse node that holds an element's key, its child pairs, a null marker and its text.
 */
package org.mule.weave.v2.module.xml.reader

import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.values.KeyValue

import scala.collection.mutable.ArrayBuffer

/**
 * Defaults give no key (null), no children, a non-null node and empty non-CDATA text.
 */
case class XmlNode(key: KeyValue.MaterializedKeyValue = null,
                   children:  ArrayBuffer[KeyValuePair] = new ArrayBuffer[KeyValuePair](),
                   isNull: Boolean = false,
                   strContent: StringNode = StringNode(new StringBuilder(), false ))
