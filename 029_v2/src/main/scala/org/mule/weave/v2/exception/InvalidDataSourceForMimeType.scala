/*
 * Location-free runtime error for content that a mime type can't read as a stream.
 */
package org.mule.weave.v2.exception

import org.mule.weave.v2.parser.location.{Location, UnknownLocation}

class InvalidDataSourceForMimeType(mimetype: String, content: AnyRef) extends RuntimeException with ExecutionException {

  override def location: Location = UnknownLocation

  /**
   * Null content skips getClass and reports its type as Null.
   */
  override def message: String = s"'$mimetype' requires a Stream Compatible content but found '$content' of type '${if (content != null) content.getClass else "Null"}'"
}
