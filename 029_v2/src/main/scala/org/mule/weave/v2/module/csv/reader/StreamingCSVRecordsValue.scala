/*
 * Wraps a streaming parser as an array value whose elements become object values by mapping the
 * parser directly, without first copying its entries into a sequence.
 */
package org.mule.weave.v2.module.csv.reader

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.values.AlreadyMaterializedArrayValue
import org.mule.weave.v2.module.csv.reader.parser.StreamingCSVParser

class StreamingCSVRecordsValue(parser: StreamingCSVParser) extends AlreadyMaterializedArrayValue with EmptyLocationCapable {

  /**
   * Lazy so the parser is mapped only once and every evaluate call returns the same array.
   */
  private lazy val value: T = ArraySeq(parser.map(entry => new CSVObjectValue(entry)), true)

  override def evaluate(implicit ctx: EvaluationContext): T = {
    value
  }
}
