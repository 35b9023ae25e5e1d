// Stand-in for the weave engine's reader/writer error markers and its script stack trace.
package org.mule.weave.v2.exception

import org.mule.weave.v2.parser.location.WeaveLocation

import scala.collection.mutable.ArrayBuffer

trait ReaderException extends ExecutionException

trait WriterException extends ExecutionException

class WeaveStackTrace {
  private val frames = ArrayBuffer[String]()

  def addLocation(location: WeaveLocation): Unit = frames += location.locationString

  def addFunctionCall(name: String, location: WeaveLocation): Unit = frames += s"at $name (${location.locationString})"

  def stacktrace: String = frames.mkString("\n")
}

object WeaveStackTrace {
  def apply(): WeaveStackTrace = new WeaveStackTrace()
}
