/*
 * Execution exception for a read whose protocol is empty; the assert fails construction when
 * location is null.
 */
package org.mule.weave.v2.runtime.core.functions

import org.mule.weave.v2.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class EmptyProtocolException(override val location: Location) extends Exception with ExecutionException {
  assert(location != null)

  override def message: String = s"Protocol can't be empty."
}
