/*
 * Execution exception for an unknown protocol or handler id, whose message lists the valid
 * choices.
 */
package org.mule.weave.v2.runtime.core.functions

import org.mule.weave.v2.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class InvalidProtocolException(val location: Location, val optionName: String, val validOptions: Seq[String]) extends Exception with ExecutionException {
  assert(location != null)

  override def message: String = {
    // With optionName "foo" and validOptions Seq("url", "default") the message is "Protocol `foo`
    // is not valid. Valid protocols are: `url`, `default`"; an empty list leaves out the suffix.
    val optionsMsg = if (validOptions.isEmpty) {
      ""
    } else {
      s" Valid protocols are: ${validOptions.map("`" + _ + "`").mkString(", ")}"
    }
    s"Protocol `${optionName}` is not valid.${optionsMsg}"
  }
}
