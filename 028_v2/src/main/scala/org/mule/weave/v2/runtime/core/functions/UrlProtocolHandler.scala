/*
 * Read protocol handler for http, https, ftp and file, which opens the content through
 * java.net.URL.
 */
package org.mule.weave.v2.runtime.core.functions

import java.net.URL

import org.mule.weave.v2.module.reader.SourceProvider
import org.mule.weave.v2.parser.location.LocationCapable

class UrlProtocolHandler extends ReadFunctionProtocolHandler {

  override def handlerId: String = "url"

  override def protocols: Seq[String] = Seq("http", "https", "ftp", "file")

  override def createSourceProvider(protocol: String, uri: String, locatable: LocationCapable): SourceProvider = {
    val inputStream = new URL(s"$protocol://$uri").openStream()
    SourceProvider(inputStream)
  }
}
