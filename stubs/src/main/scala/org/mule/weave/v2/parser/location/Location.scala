// Stand-in for the weave engine's source locations: plain positions and the location kinds the parts use.
package org.mule.weave.v2.parser.location

import org.mule.weave.v2.parser.ast.variables.NameIdentifier

trait Location {
  def locationString: String

  override def toString: String = locationString
}

/** A line/column position in a resource (index is the character offset). */
case class Position(index: Int, line: Int, column: Int)

class WeaveLocation(val startPosition: Position, val endPosition: Position, val resourceName: NameIdentifier) extends Location {
  override def locationString: String = {
    if (startPosition.line < 0) "Unknown location"
    else s"${resourceName.name}@[${startPosition.line}:${startPosition.column}]"
  }
}

object WeaveLocation {
  def apply(startPosition: Position, endPosition: Position, resourceName: NameIdentifier): WeaveLocation =
    new WeaveLocation(startPosition, endPosition, resourceName)
}

object UnknownLocation extends WeaveLocation(Position(-1, -1, -1), Position(-1, -1, -1), NameIdentifier("anonymous"))

case class SimpleLocation(locationString: String) extends Location

trait IndexedLocation extends Location {
  def index: Long
}

trait LocationCapable {
  def location(): Location
}

case class DefaultLocationCapable(loc: Location) extends LocationCapable {
  override def location(): Location = loc
}
