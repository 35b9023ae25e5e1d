/*
 * Base trait for runtime errors that have a location and a message. It can skip capturing the JVM
 * stack, and it builds a weave call stack lazily, starting from its own location.
 */
package org.mule.weave.v2.exception

import org.mule.weave.v2.RuntimeConfigProperties
import org.mule.weave.v2.parser.exception.LocatableException
import org.mule.weave.v2.parser.location.{Location, WeaveLocation}

/**
  * All the exceptions produced at runtime must extends from this exception.
  */
trait ExecutionException extends Exception with LocatableException {

  def location: Location

  def message: String

  /**
   * When the config flag is off, returning this without calling super skips the costly JVM stack
   * walk.
   */
  override def fillInStackTrace(): Throwable = {
    if (ExecutionException.fillStackTrace) {
      super.fillInStackTrace()
    } else {
      this
    }
  }

  override def messageSuffix: String = _weaveStacktrace.stacktrace

  /**
   * Lazy, so the location that subclasses define is read only on first use; a location that isn't
   * a WeaveLocation adds nothing.
   */
  private lazy val _weaveStacktrace = {
    val stack = WeaveStackTrace()
    location match {
      case weaveLocation: WeaveLocation =>
        stack.addLocation(weaveLocation)
      case _ => //Nothing to do
    }
    stack
  }

  def weaveStacktrace: WeaveStackTrace = _weaveStacktrace

  def addCallToStacktrace(loc: WeaveLocation, name: String): Unit = {
    _weaveStacktrace.addFunctionCall(name, loc)
  }

}

object ExecutionException extends Serializable {
  val fillStackTrace: Boolean = RuntimeConfigProperties.FILL_STACKTRACE
}
