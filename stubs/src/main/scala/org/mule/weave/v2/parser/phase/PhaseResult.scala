// Stand-in for the weave engine's compile phase result: the result, or the error and warning messages with their locations.
package org.mule.weave.v2.parser.phase

import org.mule.weave.v2.parser.Message
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.location.WeaveLocation

class PhaseResult[T](result: Option[T], val errorMessages: Seq[(WeaveLocation, Message)], val warningMessages: Seq[(WeaveLocation, Message)]) {
  def hasErrors: Boolean = errorMessages.nonEmpty

  def isEmpty: Boolean = result.isEmpty

  def getResult(): T = result.getOrElse(throw new IllegalStateException("The compilation has no result: " + errorMessages.map(_._2.message).mkString(", ")))
}

class ParsingContext(val nameIdentifier: NameIdentifier)
