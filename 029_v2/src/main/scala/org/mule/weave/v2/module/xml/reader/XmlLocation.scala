/*
 * Adapts a StAX Location to an IndexedLocation, showing line and column as text and using the
 * character offset as the index.
 */
package org.mule.weave.v2.module.xml.reader

import org.mule.weave.v2.parser.location.IndexedLocation

import javax.xml.stream.Location

class XmlLocation(loc: Location) extends IndexedLocation {

  override def locationString: String = s"[row,col]: [$line,$column]"

  def line: Int = loc.getLineNumber

  def column: Int = loc.getColumnNumber

  /**
   * A character offset, not a byte offset; the StAX API reports -1 when it is not available, and
   * the Int is widened to Long.
   */
  override def index: Long = loc.getCharacterOffset
}

object XmlLocation {
  def apply(loc: Location): XmlLocation = new XmlLocation(loc)
}
