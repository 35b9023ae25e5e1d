/*
 * Execution error for JSON breaking the single top-level array-or-object rule, keeping the
 * location where this was found.
 */
package org.mule.weave.v2.module.json.exception

import org.mule.weave.v2.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class JsonInvalidStructureException(val location: Location) extends RuntimeException with ExecutionException {
  override def message: String = "JSON can only have one top-level value and that value can only be either an array or an object"
}
