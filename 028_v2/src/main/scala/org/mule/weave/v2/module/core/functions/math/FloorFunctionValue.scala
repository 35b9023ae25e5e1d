/*
 * Implements a one-argument floor over numbers and exposes it as a sequence holding that single
 * overload.
 */
package org.mule.weave.v2.module.core.functions.math

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.NumberType
import org.mule.weave.v2.model.values.NumberValue
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.core.functions.UnaryFunctionValue

object FloorNumberFunctionValue extends UnaryFunctionValue {
  override val R: NumberType.type = NumberType

  override def evaluate(v: R.V)(implicit executionContext: EvaluationContext): Value[_] = {
    // The argument is evaluated to its number first, then that number's floor is wrapped in a new
    // NumberValue as the result.
    val number = v.evaluate
    NumberValue(number.floor)
  }
}

object FloorFunctionValue {
  val value = Seq(FloorNumberFunctionValue)
}
