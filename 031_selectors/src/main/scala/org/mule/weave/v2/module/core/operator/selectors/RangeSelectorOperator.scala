package org.mule.weave.v2.module.core.operator.selectors

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.exception.IndexOutOfBoundsException
import org.mule.weave.v2.parser.location.Location
import spire.math.Number

/**
  * The value represents the value that results of a selection and that value is an out of bounds if the actual value selected
  * is out of bound but it should not fail with the avoid fail version of it.
  */
case class OutOfBoundsSafeValue(v: Value[_]) extends Value[Any] {

  override def evaluate(implicit ctx: EvaluationContext): Any = {
    try {
      v.evaluate
    } catch {
      // Only an out-of-bounds selection becomes null; any other exception from v still propagates.
      case _: IndexOutOfBoundsException => null
    }
  }

  /**
   * Unlike evaluate, comparison and type delegate to v without catching, so any exception from v
   * passes through.
   */
  override def compareTo(value: Value[_])(implicit ctx: EvaluationContext): Number = v.compareTo(value)(ctx)

  override def valueType(implicit ctx: EvaluationContext): Type = v.valueType(ctx)

  override def location(): Location = v.location
}
