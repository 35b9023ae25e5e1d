/*
 * Dispatches a binary operator call among its overloads and remembers the last chosen overload, so
 * repeated calls with similar argument types skip the search. Each call first tries the cached
 * exact match, then the cached coerced match, then a linear scan for an overload that accepts both
 * values as given. Only when none does are the values materialized, the overloads sorted by
 * parameter weight and a coercing overload chosen. Both caches are mutable fields on the instance.
 */
package org.mule.weave.v2.interpreted.node

import org.mule.weave.v2.core.functions.BinaryFunctionValue
import org.mule.weave.v2.exception.UnexpectedFunctionCallTypesException
import org.mule.weave.v2.interpreted.ExecutionContext
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.{FunctionValue, Value, ValuesHelper}
import org.mule.weave.v2.parser.location.LocationCapable

class BinaryOperatorExecutor(val operations: Array[_ <: BinaryFunctionValue], val operationName: String, locationCapable: LocationCapable) {

  /**
   * Starts on the first overload, so an empty operations array makes construction fail.
   */
  var cachedOperation: Option[BinaryFunctionValue] = Some(operations(0))
  /**
   * Holds the overload, the base types of the left and right arguments it was chosen for, and the
   * indices of the parameters that need coercion.
   */
  var cachedCoercedOperation: Option[(BinaryFunctionValue, Type, Type, Seq[Int])] = None

  def executeOp(leftValue: Value[_], rightValue: Value[_])(implicit ctx: ExecutionContext): Value[Any] = {
    if (cachedOperation.isDefined) {
      val operation = cachedOperation.get
      if (operation.L.accepts(leftValue) && operation.R.accepts(rightValue)) {
        return operation.call(leftValue, rightValue)
      }
    }
    if (cachedCoercedOperation.isDefined) {
      val coercedOperation = cachedCoercedOperation.get
      if (coercedOperation._2.accepts(leftValue) && coercedOperation._3.accepts(rightValue)) {
        val coerce: Array[Value[_]] = FunctionDispatchingHelper.tryToCoerceOnly(ValuesHelper.array(leftValue, rightValue), coercedOperation._1, coercedOperation._4)
        // A null result means coercion failed for these values, so control falls through to the
        // full search.
        if (coerce != null) {
          return coercedOperation._1.call(coerce)
        }
      }
    }
    val matchingOp = findMatchingOp(operations, leftValue, rightValue)
    if (matchingOp.isDefined) {
      // Replaces the exact-match cache, so the next call tries this overload first.
      cachedOperation = matchingOp;
      matchingOp.get.call(leftValue, rightValue)
    } else {
      //We need to coercion if possible
      val materializedValues: Array[Value[_]] = Array(leftValue.materialize, rightValue.materialize)
      val argTypes: Array[Type] = materializedValues.map(_.valueType(ctx))
      val sortedOperators: Array[FunctionValue] = FunctionDispatchingHelper.sortByParameterTypeWeight(operations.asInstanceOf[Array[FunctionValue]], argTypes)
      val functionToCallWithCoercion: Option[(FunctionValue, Array[Value[_]], Seq[Int])] = FunctionDispatchingHelper.findMatchingFunctionWithCoercion(materializedValues, sortedOperators)
      functionToCallWithCoercion match {
        case Some((dispatchFunction, argumentsWithCoercion, paramsToCoerce)) => {
          val binaryOpNode = dispatchFunction.asInstanceOf[BinaryFunctionValue]
          // Keyed by the base types of the uncoerced arguments, so a later call with values of
          // those types reuses this overload and these coercion indices.
          cachedCoercedOperation = Some((binaryOpNode, leftValue.valueType(ctx).baseType, rightValue.valueType(ctx).baseType, paramsToCoerce))
          val leftCoercedValue = argumentsWithCoercion(0)
          val rightCoercedValue = argumentsWithCoercion(1)
          binaryOpNode.call(leftCoercedValue, rightCoercedValue)
        }
        case None => {
          // No overload fits, even with coercion; the error lists the values and each overload's
          // parameter types.
          throw new UnexpectedFunctionCallTypesException(locationCapable.location(), operationName, materializedValues, sortedOperators.map(f => f.parameters.map(p => p.wtype)))
        }
      }
    }
  }

  /**
   * Returns the first overload, in array order, whose L and R both accept the values, so earlier
   * entries win when several match.
   */
  def findMatchingOp(operations: Array[_ <: BinaryFunctionValue], leftValue: Value[_], rightValue: Value[_])(implicit ctx: ExecutionContext): Option[BinaryFunctionValue] = {
    for ( operation <- operations) {
      if (operation.L.accepts(leftValue) && operation.R.accepts(rightValue)) {
        return Some(operation)
      }
    }
    None
  }
}
