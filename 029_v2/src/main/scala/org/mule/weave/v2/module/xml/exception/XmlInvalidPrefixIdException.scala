/*
 * Writer error for when writeDeclaredNamespaces names a namespace id that has no matching
 * declaration; it always reports UnknownLocation.
 */
package org.mule.weave.v2.module.xml.exception

import org.mule.weave.v2.exception.WriterException
import org.mule.weave.v2.parser.location.{Location, UnknownLocation}

class XmlInvalidPrefixIdException(id: String) extends RuntimeException with WriterException {

  override def message: String = s"Unable to find declared namespace with id `$id`, required by the Xml writer property `writeDeclaredNamespaces`."

  override def location: Location = UnknownLocation
}
