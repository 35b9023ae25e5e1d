/*
 * Wraps sequences that the JSON parser has already built as DataWeave object and array values,
 * each with the location recorded while parsing. Evaluating them does no further work.
 */
package org.mule.weave.v2.module.json.reader.memory

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.values.AlreadyMaterializedArrayValue
import org.mule.weave.v2.model.values.AlreadyMaterializedObjectValue
import org.mule.weave.v2.model.values.ArrayValue
import org.mule.weave.v2.model.values.ObjectValue
import org.mule.weave.v2.parser.location.Location

class InMemoryJsonObject(objectSeq: ObjectSeq, val location: Location) extends ObjectValue with AlreadyMaterializedObjectValue {
  /**
   * evaluate ignores ctx and returns the same stored ObjectSeq on every call.
   */
  override def evaluate(implicit ctx: EvaluationContext): ObjectSeq = objectSeq
}

class InMemoryJsonArray(arraySeq: ArraySeq, val location: Location) extends ArrayValue with AlreadyMaterializedArrayValue {
  override def evaluate(implicit ctx: EvaluationContext): ArraySeq = arraySeq
}
