/*
 * Models the result of an evaluation: a success carries output bytes with their MIME type,
 * extension and encoding, while an error carries a message.
 */
package org.mule.weave.v2.runtime.utils

import org.mule.weave.v2.debugger.event.ContextValue

trait EvaluationResult
/**
 * Both result kinds carry the collected log messages and context values.
 */
case class SuccessfulResult(content: Array[Byte], mimeType: String, extension: String, encoding: String, logs: Seq[LogMessage], contextData: Array[ContextValue]) extends EvaluationResult

case class ErrorResult(errorMessage: String, logs: Seq[LogMessage], contextData: Array[ContextValue]) extends EvaluationResult
