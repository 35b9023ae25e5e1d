/*
 * Writer error for a type that can't be written; the message names the writer when one is given,
 * and otherwise gives a generic refusal.
 */
package org.mule.weave.v2.exception

import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.parser.location.Location

class CannotWriteTypeException(override val location: Location, val t: Type, val writerName: Option[String]) extends RuntimeException with WriterException {
  override def message: String = {
    writerName match {
      case Some(name) => s"The ${name} writer does not support ${t.name()} types"
      case None => s"You cannot write a ${t.name()}"
    }
  }
}
