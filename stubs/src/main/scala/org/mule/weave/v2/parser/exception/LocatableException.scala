// Stand-in for the weave engine's exception bases: a message plus the location it points at.
package org.mule.weave.v2.parser.exception

import org.mule.weave.v2.parser.location.Location

trait LocatableException extends Exception {
  def location: Location

  def message: String

  def messageSuffix: String = ""

  override def getMessage: String = {
    val suffix = messageSuffix
    message + "\n\n" + location.locationString + (if (suffix == null || suffix.isEmpty) "" else "\n\n" + suffix)
  }
}

class WeaveRuntimeException(val message: String, val location: Location) extends RuntimeException with LocatableException
