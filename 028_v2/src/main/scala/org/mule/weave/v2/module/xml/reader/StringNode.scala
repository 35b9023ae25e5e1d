/*
 * Mutable buffer that gathers an element's text, marked when that text is CDATA.
 */
package org.mule.weave.v2.module.xml.reader

import scala.collection.mutable

case class StringNode(content:mutable.StringBuilder = new StringBuilder(), var isCData:Boolean = false)
