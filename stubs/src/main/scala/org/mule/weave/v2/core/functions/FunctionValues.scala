// Stand-in for the weave engine's one- and two-parameter native function base: the parameter types L and R, and
// doExecute on arguments of those types (an argument of another type is coerced first).
package org.mule.weave.v2.core.functions

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.{FunctionParameter, FunctionValue, Value}

trait UnaryFunctionValue extends FunctionValue {
  val R: Type

  def doExecute(v: R.V)(implicit ctx: EvaluationContext): Value[_]

  override lazy val parameters: Array[FunctionParameter] = Array(FunctionParameter("value", R))

  override def call(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    val coerced = checkArguments(args)
    doExecute(coerced(0).asInstanceOf[R.V])
  }
}

trait BinaryFunctionValue extends FunctionValue {
  val L: Type

  val R: Type

  def doExecute(leftValue: L.V, rightValue: R.V)(implicit ctx: EvaluationContext): Value[_]

  override lazy val parameters: Array[FunctionParameter] = Array(FunctionParameter("leftValue", L), FunctionParameter("rightValue", R))

  override def call(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    val coerced = checkArguments(args)
    doExecute(coerced(0).asInstanceOf[L.V], coerced(1).asInstanceOf[R.V])
  }
}
