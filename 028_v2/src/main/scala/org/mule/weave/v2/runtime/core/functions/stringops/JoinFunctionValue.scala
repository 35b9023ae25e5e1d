/*
 * Joins an array into one string by coercing each element to a string and placing the separator
 * between neighbours; the function is exposed through a one-element sequence.
 */
package org.mule.weave.v2.runtime.core.functions.stringops

import org.mule.weave.v2.core.functions.BinaryFunctionValue
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.types.ArrayType
import org.mule.weave.v2.model.types.StringType
import org.mule.weave.v2.model.values.StringValue
import org.mule.weave.v2.model.values.Value

object ArrayJoinFunctionValue extends BinaryFunctionValue {
  override val L = ArrayType
  override val R = StringType

  override def doExecute(leftValue: L.V, rightValue: R.V)(implicit ctx: EvaluationContext): Value[_] = {
    val separator = rightValue.evaluate
    val seq = leftValue.evaluate
    // For example, ["a", "b"] with separator "-" gives "a-b", and an empty array gives an empty
    // string.
    val strings = seq.toIterator().map(f => StringType.coerce(f).evaluate)
    val result = strings.mkString(separator)
    StringValue(result, UnknownLocationCapable)
  }

}

object JoinFunctionValue {

  val value = Seq(ArrayJoinFunctionValue)
}
