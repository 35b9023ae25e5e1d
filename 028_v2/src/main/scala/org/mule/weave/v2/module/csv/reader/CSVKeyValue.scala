/*
 * Gives a CSV key a fixed name: each evaluation builds a QualifiedName from the constructor's
 * string with no namespace, and the key reports an empty location.
 */
package org.mule.weave.v2.module.csv.reader

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.structure.QualifiedName
import org.mule.weave.v2.model.values.KeyValue

class CSVKeyValue(name: String) extends KeyValue with EmptyLocationCapable {
  override def evaluate(implicit ctx: EvaluationContext): T = {
    QualifiedName(name, None)
  }
}
