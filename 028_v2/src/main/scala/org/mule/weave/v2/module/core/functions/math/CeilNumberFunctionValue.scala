/*
 * Exposes a one-argument number function that returns the ceiling of its argument as a new number
 * value, so 2.1 gives 3 and an integer comes back unchanged.
 */
package org.mule.weave.v2.module.core.functions.math

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.NumberType
import org.mule.weave.v2.model.values.{NumberValue, Value}
import org.mule.weave.v2.module.core.functions.UnaryFunctionValue

object CeilNumberFunctionValue extends UnaryFunctionValue {

  override val R = NumberType

  override def evaluate(v: R.V)(implicit executionContext: EvaluationContext): Value[_] = {
    // Ceil rounds toward positive infinity, so -1.5 becomes -1.
    NumberValue(v.evaluate.ceil)
  }
}
