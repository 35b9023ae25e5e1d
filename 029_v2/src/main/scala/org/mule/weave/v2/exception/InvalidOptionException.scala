/*
 * Runtime error for an unknown option name, listing the valid choices when they are given.
 */
package org.mule.weave.v2.exception

import org.mule.weave.v2.parser.location.Location

class InvalidOptionException(val location: Location, optionName: String, validOptions: Option[Seq[String]]) extends RuntimeException with ExecutionException {

  override def message: String = {
    val options = validOptions match {
      // None or an empty list adds no suffix; Some(Seq("a","b")) adds " Valid options are: `a`,
      // `b`".
      case Some(opts) if (opts.nonEmpty) =>
        s" Valid options are: ${opts.map(x => s"`${x}`").mkString(", ")}"
      case _ => ""
    }
    s"Option `$optionName` is not valid.$options"
  }

  assert(location != null)
}
