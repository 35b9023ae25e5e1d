/*
 * Execution error stating that run time passed the maxTime limit, in milliseconds, at a source
 * location.
 */
package org.mule.weave.v2.interpreted.listener

import org.mule.weave.v2.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class MaxTimeExecutionException(val maxTime: Long, override val location: Location) extends Exception with ExecutionException {
  override def message: String = s"Execution took more than ${maxTime} ms"
}
