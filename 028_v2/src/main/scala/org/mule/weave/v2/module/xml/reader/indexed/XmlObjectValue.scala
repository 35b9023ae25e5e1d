/*
 * An element's object value whose fields are produced on demand. Each evaluate builds a new
 * XmlObjectSeq from the stored depth, the first and last location-cache indexes, the parse result
 * and the retriever.
 */
package org.mule.weave.v2.module.xml.reader
package indexed

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.structure.ObjectSeq
import org.mule.weave.v2.model.values.AlreadyMaterializedObjectValue

class XmlObjectValue(depth: Int, firstLcIndex: Long, lastLcIndex: Long, pr: ParseResult, retriever: TokenValueRetriever) extends AlreadyMaterializedObjectValue with EmptyLocationCapable {
  override def evaluate(implicit ctx: EvaluationContext): ObjectSeq = new XmlObjectSeq(depth, firstLcIndex, lastLcIndex, pr, retriever)
}
