/*
 * Wraps an already parsed JSON boolean; evaluation returns the stored flag and it reports no
 * source location.
 */
package org.mule.weave.v2.module.json.reader.indexed

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.values.BooleanValue

class JsonBoolean(val value: Boolean) extends JsonValue with BooleanValue with EmptyLocationCapable {
  override def evaluate(implicit ctx: EvaluationContext): Boolean = value
}
