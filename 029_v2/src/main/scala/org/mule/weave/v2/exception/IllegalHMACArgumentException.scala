/*
 * Runtime error for invalid HMAC arguments, quoting the given reason in backticks.
 */
package org.mule.weave.v2.exception

import org.mule.weave.v2.parser.location.Location

class IllegalHMACArgumentException(val location: Location, reason: String) extends RuntimeException with ExecutionException {

  override def message: String = s"Illegal HMAC arguments. Reason : `$reason`"

}
