/*
 * Runtime error for an out-of-range index; idx 5 with max 3 reports bounds [0 to 3].
 */
package org.mule.weave.v2.exception

import org.mule.weave.v2.parser.location.Location

class IndexOutOfBoundsException(val location: Location, val idx: Long, val max: Long) extends RuntimeException with ExecutionException {

  override def message: String = s"Index $idx is out of bounds. Boundary is defined as [0 to $max]."

}
