/*
 * Execution error for a protocol option that is not accepted, giving its location, the rejected
 * name and the accepted names.
 */
package org.mule.weave.v2.exception

import org.mule.weave.v2.parser.location.Location

class InvalidProtocolException(override val location: Location, val optionName: String, val validOptions: Seq[String]) extends Exception with ExecutionException {

  assert(location != null)

  /**
   * When validOptions is empty the second sentence is dropped; otherwise each name is backquoted,
   * e.g. `a`, `b`.
   */
  override def message: String = s"Protocol `${optionName}` is not valid.${
    if (validOptions.isEmpty) {
      ""
    } else {
      s" Valid protocols are: ${validOptions.map(n => s"`${n}`").mkString(", ")}"
    }
  }"
}
