/*
 * Execution error for output that breaks XML's shape, either by having more than one root or a
 * root that is not an object.
 */
package org.mule.weave.v2.module.xml.exception

import org.mule.weave.v2.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class XmlInvalidStructureException(override val location: Location) extends RuntimeException with ExecutionException {
  override def message: String = "XML can only have one root element and that value can only be an object"
}
