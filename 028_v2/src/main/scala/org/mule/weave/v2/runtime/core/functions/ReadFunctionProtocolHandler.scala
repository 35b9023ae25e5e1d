package org.mule.weave.v2.runtime.core.functions

import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.parser.location.LocationCapable

/**
 * Allows to implement read/readUrl protocols
 */
trait ReadFunctionProtocolHandler {

  /**
   * Handler ID
   */
  def handlerId:String

  /**
   * Protocols available for the implementation
   */
  def protocols: Seq[String] = Seq(handlerId)

  /**
   * Checks if a protocol is supported
   */
  def handles(protocol: String): Boolean = protocols.contains(protocol.toLowerCase())

  /**
   * Gets the content for the given protocol + uri
   */
  def createSourceProvider(protocol: String, uri: String, locatable: LocationCapable): SourceProvider
}
