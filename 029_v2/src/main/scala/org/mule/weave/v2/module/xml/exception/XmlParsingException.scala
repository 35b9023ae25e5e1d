/*
 * Reader error that carries the parser's message and the location where reading failed.
 */
package org.mule.weave.v2.module.xml.exception

import org.mule.weave.v2.exception.ReaderException
import org.mule.weave.v2.parser.location.Location

class XmlParsingException(override val message: String, override val location: Location) extends RuntimeException with ReaderException {

}

object XmlParsingException {
  /**
   * Companion factory that passes the message and location through unchanged, so callers can skip
   * new.
   */
  def apply(message: String, location: Location): XmlParsingException = new XmlParsingException(message, location)
}
