/*
 * Locatable exception reporting a failed attempt to access content at a url, combining the url
 * with a caller-supplied cause text in its message.
 */
package org.mule.weave.v2.runtime.core.exception

import org.mule.weave.v2.parser.exception.LocatableException
import org.mule.weave.v2.parser.location.Location

class ReadProtocolException(url: String, cause: String, override val location: Location) extends Exception with LocatableException {
  override def message: String = s"Exception while trying to access content at `$url`. Caused by: $cause"
}
