/*
 * A JSON null value that keeps its token array; evaluation always yields null, and through
 * EmptyLocationCapable it reports an empty location.
 */
package org.mule.weave.v2.module.json.reader.indexed

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.values.NullValue

class JsonNull(val token: Array[Long]) extends JsonValue with NullValue with EmptyLocationCapable {
  override def evaluate(implicit ctx: EvaluationContext): T = null
}
