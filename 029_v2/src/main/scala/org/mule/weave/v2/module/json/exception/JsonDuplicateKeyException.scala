/*
 * Execution error raised for an object with two properties of the same name, keeping the offending
 * location.
 */
package org.mule.weave.v2.module.json.exception

import org.mule.weave.v2.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class JsonDuplicateKeyException(val location: Location) extends RuntimeException with ExecutionException {
  override def message: String = "JSON cannot have two properties with the same name"
}
