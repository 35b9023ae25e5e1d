/*
 * Implements attribute selection for array and null left operands: the array version gathers the
 * attributes of every element and hands them, as one array, to the array name-selection operator,
 * while the null version always throws.
 */
package org.mule.weave.v2.module.core.operator.selectors

import org.mule.weave.v2.exception.{InvalidSelectionException, StrictSelectionOverNullSelection}
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.QualifiedName
import org.mule.weave.v2.model.types.{ArrayType, NameType, NullType}
import org.mule.weave.v2.model.values.helper.AttributeHelper
import org.mule.weave.v2.model.values.{ArrayValue, Value}
import org.mule.weave.v2.module.core.functions.BinaryFunctionValue
import org.mule.weave.v2.parser.location.WeaveLocation

class ArrayAttributeValueSelectorOperator(override val location: WeaveLocation, staticSelection: Boolean) extends BinaryFunctionValue {

  /**
   * Built once per operator with the same location and staticSelection, so the gathered attributes
   * are selected by the same rules used for any array.
   */
  val delegate: ArrayNameValueSelectorOperator = ArrayNameValueSelectorOperator(location, staticSelection)

  override val L = ArrayType
  override val R = NameType

  override def evaluate(leftValue: L.V, rightValue: R.V)(implicit ctx: EvaluationContext): Value[_] = {
    val array = leftValue.evaluate(ctx)
    // Each element's attributes come from AttributeHelper.attributesAsObject and are flattened in
    // element order into one lazy iterator, so an empty array gives the delegate an empty array.
    val attributes = array
      .toIterator.flatMap(AttributeHelper.attributesAsObject)
    delegate.evaluate(ArrayValue(attributes, this), rightValue)
  }
}

/**
 * Selecting an attribute over null always fails with an invalid selection.
 */
class NullAttributeValueSelectorOperator(override val location: WeaveLocation) extends BinaryFunctionValue {
  override val L = NullType
  override val R = NameType

  override def evaluate(leftValue: NullAttributeValueSelectorOperator.this.L.V, rightValue: Value[QualifiedName])(implicit ctx: EvaluationContext) = {
    // Both operands are ignored, so every selection over null fails here.
    throw InvalidSelectionException(new StrictSelectionOverNullSelection(this))
  }
}
