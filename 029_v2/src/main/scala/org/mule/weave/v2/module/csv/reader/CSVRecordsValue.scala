/*
 * Exposes a parser's entries as an array value, turning each entry into an object value the first
 * time the array is evaluated.
 */
package org.mule.weave.v2.module.csv.reader

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.EmptyLocationCapable
import org.mule.weave.v2.model.structure.ArraySeq
import org.mule.weave.v2.model.values.{AlreadyMaterializedArrayValue, Value}
import org.mule.weave.v2.module.csv.reader.parser.StreamingCSVParser

class CSVRecordsValue(parser: StreamingCSVParser) extends AlreadyMaterializedArrayValue with EmptyLocationCapable {

  /**
   * The lazy val caches the mapped records, so the parser is consumed once and later evaluations
   * reuse the same sequence.
   */
  lazy val records: Seq[Value[_]] = {
    parser.toSeq.map(entry => new CSVObjectValue(entry))
  }

  override def evaluate(implicit ctx: EvaluationContext): T = {
    ArraySeq(records)
  }
}
