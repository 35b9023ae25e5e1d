/*
 * Exposes a two-argument number function that returns the truncated remainder of the left operand
 * by the right one. A zero divisor is rejected first, with a user error located at the right
 * operand.
 */
package org.mule.weave.v2.module.core.functions.math

import org.mule.weave.v2.exception.UserException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.NumberType
import org.mule.weave.v2.model.values.{NumberValue, Value}
import org.mule.weave.v2.module.core.functions.BinaryFunctionValue

object ModuleNumberFunctionValue extends BinaryFunctionValue {

  override val L = NumberType

  override val R = NumberType

  override def evaluate(leftValue: L.V, rightValue: R.V)(implicit executionContext: EvaluationContext): Value[_] = {
    val divisor = rightValue.evaluate
    // The check runs before tmod, so a zero divisor raises a located user error that names both
    // operands.
    if (divisor == spire.math.Number.zero) {
      throw new UserException(rightValue.location(), s"Division by zero: ${leftValue.evaluate} mod $divisor.")
    }
    // The remainder takes the sign of the dividend: -7 mod 3 is -1.
    NumberValue(leftValue.evaluate.tmod(divisor))
  }
}
