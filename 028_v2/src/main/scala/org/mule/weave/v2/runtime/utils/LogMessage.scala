/*
 * Immutable log entry holding the message text and its timestamp as a plain string.
 */
package org.mule.weave.v2.runtime.utils

case class LogMessage(message: String, timestamp: String)
