/*
 * Pairs a key with one CSV entry as a key-value value, wrapping the entry in a string value and
 * reporting the entry's own location.
 */
package org.mule.weave.v2.module.csv.reader

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.structure.KeyValuePair
import org.mule.weave.v2.model.values.{KeyValue, KeyValuePairValue}
import org.mule.weave.v2.module.csv.reader.parser.CSVEntry
import org.mule.weave.v2.parser.location.Location

class CSVKeyValuePairValue(key: KeyValue, value: CSVEntry)
  extends KeyValuePairValue {

  /**
   * Built once on first evaluation and cached, so repeated evaluate calls return the same pair.
   */
  lazy val kv: KeyValuePair = KeyValuePair(key, new CSVStringValue(value))

  override def evaluate(implicit ctx: EvaluationContext): T = kv

  override def location(): Location = value.location()

  /**
   * Returns itself, since no further copying is done here.
   */
  override def materialize(implicit ctx: EvaluationContext): KeyValuePairValue = this
}
