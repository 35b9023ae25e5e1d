// Stand-in for the weave engine's writer contract: a writer is built late (deferred) from a target and its settings.
package org.mule.weave.v2.module.writer

import java.io.{File, FileOutputStream, OutputStream}

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.option.Settings

trait Writer {
  def settings: Settings

  def write(value: Value[_])(implicit ctx: EvaluationContext): Unit = {
    doWriteValue(value)
    endDocument(value)
  }

  protected def doWriteValue(value: Value[_])(implicit ctx: EvaluationContext): Unit

  def endDocument(value: Value[_])(implicit ctx: EvaluationContext): Unit = {}

  def result: Any

  def close(): Unit = {}
}

/** Where a writer puts its bytes: the given stream or file, or a buffer when there is none. */
class TargetProvider(val target: Option[Any]) {
  def asOutputStream: OutputStream = target match {
    case Some(os: OutputStream) => os
    case Some(f: File) => new FileOutputStream(f)
    case Some(path: String) => new FileOutputStream(path)
    case _ => new java.io.ByteArrayOutputStream()
  }
}

object TargetProvider {
  def apply(target: Option[Any]): TargetProvider = new TargetProvider(target)
}

class DeferredWriter[W <: Settings](factory: (TargetProvider, W) => Writer, targetProvider: TargetProvider, val settings: W) extends Writer {
  private lazy val delegate: Writer = factory(targetProvider, settings)

  override def write(value: Value[_])(implicit ctx: EvaluationContext): Unit = delegate.write(value)

  override protected def doWriteValue(value: Value[_])(implicit ctx: EvaluationContext): Unit = delegate.write(value)

  override def result: Any = delegate.result

  override def close(): Unit = delegate.close()
}

object DeferredWriter {
  def apply[W <: Settings](factory: (TargetProvider, W) => Writer, targetProvider: TargetProvider, settings: W): DeferredWriter[W] =
    new DeferredWriter(factory, targetProvider, settings)
}

object WriterHelper {
  val TEXT_FIELD_NAME: String = "__text"
}
