/*
 * Defines a one-argument function that rounds a number, and exposes it through the
 * RoundFunctionValue.value sequence.
 */
package org.mule.weave.v2.module.core.functions.math

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.NumberType
import org.mule.weave.v2.model.values.NumberValue
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.core.functions.UnaryFunctionValue

object RoundNumberFunctionValue extends UnaryFunctionValue {

  override val R = NumberType

  override def evaluate(v: R.V)(implicit executionContext: EvaluationContext): Value[_] = {
    val number = v.evaluate
    // The argument is evaluated first, then rounded by its own round method and wrapped back into
    // a NumberValue.
    NumberValue(number.round)
  }
}

object RoundFunctionValue {
  val value = Seq(RoundNumberFunctionValue)
}
