/*
 * Implements absolute value for numbers as a unary function and publishes it as the only entry in
 * AbsFunctionValue.value.
 */
package org.mule.weave.v2.module.core.functions.math

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.NumberType
import org.mule.weave.v2.model.values.{NumberValue, Value}
import org.mule.weave.v2.module.core.functions.UnaryFunctionValue

object AbsNumberFunctionValue extends UnaryFunctionValue {

  override val R = NumberType

  override def evaluate(v: R.V)(implicit executionContext: EvaluationContext): Value[_] = {
    val number = v.evaluate
    // Negative inputs are negated and others pass through unchanged, so -2.5 yields 2.5.
    NumberValue(number.abs)
  }
}

object AbsFunctionValue {

  val value = Seq(AbsNumberFunctionValue)

}
