/*
 * Wraps one parsed CSV entry as a Weave string value, taking both its text and its source location
 * straight from that entry.
 */
package org.mule.weave.v2.module.csv.reader

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.StringValue
import org.mule.weave.v2.module.csv.reader.parser.CSVEntry
import org.mule.weave.v2.parser.location.Location

class CSVStringValue(value: CSVEntry) extends StringValue {

  override def evaluate(implicit ctx: EvaluationContext): T = value.value

  override def location(): Location = value.location()

}
