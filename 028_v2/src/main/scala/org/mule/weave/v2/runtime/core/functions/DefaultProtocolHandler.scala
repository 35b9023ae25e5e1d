/*
 * Fallback read protocol handler under the id "default", which through the trait's default
 * protocols list also answers the protocol "default"; it hands the uri straight to SourceProvider
 * and ignores the protocol and locatable arguments.
 */
package org.mule.weave.v2.runtime.core.functions

import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.parser.location.LocationCapable

class DefaultProtocolHandler extends ReadFunctionProtocolHandler {

  override def handlerId: String = "default"

  override def createSourceProvider(protocol: String, uri: String, locatable: LocationCapable): SourceProvider = {
    SourceProvider(uri)
  }
}

object DefaultProtocolHandler extends DefaultProtocolHandler
