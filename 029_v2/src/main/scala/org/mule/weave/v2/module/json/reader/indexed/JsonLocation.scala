/*
 * Gives a reader location a name and exposes it as an IndexedLocation by forwarding index, line,
 * column, line text and location string to it; through scala.Proxy, equality and hash code follow
 * the wrapped location.
 */
package org.mule.weave.v2.module.json.reader.indexed

import org.mule.weave.v2.module.reader.ReaderLocation
import org.mule.weave.v2.parser.location.IndexedLocation

/**
 * The location for definitions with indexed readers.
 */
class JsonLocation(val name: String, val self: ReaderLocation) extends IndexedLocation with Proxy {
  private[this] val wrapped = self

  def index: Long = wrapped.index

  def line: Int = wrapped.line

  def column: Int = wrapped.column

  def lineText: String = wrapped.lineText

  override def locationString: String = wrapped.locationString

  override def toString(): String = s"index: ${index} line: ${line} column: ${column}"
}
