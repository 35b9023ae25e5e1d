/*
 * Defines a one-argument function that takes a number and returns a boolean saying whether it has
 * no fractional part. IntegerFunctionValue exposes it as the only entry of a sequence.
 */
package org.mule.weave.v2.module.core.functions.math

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.NumberType
import org.mule.weave.v2.model.values.BooleanValue
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.module.core.functions.UnaryFunctionValue

object IntegerFunctionValue {
  val value = Seq(IntegerNumberFunctionValue)
}

object IntegerNumberFunctionValue extends UnaryFunctionValue {

  override val R = NumberType

  override def evaluate(v: IntegerNumberFunctionValue.R.V)(implicit ctx: EvaluationContext): Value[_] = {
    val numberValue = v.evaluate
    // The result comes straight from isWhole, so 4.0 gives true and 4.5 gives false.
    BooleanValue(numberValue.isWhole)
  }
}
