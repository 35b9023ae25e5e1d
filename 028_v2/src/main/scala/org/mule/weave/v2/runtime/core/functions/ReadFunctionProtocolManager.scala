/*
 * Registry that finds read protocol handlers either by handler id or by protocol name. Handlers
 * come from the runtime service provider the first time protocolHandlers is used, so later changes
 * to that provider are not seen. Both lookups take the first match in discovery order and throw
 * InvalidProtocolException when nothing matches.
 */
package org.mule.weave.v2.runtime.core.functions

import org.mule.weave.v2.env.WeaveRuntime
import org.mule.weave.v2.parser.location.Location

object ReadFunctionProtocolManager {

  lazy val protocolHandlers: Seq[ReadFunctionProtocolHandler] = WeaveRuntime.getServiceProvider.serviceImplementations(classOf[ReadFunctionProtocolHandler])

  lazy val protocolNames: Seq[String] = protocolHandlers.flatMap(_.protocols)

  lazy val protocolIds: Seq[String] = protocolHandlers.map(_.handlerId)

  /**
   * Compares ids case-insensitively, and on a miss lists handler ids rather than protocol names.
   */
  def byId(id: String)(implicit location: Location): ReadFunctionProtocolHandler = {
    protocolHandlers.find(protocol => protocol.handlerId.toLowerCase == id.toLowerCase) match {
      case Some(protocol) => protocol
      case None => throw new InvalidProtocolException(location, id, protocolIds)
    }
  }

  /**
   * handles lowercases only the requested name, so a handler only matches when its protocol names
   * are lowercase.
   */
  def byProtocol(protocolName: String)(implicit location: Location): ReadFunctionProtocolHandler = {
    protocolHandlers.find(protocol => protocol.handles(protocolName)) match {
      case Some(protocol) =>
        protocol
      case None =>
        throw new InvalidProtocolException(location, protocolName, protocolNames)
    }
  }

}
