/*
 * Evaluates two expression nodes as numbers, cuts each to an Int and builds an inclusive range
 * that counts up or down between them.
 */
package org.mule.weave.v2.interpreted.node.structure

import org.mule.weave.v2.interpreted.ExecutionContext
import org.mule.weave.v2.interpreted.node.ValueNode
import org.mule.weave.v2.model.types.NumberType
import org.mule.weave.v2.model.values.{RangeValue, Value}

case class RangeNode(rangeStart: ValueNode[_], rangeEnd: ValueNode[_]) extends ValueNode[Range] with Product2[ValueNode[_], ValueNode[_]] {

  override def _1: ValueNode[_] = rangeStart

  override def _2: ValueNode[_] = rangeEnd

  override def doExecute(implicit ctx: ExecutionContext): Value[Range] = {
    // Both ends are coerced to numbers and truncated with toInt, so a start of 2.9 becomes 2.
    val startInt = NumberType.coerce(rangeStart.execute, this).evaluate.toInt
    val endInt = NumberType.coerce(rangeEnd.execute, this).evaluate.toInt
    // With start 5 and end 2, the else branch gives 5, 4, 3, 2; equal ends give a single element.
    if(startInt <= endInt){
      RangeValue(startInt to endInt, this)
    } else {
      // Descending range: counts down from start to end
      RangeValue((startInt to endInt).by(-1), this)
    }
  }
}
