/*
 * Wraps an iterator of JSON values in an iterator-backed array value that carries the given source
 * location.
 */
package org.mule.weave.v2.module.json.reader.memory

import org.mule.weave.v2.model.values.ArrayValue
import org.mule.weave.v2.model.values.Value
import org.mule.weave.v2.parser.location.LocationCapable

object StreamingJsonArrayValue {
  /**
   * The iterator is passed through unchanged.
   */
  def apply(kvps: Iterator[Value[_]], locationCapable: LocationCapable) : ArrayValue.IteratorArrayValue = {
    new ArrayValue.IteratorArrayValue(kvps,locationCapable)
  }
}
