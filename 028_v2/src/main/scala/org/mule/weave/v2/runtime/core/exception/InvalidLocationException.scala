/*
 * Exception raised during execution when a resource at the given uri cannot be found; the message
 * quotes that uri.
 */
package org.mule.weave.v2.runtime.core.exception
import org.mule.weave.v2.exception.ExecutionException
import org.mule.weave.v2.parser.location.Location

class InvalidLocationException(val location : Location, uri : String) extends Exception with ExecutionException{
  override def message: String = s"Unable to find resource '${uri}'."
}
