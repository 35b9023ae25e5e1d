// Stand-in for the weave engine's later native function base: the same as core.functions, the body named evaluate.
package org.mule.weave.v2.module.core.functions

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value

trait UnaryFunctionValue extends org.mule.weave.v2.core.functions.UnaryFunctionValue {
  def evaluate(v: R.V)(implicit ctx: EvaluationContext): Value[_]

  override def doExecute(v: R.V)(implicit ctx: EvaluationContext): Value[_] = evaluate(v)
}

trait BinaryFunctionValue extends org.mule.weave.v2.core.functions.BinaryFunctionValue {
  def evaluate(leftValue: L.V, rightValue: R.V)(implicit ctx: EvaluationContext): Value[_]

  override def doExecute(leftValue: L.V, rightValue: R.V)(implicit ctx: EvaluationContext): Value[_] = evaluate(leftValue, rightValue)
}
