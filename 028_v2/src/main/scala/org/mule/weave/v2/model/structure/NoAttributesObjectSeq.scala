/*
 * Supplies an ObjectSeq whose entries never carry attributes, so every attribute lookup answers
 * None.
 */
package org.mule.weave.v2.model.structure

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.Value

trait NoAttributesObjectSeq extends ObjectSeq{

  override def attributeOf(key: Value[QualifiedName])(implicit ctx:EvaluationContext): Option[Value[NameSeq]] = {
    None
  }
}
