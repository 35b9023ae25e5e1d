/*
 * Runtime error for an option whose value has the wrong type.
 */
package org.mule.weave.v2.exception

import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.parser.location.Location

class InvalidOptionTypeException(val location: Location, optionName: String, currentType: Type, expectedType: Type) extends RuntimeException with ExecutionException {
  /**
   * The expected type prints via name(), but the current type prints via its toString.
   */
  override def message: String = s"Option `$optionName` expects '${expectedType.name()}' but was '$currentType'"

  // A null location makes construction throw an AssertionError.
  assert(location != null)
}
