// Stand-in for the weave engine's lazy value wrapper: the value is built on first use.
package org.mule.weave.v2.model.values.wrappers

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.parser.location.Location

class LazyValue(expr: () => Value[_]) extends Value[Any] {
  lazy val delegate: Value[_] = expr()

  override def evaluate(implicit ctx: EvaluationContext): Any = delegate.evaluate

  override def valueType(implicit ctx: EvaluationContext): Type = delegate.valueType

  override def materialize(implicit ctx: EvaluationContext): Value[Any] = delegate.materialize

  override def location(): Location = delegate.location()
}

object LazyValue {
  def apply(expr: () => Value[_]): LazyValue = new LazyValue(expr)

  def apply(expr: => Value[_])(implicit d: DummyImplicit): LazyValue = new LazyValue(() => expr)
}
